/*
 * Lists receivings of one document type that are not canceled, in seven columns. With no search
 * criteria it shows all of them. With criteria it shows those that have at least one item whose
 * article barcode or name contains the text. The list is loaded once, in the constructor. The
 * first column picks a different number field depending on each receiving's type. The supplier
 * column looks up the supplier on each call.
 */
package rs.nom.dev.ugo.gui;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

public class SearchModelReceivings extends AbstractTableModel
{
    public List<Receiving> receivings;

    public SearchModelReceivings(String criteria, int doc_type) {
        reloadReceivings(criteria, doc_type);
    }

    private void reloadReceivings(String criteria, int type) {
        String sql = new String();
        // When Utils.exists rejects the criteria, the plain query runs without any joins and the
        // method returns early, so the parameterised search below is skipped.
        if (!Utils.exists(criteria)) {
            receivings = Receiving.findBySQL("select * from receivings where canceled=0 and type='"+type+"' order by document_date desc");
            return;
        }
        // Criteria made only of digits are matched against the article barcode, and any other text
        // against the article name. In both cases the text is wrapped in % for a substring match,
        // so "385" matches any barcode containing 385.
        if (StringUtils.isNumeric(criteria)) {
            // The joins yield one row per matching item. group by receivings.id folds these back
            // into one row per receiving, ordered by document date and then by id, both
            // descending.
            sql = "select receivings.* from receivings  LEFT JOIN receiving_items ON receiving_items.receiving_id=receivings.id  LEFT JOIN articles ON articles.id=receiving_items.article_id  where receivings.canceled=0 and type='"+type+"' and articles.barcode like ?  group by receivings.id order by receivings.document_date desc, receivings.id desc ";
        } else {
            sql = "select receivings.* from receivings LEFT JOIN receiving_items ON receiving_items.receiving_id=receivings.id  LEFT JOIN articles ON articles.id=receiving_items.article_id  where receivings.canceled=0 and type='"+type+"' and articles.name like ?  group by receivings.id order by receivings.document_date desc, receivings.id desc ";
        }
        receivings = Receiving.findBySQL(sql, "%" + criteria + "%");
    }

    @Override
    public int getColumnCount() {
        return tableModelColumnNames.length;
    }

    private String[] tableModelColumnNames = {
            Language.get("Broj"), Language.get("Broj dok. dobavljača"), Language.get("Datum"), Language.get("Dobavljač"), Language.get("Nabavna cijena"),
            Language.get("Prodajna cijena"), Language.get("Proknjiženo")
    };

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0: // number column
                // Types 0 to 4 each keep their own number field. Any other type falls back to the
                // "number" field, which is the same value column 1 shows.
                switch (receivings.get(rowIndex).getInteger("type")) {
                    case 0: return receivings.get(rowIndex).getString("broj_primka");
                    case 1: return receivings.get(rowIndex).getString("broj_otpis");
                    case 2: return receivings.get(rowIndex).getString("broj_povratnica");
                    case 3: return receivings.get(rowIndex).getString("broj_medjuskladisnica");
                    case 4: return receivings.get(rowIndex).getString("broj_inventura");
                    default: return receivings.get(rowIndex).getString("number");
                }
            case 1: return receivings.get(rowIndex).getString("number");
            case 2:
                // A missing document date shows as empty text. Otherwise the date is formatted as
                // day.month.year separated by dots.
                if (receivings.get(rowIndex).getDate("document_date") == null)
                    return "";
                return new SimpleDateFormat("dd.MM.yyyy").format(receivings.get(rowIndex).getDate("document_date"));
            case 3:
                // A receiving with no supplier_id shows the Language.get text for "nepoznat" and
                // skips the supplier lookup.
                if (receivings.get(rowIndex).getInteger("supplier_id") == null)
                    return Language.get("nepoznat");
                return Supplier.findById(receivings.get(rowIndex).getInteger("supplier_id")).getString("name");
            case 4: return receivings.get(rowIndex).getBigDecimal("price_buy");
            case 5: return receivings.get(rowIndex).getBigDecimal("price_sell");
            // The boolean posted flag is shown as the Language.get text for "da" or "ne".
            case 6: return receivings.get(rowIndex).getBoolean("posted") ? Language.get("da") : Language.get("ne");
        }
        return "";
    }

    @Override
    public int getRowCount() {
        return receivings.size();
    }
}
