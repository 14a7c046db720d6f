/*
 * Holds the lines of the current retail receipt as URetailItem objects and exposes them as a
 * ten-column table. Callers add articles with placeArticle or placeArticleNew, change amounts,
 * discounts and delivery for one row or for all rows, and read the total with getFinallPrice. The
 * row numbers that callers pass are list indexes. Most mutators fire fireTableDataChanged so the
 * view refreshes. Per-line prices come from URetailItem. Besides rounding, the model's own
 * arithmetic is the whole-receipt discount spread in setDiscount.
 */
package rs.nom.dev.ugo.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Language;

public class TableModelRetail extends AbstractTableModel {

    /**
     * List order is receipt order, and column 0 shows the index plus one.
     */
    List<URetailItem> boughtArticles = new ArrayList<URetailItem>();
    /**
     * Together with customerID, this is reset only by removeArticle when the last row goes.
     * emptyList and removeWholeArticle do not touch either field.
     */
    boolean is_loyality = false;
    Long customerID = 0L;

    private String[] tableModelColumnNames = {Language.get("RB"),
        Language.get("Sifra proizvoda"),
        Language.get("Naziv proizvoda"),
        Language.get("Kolicina"),
        Language.get("JM"),
        Language.get("Povn"),
        Language.get("Cijena"), 
        Language.get("Pop"),
        Language.get("C. sa pop"), 
        Language.get("Iznos") 
    };

    @Override
    public int getRowCount() {
        return boughtArticles.size();
    }

    @Override
    public int getColumnCount() {
        return tableModelColumnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        switch (columnIndex) {
            case 0:
                return rowIndex + 1; // rednibroj
            case 1:
                if (boughtArticles.get(rowIndex).getArticle().getString("barcode") != null) {
                    return boughtArticles.get(rowIndex).getArticle().get("barcode").toString();
                } else {
                    return Language.get("nije uneta");
                }
            case 2:
                return boughtArticles.get(rowIndex).getArticle().get("name").toString();
            case 3:
                // Amount with three decimals, so 1.5 shows as "1.500". The decimal separator
                // follows the default locale.
                return String.format("%.3f", boughtArticles.get(rowIndex).getAmount());
            case 4:
                return boughtArticles.get(rowIndex).getArticle().get("unit").toString();
            case 5:  // povn
                return String.format("%.2f", boughtArticles.get(rowIndex).getPovn());
            case 6:  // price sell - osnovna cena
                return  boughtArticles.get(rowIndex).getPriceSell().toPlainString();
            case 7:  // pop - popust
                // Rounded half-up to two places, so 12.345 shows as "12.35".
                return  boughtArticles.get(rowIndex).getPop().setScale(2,RoundingMode.HALF_UP).toPlainString();
            case 8:  // cena sa popustom po komadu
                return String.format("%.2f", boughtArticles.get(rowIndex).getRItemPriceWithDiscountSingle());
            case 9:  // ukupno sa popustom
                return String.format("%.2f", boughtArticles.get(rowIndex).getFinRItemPrice());
            default:
                return "";

        }

    }

    /**
     * Always appends a separate row, even when the article is already on the receipt, and returns
     * the index of that row.
     */
    public int placeArticleNew(Article article, BigDecimal amount) {

        boughtArticles.add(new URetailItem(article, amount));
        int position = boughtArticles.size() - 1;
        this.fireTableDataChanged();
        return position;

    }

    public int placeArticle(Article article, BigDecimal amount) {

        int position = -1;
        Boolean alreadyAdded = false;
        
        // Merging happens only when restaurant mode is off. In restaurant mode each call adds its
        // own row.
        if(  !UgoConfig.readBoolGlobal("general.restoranski_mod")  ){
            
            for ( URetailItem item : this.boughtArticles ){

                // merge with an earlier row of the same article,
                // unless that row's price was overridden
                if( item.getArticle().getId().equals(article.getId()) && item.isPriceOverridden() == false ){
                      item.addAmount(amount);
                      alreadyAdded = true;
                      position = this.boughtArticles.indexOf(item);
                      break;
                }

            }
            
        }

        // No mergeable row was found, or restaurant mode is on, so a new row is appended at the
        // end.
        if (alreadyAdded == false) {
            boughtArticles.add(new URetailItem(article, amount));
            position = boughtArticles.size() - 1;
        }

        this.fireTableDataChanged();

        return position;
    }

    /**
     * Replaces the row's amount. addOneArticle adds to it instead.
     */
    public void setNumArticles(int selectedRow, BigDecimal amount) {

        boughtArticles.get(selectedRow).setAmount(amount);

        this.fireTableDataChanged();

    }

    public void setArticleValueDivider(int selectedRow, BigDecimal value) {

        boughtArticles.get(selectedRow).setAmountDivider(value);

        this.fireTableDataChanged();

    }
    
  public void addOneArticle(int selectedRow) {
        boughtArticles.get(selectedRow).addAmount(BigDecimal.ONE);
        this.fireTableDataChanged();

    }
   

    /**
     * Subtracts one unit. The row is removed only when the amount lands exactly on zero: 2 becomes
     * 1 and the row stays, 1 becomes 0 and the row goes, while 0.5 becomes -0.5 and the row stays.
     */
    public void removeArticle(int num) {
        boughtArticles.get(num).subAmount(BigDecimal.ONE);
              
        if (boughtArticles.get(num).getAmount().compareTo(BigDecimal.ZERO) == 0) {
            boughtArticles.remove(num);
     
            if(boughtArticles.isEmpty()){
             is_loyality = false;
             this.customerID = 0L;
            }
        }
        this.fireTableDataChanged();

    }

    public void removeWholeArticle(int num) {
        boughtArticles.remove(num);

        this.fireTableDataChanged();

    }

    public BigDecimal getFinallPrice() {

        // Each line is rounded half-up to two places before it is added, so the total matches the
        // sum of the displayed column 9: lines of 1.005 and 1.005 give 1.01 + 1.01 = 2.02.
        BigDecimal ukCena = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);

        for (URetailItem item : this.boughtArticles) {
            ukCena = ukCena.add(item.getFinRItemPrice().setScale(2,  RoundingMode.HALF_UP));
        }

        return ukCena;
    }

    public boolean isListEmpty() {
        return this.boughtArticles.isEmpty();
    }

    /**
     * Returns the amount of the first row with this article id, not the sum over several rows.
     * Returns ZERO when the article is absent.
     */
    public BigDecimal isArticleOnTheTable(int id) {

        for (URetailItem item : this.boughtArticles) {

            if (item.getArticle().getInteger("id").intValue() == id) {
                return item.getAmount();
            }

        }

        return BigDecimal.ZERO;

    }

    /**
     * Returns the live list, not a copy. Changes made through it fire no table event.
     */
    public List<URetailItem> getBoughtItems() {
        return this.boughtArticles;
    }

    void emptyList() {

        this.boughtArticles.clear();
        this.fireTableDataChanged();
    }

    /**
     * tip 1 sets the percent discount on every row, tip 2 on the selected row only, tip 3 passes
     * the value to setFinRItemPrice and tip 4 to setFinRItemPriceSingle for the selected row. tip
     * 5 treats the value as the wanted receipt total. Any other tip changes nothing but still
     * fires the event.
     */
    public void setDiscount(int tip, int selectedRow, BigDecimal discountValue) {

        // With a null value, tips 1 and 2 clear the discount.
        if (discountValue == null) {
            discountValue = BigDecimal.ZERO;
        }

        if (tip == 2) {
            this.boughtArticles.get(selectedRow).setPop(discountValue);
        }

        if (tip == 1) {
            for (int i = 0; i < this.boughtArticles.size(); i++) {
                this.boughtArticles.get(i).setPop(discountValue);
            }
        }

        if (tip == 3) {
            this.boughtArticles.get(selectedRow).setFinRItemPrice(discountValue);
        }

        if (tip == 4) {
            this.boughtArticles.get(selectedRow).setFinRItemPriceSingle(discountValue);
        }
        
        if (tip == 5){
            
             for ( int  i=0; i < this.boughtArticles.size(); i++ ){  //prvo se cena cisti da bi se uracunao samo cisti promet
                this.boughtArticles.get(i).setPop(BigDecimal.ZERO);
            }
             
             // Undiscounted total, because all discounts were just reset. For a total of 200.00
             // and a target of 180, (200-180)/200 = 0.1000, times 100 gives 10 percent. A zero
             // total makes the division throw ArithmeticException.
             BigDecimal price = getFinallPrice();
             BigDecimal popust =  price.subtract(discountValue)
                                        .divide(price, 4, RoundingMode.HALF_UP)   
                                        .multiply(new BigDecimal(100));    
            
             for ( int  i=0; i < this.boughtArticles.size(); i++ ){  //isti popust za sve stavke
                this.boughtArticles.get(i).setPop(popust);
             }
            
            // Rounding every line can leave the sum a cent or so away from the target. That
            // difference is recomputed here.
            BigDecimal fullPrice = getFinallPrice();           
            BigDecimal diff = discountValue.subtract(fullPrice);
            
            // razlika zbog zaokruzivanja se prebacuje na prvu stavku
            if( BigDecimal.ZERO.compareTo( diff ) != 0 ){               
                URetailItem ri = this.boughtArticles.get(0);                
                BigDecimal sto = new BigDecimal(100);               
                // Solves the first row for the percent that absorbs the difference. With amount 3,
                // price 10.00, a line total of 27.00 and diff 0.01: 27.01/3 = 9.0033, divided by
                // 10 gives 0.9003, times 100 gives 90.03, so the discount is 100 - 90.03 = 9.97
                // percent.
                BigDecimal krajnaCena = ri.getFinRItemPrice().add(diff);                
                BigDecimal pojedinaCena = krajnaCena.divide(ri.getAmount(), 4, RoundingMode.HALF_UP);
                BigDecimal osnovnaCena = ri.getPriceSell();                 
                BigDecimal popustCorrection = sto.subtract(  pojedinaCena.divide(osnovnaCena, 4, RoundingMode.HALF_UP).multiply(sto) );                
                ri.setPop(popustCorrection); 
            }
        }

        this.fireTableDataChanged();

    }

    /**
     * Fires no table event, because no displayed column changes.
     */
    public void markAllItemsAsLoyality() {

        for (URetailItem item : this.boughtArticles) {
            item.setIsLoyality(true);
        }
    }

    /**
     * Gives every current row the same deliverer id. Rows added later do not get it.
     */
    public void setDelivery(Integer delivererID) {

        for (URetailItem item : this.boughtArticles) {
            item.setDelivery(delivererID);
        }
        
        this.fireTableDataChanged();
    }


}
