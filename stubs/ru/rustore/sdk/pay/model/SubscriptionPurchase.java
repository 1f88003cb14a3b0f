// Stand-in for RuStore's pay SDK, which no registry serves here; billing is not rebuilt: it answers unpaid.
package ru.rustore.sdk.pay.model;

import java.util.Date;

public interface SubscriptionPurchase extends Purchase {
    ProductId getProductId();
    @Override SubscriptionPurchaseStatus getStatus();
    Date getExpirationDate();
}
