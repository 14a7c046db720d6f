package rs.nom.dev.ugo.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.javalite.activejdbc.Model;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.services.PricesService;

/**
 * The open order of a table. Its lines not yet sold are kept in orders.
 */
public class Order extends Model {

    /**
     * Lines of this order still open on the table, oldest first.
     */
    public List<SaleItem> orders = new ArrayList<SaleItem>();

    /**
     * The table's order (the one with the lowest id); a new one is stored when the table has
     * none.
     */
    public static Order getOrderForTable(Table t) {
        List<Order> found = Order.where("table_id = ?", t.getId()).orderBy("id").limit(1);
        if (!found.isEmpty()) {
            return found.get(0);
        }
        Order order = new Order();
        order.set("table_id", t.getId());
        order.setTimestamp("created", new Date());
        order.saveIt();
        // Read back, so the id has the type of the column (the driver hands a new key back as a
        // BigInteger) and the defaults are there.
        return Order.findById(order.getId());
    }

    /**
     * Reads the open lines again: not sold, not cancelled, with a quantity, and not issued to a
     * person (izdatnica).
     */
    public void refreshItems() {
        orders = new ArrayList<SaleItem>(SaleItem.<SaleItem>where(
                "order_id = ? AND sale_id IS NULL AND canceled_by IS NULL AND amount > 0 AND osoba_id IS NULL",
                getId()).orderBy("id"));
    }

    /**
     * Adds a quantity of a product at its current price (for this order's deliverer). Outside
     * general.restoranski_mod the quantity joins the product's open line when there is one.
     *
     * @return the line that holds the quantity
     */
    public SaleItem placeOrder(int productId, BigDecimal qty) {
        if (!UgoConfig.readBoolGlobal("general.restoranski_mod")) {
            for (SaleItem item : orders) {
                if (item.getInteger("product_id") == productId) {
                    item.updateQty(item.getBigDecimal("amount").add(qty));
                    return item;
                }
            }
        }
        Product product = Product.findById(productId);
        return newItem(product, qty, PricesService.INSTANCE.getPrice(product, getInteger("deliverer_id")));
    }

    /**
     * Adds a quantity of a product at the given unit price, always as a line of its own.
     */
    public SaleItem placeOrderWithPrice(int productId, BigDecimal qty, BigDecimal price) {
        return newItem(Product.findById(productId), qty, price);
    }

    private SaleItem newItem(Product product, BigDecimal qty, BigDecimal basePrice) {
        Integer delivererId = getInteger("deliverer_id");
        boolean delivery = delivererId != null && delivererId > 0;

        TaxGroup taxGroup = null;
        if (delivery && product.getInteger("delivery_tax_group_id") != null) {
            taxGroup = TaxGroup.findById(product.getInteger("delivery_tax_group_id"));
        }
        if (taxGroup == null) {
            taxGroup = TaxGroup.findById(product.getInteger("tax_group_id"));
        }

        SaleItem item = new SaleItem();
        item.set("order_id", getId());
        item.set("product_id", product.getId());
        item.setBigDecimal("amount", qty);
        item.setBigDecimal("amount_sent", BigDecimal.ZERO);
        item.setBigDecimal("base_price", basePrice);
        item.setBigDecimal("discount_percent", BigDecimal.ZERO);
        item.setBigDecimal("tax_1", taxGroup == null ? BigDecimal.ZERO : taxGroup.getBigDecimal("tax_1"));
        item.setBigDecimal("tax_2", taxGroup == null ? BigDecimal.ZERO : taxGroup.getBigDecimal("tax_2"));
        item.setBoolean("delivery", delivery);
        item.setBoolean("is_NS", getBoolean("is_NS"));
        item.setBoolean("is_loyality", false);
        // An order stored a moment ago holds no course yet; the line then keeps the table's default.
        if (getInteger("slijed") != null) {
            item.setInteger("slijed", getInteger("slijed"));
        }
        item.setTimestamp("date", new Date());
        item.recalculatePrice();
        item.saveIt();
        SaleItem stored = SaleItem.findById(item.getId());
        orders.add(stored);
        return stored;
    }
}
