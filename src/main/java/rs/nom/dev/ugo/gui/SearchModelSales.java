/*
 * Lists the sales of one calendar day in eight columns. The list can be narrowed by payment type,
 * to storno sales only, or to sales with a discounted item. reloadSales builds the SQL from the
 * current day and filter fields, and changeDay and changePaymentType each update those fields,
 * reload and fire fireTableDataChanged. updateStorno reverses a sale: it changes article amounts
 * inside one transaction, starts an async backup, prints the storno document and reloads the list.
 * fiskal runs the sale's later fiscalization and reloads.
 */
package rs.nom.dev.ugo.gui;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.print.AsciiDocMaker;
import rs.nom.dev.ugo.print.AsciiDocMakerRetail;
import rs.nom.dev.ugo.print.UgoPrintClient;
import rs.nom.dev.ugo.util.Backup;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.MsgBox;

public class SearchModelSales extends AbstractTableModel
{

    public List<Sale> sales;
    /**
     * Set only by the constructor, this flag chooses which item tables updateStorno uses to adjust
     * article amounts.
     */
    private boolean retail;
    private Date day;
    /**
     * 0 turns the payment-type filter off; any other value is compared with payment_types.type.
     */
    private int paymentType = 0; // none selected
    private boolean listOnlyStorno=false;
    private boolean listOnlyDiscounted=false;
    /**
     * Set by changePaymentType, and independent of retail, this flag chooses whether the discount
     * filter reads retail_items or sale_items.
     */
    private boolean isRetail=false;


    public SearchModelSales(boolean retail, Date day) {
        this.retail = retail;
        this.day = day;
        reloadSales();
    }

    private void reloadSales() {
        // The window runs from 00:00:00 to 23:59:59 of the given day. The format string has no
        // milliseconds, so leftover milliseconds in the calendars do not reach the SQL bounds.
        Calendar from = Calendar.getInstance();
        from.setTime(day);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        Calendar to = Calendar.getInstance();
        to.setTime(day);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        String dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from.getTime());
        String dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to.getTime());
        String sql="select sales.* from sales ";
        sql+=" left join payment_types on payment_types.id=sales.payment_type_id";
        // The discount filter joins, per sale, the highest discount_percent among its items as
        // si.popust. The join sits before the WHERE clause so the later condition can test it.
        // Sales with no items get a null popust.
        if(listOnlyDiscounted){
            
           if(isRetail)
            sql+=" left join (SELECT sale_id as sale_items_sale_id, MAX(discount_percent) as popust FROM retail_items GROUP BY sale_id) si"
                   + " ON si.sale_items_sale_id=sales.id ";
           else
            sql+=" left join (SELECT sale_id as sale_items_sale_id, MAX(discount_percent) as popust FROM sale_items GROUP BY sale_id) si"
                   + " ON si.sale_items_sale_id=sales.id ";
        }
        sql+=" where date>='" + (dfrom) + "' and date<='" + (dto) + "' ";
            
        // This filters on the payment type's own type column, not on sales.payment_type_id.
        if(paymentType != 0)
            sql+=" AND payment_types.type=" + paymentType;
        
        if(listOnlyStorno)
        {
            sql+=" AND sale_id_storno IS NOT NULL ";
        }
        
        if(listOnlyDiscounted)
        {
            // Sales whose highest item discount is 0 or null are excluded. A sale with item
            // discounts of 0 and 15 has a popust of 15 and stays in the list.
            sql+=" AND (si.popust>0 AND si.popust IS NOT NULL) ";
        }
        sql+=" order by date desc";
        sales = Sale.findBySQL(sql);
    }
    
    public void changeDay(Date day) {
        this.day = day;
        reloadSales();
        fireTableDataChanged();
    }
    
    /**
     * All four filters are replaced together and the day is kept, so a caller must pass every flag
     * each time.
     */
    public void changePaymentType(int paymentType, boolean isStorno, boolean discountedOnly, boolean isRetail) {
        this.paymentType = paymentType;
        listOnlyStorno=isStorno;
        listOnlyDiscounted=discountedOnly;
        this.isRetail=isRetail;
        reloadSales();
        fireTableDataChanged();
    }
    
    @Override
    public int getRowCount() {
        return sales.size();
    }

    @Override
    public int getColumnCount() {
        return 8;
    }

    private String[] tableModelColumnNames = {
      Language.get("Br. računa"), Language.get("Iznos"), Language.get("Datum/Vrijeme"),  Language.get("Storniran"),
      Language.get("Način plaćanja"), Language.get("JIR"), Language.get("Zaštitni kod"), Language.get("Oper.(OIB)")
    };

    @Override
    public String getColumnName(int col) {
        return  tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return sales.get(rowIndex).getString("number");
            case 1:
                return sales.get(rowIndex).getBigDecimal("price");
            case 2:
                return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(sales.get(rowIndex).getDate("date"));    
            case 3: 
                // A sale counts as storniran whenever canceled_by is set, whatever its value.
                if (sales.get(rowIndex).getInteger("canceled_by") != null) {
                    return Language.get("da");
                }
                return Language.get("ne");
            case 4:
                return PaymentType.findById(sales.get(rowIndex).getInteger("payment_type_id")).get("name");
            case 5:
                return sales.get(rowIndex).getString("jir") != null ? sales.get(rowIndex).getString("jir") : "";
            case 6:
                return sales.get(rowIndex).getString("kod") != null ? sales.get(rowIndex).getString("kod") : "";
            case 7:
                return User.findById(sales.get(rowIndex).getInteger("user_id")).getString("oib");
        }
        return "";
    }

    /**
     * num is a row index into the current list, so it must refer to the same rows the table shows.
     * The id returned by storno is the sale whose items drive the stock changes and the printout.
     */
    public void updateStorno(int num, int konobarId) {
        // prepraviti stanje artikala i iz product_items...
        long sellId=sales.get(num).storno(konobarId);
        
        // a negative id means the storno was issued without fiscalization
        if (sellId < 0) {
                // The warning is shown only when the application.offline system property is "no".
                // In other modes the negative id is handled silently.
                if("no".equalsIgnoreCase(System.getProperty("application.offline"))) {
                    MsgBox.show("<html><center>" + 
                        Language.get("Zbog greške u Internet komunikacji račun će biti izdan bez JIR-a.") +
                        "<br/>" + Language.get("Fiskalizirajte ga kasnije!") +
                        "</center></html>", null);
                }
                // The sign is flipped so the same id can be used in the queries below; for
                // example, −17 becomes 17.
                sellId=-sellId;
        }
        // All article updates are committed together at commitTransaction.
        Base.openTransaction();
        if (retail) {
            // Service articles are excluded, and each remaining article's amount is reduced by the
            // item amount. With a stock of 10 and ri_amount 2, 8 is stored; a negative ri_amount
            // raises the stock instead.
            String sql = "select articles.id as id, retail_items.amount as ri_amount, retail_items.sale_id as ri_sale_id FROM retail_items "
                    + "LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id"
                    + " WHERE retail_items.sale_id = '" + sellId +"' AND articles.isService=false order by retail_items.sale_id ";
            List<Map> mapa = Base.findAll(sql);
            for (Map x : mapa) {
                Article a = Article.findById(x.get("id"));    
                BigDecimal new_amount = a.getBigDecimal("amount").subtract((BigDecimal)x.get("ri_amount"));
                a.setBigDecimal("amount", new_amount);
                a.saveIt();
            }
        } else {
                        
            // Each sold product is expanded through product_items into its articles. The stock
            // drops by pi_amount × si_amount: 0.2 per product with 3 sold removes 0.6.
            String sql = "select articles.id as id, product_items.amount as pi_amount, "
                    + "product_items.product_id as product_id, sale_items.amount as si_amount FROM sale_items "
                    + "LEFT JOIN product_items ON sale_items.product_id=product_items.product_id "
                        + "LEFT JOIN articles ON product_items.article_id=articles.id"
                    + " WHERE sale_items.sale_id = '" + sellId + "' order by product_items.product_id ";
            List<Map> mapa = Base.findAll(sql);
            for (Map x : mapa) {
                Article a = Article.findById(x.get("id"));    
                // The left joins can yield a row with no article, for example a product with no
                // product_items, and such rows are skipped.
                if(a != null){
                     BigDecimal new_amount = a.getBigDecimal("amount").subtract(((BigDecimal)x.get("pi_amount")).multiply(((BigDecimal)x.get("si_amount"))));
                    a.setBigDecimal("amount", new_amount);
                    a.saveIt();
                }
            }
        }
        Base.commitTransaction();
        
        // The backup is started only after the stock changes have been committed.
        Backup.goEventAsync("storno");
        
         // After the sign flip above, this check is false only when storno returned 0, so a
         // fiscalized or unfiscalized storno is printed either way.
         if (sellId>0) {
            if (retail)
                UgoPrintClient.sendToPrint(AsciiDocMakerRetail.getCheckString(sellId, false, false));
            else
                UgoPrintClient.sendToPrint(AsciiDocMaker.getCheckString(sellId, false));
        }
        
        // The list is reloaded so the table reflects the rows and fields changed by the storno.
        reloadSales();
        fireTableDataChanged();
    }

    /**
     * num is a row index into the current list. After the call the list is reloaded so the table
     * shows whatever the fiscalization stored.
     */
    public void fiskal(int num) {
        // POZOVI fiskal na sales[num];
        sales.get(num).naknadnoFiskalizuj();
        reloadSales();
        fireTableDataChanged();
    }

}
