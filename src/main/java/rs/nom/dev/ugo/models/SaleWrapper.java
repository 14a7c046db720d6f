package rs.nom.dev.ugo.models;

import java.math.BigDecimal;

/**
 * Holds a sale price together with its payment type id.
 */
public class SaleWrapper {

    private final BigDecimal price;
    private final int paymentTypeId;

    /**
     * Immutable holder. The price is kept exactly as passed, and null is not rejected.
     */
    public SaleWrapper(BigDecimal price, int paymentTypeId) {
        this.price = price;
        this.paymentTypeId = paymentTypeId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }

}
