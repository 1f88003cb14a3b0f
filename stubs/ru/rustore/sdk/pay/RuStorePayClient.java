// Stand-in for RuStore's pay SDK, which no registry serves here; billing is not rebuilt: it answers unpaid.
// An empty store: no purchases, no products, and a purchase attempt fails.
package ru.rustore.sdk.pay;

import android.content.Intent;
import java.util.Collections;
import java.util.List;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductPurchaseResult;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;
import ru.rustore.sdk.pay.model.RuStorePaymentException;
import ru.rustore.sdk.pay.model.SdkTheme;

public final class RuStorePayClient {
    public static final RuStorePayClient instance = new RuStorePayClient();

    private final PurchaseInteractor purchaseInteractor = new PurchaseInteractor();
    private final ProductInteractor productInteractor = new ProductInteractor();
    private final IntentInteractor intentInteractor = new IntentInteractor();

    private RuStorePayClient() {}

    public PurchaseInteractor getPurchaseInteractor() { return purchaseInteractor; }
    public ProductInteractor getProductInteractor() { return productInteractor; }
    public IntentInteractor getIntentInteractor() { return intentInteractor; }

    public static final class PurchaseInteractor {
        public Task<List<Purchase>> getPurchases() {
            return new Task<>(Collections.emptyList(), null);
        }

        public Task<PurchaseAvailabilityResult> getPurchaseAvailability() {
            return new Task<>(new PurchaseAvailabilityResult.Available(), null);
        }

        public Task<ProductPurchaseResult> purchase(ProductPurchaseParams params,
                PreferredPurchaseType type, SdkTheme theme, String payload) {
            return new Task<>(null, new RuStorePaymentException("товар не найден в RuStore"));
        }
    }

    public static final class ProductInteractor {
        public Task<List<Product>> getProducts(List<ProductId> ids) {
            return new Task<>(Collections.emptyList(), null);
        }
    }

    public static final class IntentInteractor {
        /** Nothing is pending in an empty store, so the intent is left as it is. */
        public void proceedIntent(Intent intent, SdkTheme theme) {}
    }
}
