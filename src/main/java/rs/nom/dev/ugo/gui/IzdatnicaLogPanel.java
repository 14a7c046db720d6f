/*
 * Shows the izdatnica log as a read-only table of eight columns. The rows are filled once from the
 * database when the panel is built, highest id first. The inner model reads straight from that
 * list, so the table keeps showing the rows as they were loaded until a new panel is made.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import rs.nom.dev.ugo.models.IzdatnicaLog;
import rs.nom.dev.ugo.util.Language;

/**
 * The izdatnica log, a tab of the admin settings: each line issued to a customer's person, and
 * the e-invoice it was later billed with, newest first.
 */
public class IzdatnicaLogPanel extends JPanel {

    List<IzdatnicaLog> entries;
    JTable jTableLog = new JTable();

    public IzdatnicaLogPanel() {
        super(new BorderLayout());
        setBackground(new Color(245, 244, 231));
        // The selected view row is also the index into entries. This holds because no row sorter
        // is set on the table.
        entries = IzdatnicaLog.findAll().orderBy("id desc");
        jTableLog.setModel(new IzdatnicaLogModel());
        jTableLog.setFillsViewportHeight(true);
        add(new JScrollPane(jTableLog), BorderLayout.CENTER);
    }

    class IzdatnicaLogModel extends AbstractTableModel {

        /**
         * One formatter per model, showing the day first and the time in 24-hour form.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        /**
         * Headers are translated once, when the model is built. Their order must match the case
         * numbers in getValueAt.
         */
        private final String[] columnNames = {
            Language.get("Datum/Vrijeme"), Language.get("Operater"), Language.get("Kupac"), Language.get("Osoba"),
            Language.get("Normativ"), Language.get("Količina"), Language.get("Cijena"), Language.get("Br. dokumenta")
        };

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            IzdatnicaLog entry = entries.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    // A row without a created timestamp shows an empty cell instead of being
                    // passed to format.
                    return entry.getTimestamp("created") == null ? "" : dateFormat.format(entry.getTimestamp("created"));
                case 1:
                    return entry.getString("user_name");
                case 2:
                    return entry.getString("customer_name");
                case 3:
                    return entry.getString("person_name");
                case 4:
                    return entry.getString("product_name");
                case 5:
                    // Amount and price are returned as BigDecimal. getColumnClass is not
                    // overridden, so the table shows them as plain text.
                    return entry.getBigDecimal("amount");
                case 6:
                    return entry.getBigDecimal("price");
                // With eight columns, only column 7 reaches the default, which gives the document
                // number.
                default:
                    return entry.getString("document_id");
            }
        }
    }
}
