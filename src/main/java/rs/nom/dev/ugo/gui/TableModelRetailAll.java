/*
 * Lists articles from the database in a five-column browse table, wrapping each one in URetailItem
 * so the price column can add that item's povn value. The no-argument constructor loads every
 * article. The second constructor filters by a prefix on name, barcode or either. Unless
 * UgoConfig.isUgo is set, the quantity column subtracts the amount already on the current receipt,
 * read from the TableModelRetail behind UgoRetail.table, so both models must belong to the same
 * open screen.
 */
package rs.nom.dev.ugo.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Language;

public class TableModelRetailAll extends AbstractTableModel {

    List<URetailItem> listofall = new ArrayList<>();

    public TableModelRetailAll () {

        List<Article> listaArtikala = Article.findAll();

        for (Article a : listaArtikala) {
            listofall.add(new URetailItem(a));
        }

    }

    public TableModelRetailAll (String txt, int tip) {

        String criteria = null;
        Object[] params = new Object[0];

        // tip 0 searches the name, tip 1 the barcode and tip 2 either one, all by prefix.
        switch (tip) {

            case 0:
                criteria = "name like ?";
                // Prefix match: "Ko" becomes "Ko%". The text is not escaped, so a % or _ typed by
                // the user acts as a wildcard.
                params = new Object[]{txt + "%"};
                break;
            case 1:
                criteria = "barcode like ?";
                params = new Object[]{txt + "%"};
                break;
            case 2:
                criteria = "name like ? OR barcode like ?";
                params = new Object[]{txt + "%", txt + "%"};
                break;
        }

        listofall.clear();

        List<Article> listaArtikala;
        
      // A null text lists all articles ordered by barcode, whatever the tip.
      if ( txt == null ){
          listaArtikala = Article.findAll().orderBy("barcode");
      } else {
        // A barcode search is sorted by name, and the other searches by barcode.
        String orderBy = tip == 1 ? "name" : "barcode";
        listaArtikala = Article.find(criteria, params).orderBy(orderBy);
      } 
      
      for (Article a : listaArtikala) {
            listofall.add(new URetailItem(a));
      }

    }

    
    
    @Override
    public int getRowCount() {
        return this.listofall.size();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    private String[] tableModelColumnNames = {
        Language.get("Sifra proizvoda"),
        Language.get("Naziv proizvoda"),
        Language.get("Kolicina"),
        Language.get("JM"),
        Language.get("Cijena")
    };

    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {

        BigDecimal currAmount = BigDecimal.ZERO;

        switch (columnIndex) {

            case 0:

                if (this.listofall.get(rowIndex).getArticle().getString("barcode") != null) {
                    return this.listofall.get(rowIndex).getArticle().get("barcode").toString();
                } else {
                    return Language.get("nije uneta");
                }

            case 1:

                if (this.listofall.get(rowIndex).getArticle().get("name") != null) {
                    return this.listofall.get(rowIndex).getArticle().get("name").toString();
                } else {
                    return " ";
                }

            case 2:

                if( UgoConfig.isUgo ){
                    return String.format("%.3f",
                            this.listofall.get(rowIndex).getArticle().getBigDecimal("amount"));
                } else {

                    // compareTo == 1 means the receipt already holds more than zero of this
                    // article. With stock 10 and 3 on the receipt, the column shows "7.000".
                    if (((TableModelRetail) UgoRetail.table.getModel()).isArticleOnTheTable(
                            this.listofall.get(rowIndex).getArticle().getInteger("id")).compareTo(BigDecimal.ZERO) == 1) {

                        if (this.listofall.get(rowIndex).getArticle().getBigDecimal("amount") != null) {
                            currAmount = this.listofall.get(rowIndex).getArticle().getBigDecimal("amount")
                                    .subtract(((TableModelRetail) UgoRetail.table.getModel()).isArticleOnTheTable(this.listofall.get(rowIndex).getArticle().getInteger("id")));
                            return String.format("%.3f", currAmount);
                        } else {
                            // A null stock shows "0", without decimals.
                            return "0";
                        }

                    } else {
                        return String.format("%.3f",
                                this.listofall.get(rowIndex).getArticle().getBigDecimal("amount"));
                    }
                }

            case 3:

                if (this.listofall.get(rowIndex).getArticle().get("unit") != null) {
                    return this.listofall.get(rowIndex).getArticle().get("unit").toString();
                } else {
                    return " ";
                }

            case 4:

                // The displayed price is price_sell plus the item's povn.
                return this.listofall.get(rowIndex).getArticle()
                        .getBigDecimal("price_sell")
                        .add(this.listofall.get(rowIndex).getPovn())
                        .toString();
            default:
                return "";

        }

    }

}
