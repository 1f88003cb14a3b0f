// Stand-in for RuStore's pay SDK, which no registry serves here; billing is not rebuilt: it answers unpaid.
package ru.rustore.sdk.pay.model;

public final class ProductId {
    private final String value;

    public ProductId(String value) { this.value = value; }

    public String getValue() { return value; }
}
