package rs.nom.dev.ugo.models;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.javalite.activejdbc.Model;

/**
 * A line of a table's order; once sale_id is set, a line of that receipt. price is the line
 * total: base_price times amount, less discount_percent.
 */
public class SaleItem extends Model {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Sets the quantity, works out the line total again and saves the line.
     */
    public void updateQty(BigDecimal qty) {
        setBigDecimal("amount", qty);
        recalculatePrice();
        saveIt();
    }

    /**
     * Sets the discount in percent, works out the line total again and saves the line.
     */
    public void updateDisc(BigDecimal discountPercent) {
        setBigDecimal("discount_percent", discountPercent);
        recalculatePrice();
        saveIt();
    }

    void recalculatePrice() {
        BigDecimal basePrice = getBigDecimal("base_price");
        BigDecimal amount = getBigDecimal("amount");
        BigDecimal discount = getBigDecimal("discount_percent");
        if (basePrice == null || amount == null) {
            return;
        }
        if (discount == null) {
            discount = BigDecimal.ZERO;
        }
        setBigDecimal("price", basePrice.multiply(amount).multiply(HUNDRED.subtract(discount))
                .divide(HUNDRED, 2, RoundingMode.HALF_UP));
    }
}
