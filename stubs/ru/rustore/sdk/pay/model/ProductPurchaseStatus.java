// Stand-in for RuStore's pay SDK, which no registry serves here; billing is not rebuilt: it answers unpaid.
package ru.rustore.sdk.pay.model;

public enum ProductPurchaseStatus { CONFIRMED, REFUNDING, REFUNDED, REVERSED }
