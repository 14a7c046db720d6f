package rs.nom.dev.ugo.models;

import java.util.Date;
import java.util.List;

import org.javalite.activejdbc.Model;

/**
 * One line of an issued goods note (izdatnica): who issued which product to which customer's
 * person, and later the e-invoice it was billed with.
 */
public class IzdatnicaLog extends Model {

    /**
     * Logs each item of a goods note issued to a person of a customer.
     */
    public static void logIzdavanje(User user, List<SaleItem> items, Integer customerId, String customerName,
            Integer personId, String personName) {
        for (SaleItem item : items) {
            IzdatnicaLog entry = newEntry(user, item);
            entry.setInteger("customer_id", customerId);
            entry.setString("customer_name", customerName);
            entry.setInteger("person_id", personId);
            entry.setString("person_name", personName);
            entry.saveIt();
        }
    }

    /**
     * Logs each item of goods notes that were billed with an e-invoice.
     */
    public static void logERacun(User user, List<SaleItem> items, String customerName, long eracunId, String documentId) {
        for (SaleItem item : items) {
            IzdatnicaLog entry = newEntry(user, item);
            entry.setString("customer_name", customerName);
            entry.setLong("eracun_id", eracunId);
            entry.setString("document_id", documentId);
            entry.saveIt();
        }
    }

    private static IzdatnicaLog newEntry(User user, SaleItem item) {
        IzdatnicaLog entry = new IzdatnicaLog();
        entry.setTimestamp("created", new Date());
        if (user != null) {
            entry.set("user_id", user.getId());
            entry.setString("user_name", user.getString("full_name"));
        }
        Product product = Product.findById(item.getInteger("product_id"));
        entry.setInteger("product_id", item.getInteger("product_id"));
        entry.setString("product_name", product == null ? null : product.getString("name"));
        entry.setBigDecimal("amount", item.getBigDecimal("amount"));
        entry.setBigDecimal("price", item.getBigDecimal("price"));
        return entry;
    }
}
