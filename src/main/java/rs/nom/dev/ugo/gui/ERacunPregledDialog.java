/*
 * Lists up to 1000 stored e-invoice records, newest id first, in a read-only table and acts on the
 * single selected row. ucitaj reloads the list from the database and rebuilds the table. Every
 * action first resolves the selection through odabrani, which relies on table row i being list
 * element i. The status and copy actions call ERacunService and then reload so the table shows
 * updated columns. The PDF action renders the stored UBL XML to a temporary file and opens it with
 * the desktop's default viewer.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import rs.nom.dev.ugo.eracun.ERacunPdfGenerator;
import rs.nom.dev.ugo.eracun.ERacunResponse;
import rs.nom.dev.ugo.eracun.ERacunService;
import rs.nom.dev.ugo.models.ERacun;

/**
 * Pregled E-Računa: lokalno spremljeni e-računi (tablica eracun) s osvježavanjem
 * fiskalizacijskog statusa, slanjem kopije i PDF prikazom
 */
public class ERacunPregledDialog extends JDialog {

    private final DefaultTableModel tableModel;
    private final JTable table;
    private final JLabel lblCount = new JLabel(" ");
    /**
     * Kept in the same order as the table rows and replaced on every reload, so it must always be
     * rebuilt together with the table model.
     */
    private List<ERacun> racuni;

    public ERacunPregledDialog(Frame parent) {
        super(parent, "Pregled E-Računa", true);
        setSize(1200, 650);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(5, 5));

        // The order of these names must match the order of the values in each row that ucitaj
        // builds.
        String[] columns = {"ID", "Datum", "Broj računa", "Tip", "Kupac", "OIB kupca", "Iznos", "Status",
            "Interni status", "Eksterni status", "Document ID"};
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.setRowHeight(26);
        table.setFont(new Font("Arial", Font.PLAIN, 13));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(lblCount, BorderLayout.WEST);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        JButton btnOsvjezi = new JButton("🔄 Osvježi");
        btnOsvjezi.addActionListener(e -> ucitaj());
        buttons.add(btnOsvjezi);
        JButton btnStatus = new JButton("🔍 Fiskalizacijski status");
        btnStatus.addActionListener(e -> osvjeziStatus());
        buttons.add(btnStatus);
        JButton btnKopija = new JButton("📑 Pošalji kopiju");
        btnKopija.addActionListener(e -> posaljiKopiju());
        buttons.add(btnKopija);
        JButton btnPdf = new JButton("📄 PDF");
        btnPdf.addActionListener(e -> otvoriPdf());
        buttons.add(btnPdf);
        JButton btnZatvori = new JButton("Zatvori");
        btnZatvori.addActionListener(e -> dispose());
        buttons.add(btnZatvori);
        bottom.add(buttons, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);

        ucitaj();
    }

    public static void showDialog(Frame parent) {
        new ERacunPregledDialog(parent).setVisible(true);
    }

    private void ucitaj() {
        // Sorted newest first by id; any records beyond the first 1000 are not shown.
        racuni = ERacun.findAll().orderBy("id DESC").limit(1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        tableModel.setRowCount(0);
        for (ERacun r : racuni) {
            // Uses the sent time when there is one and the creation time otherwise; when both are
            // missing the cell is empty.
            java.util.Date datum = r.getTimestamp("sent_at") != null ? r.getTimestamp("sent_at") : r.getTimestamp("created_at");
            tableModel.addRow(new Object[]{
                r.getId(), datum != null ? sdf.format(datum) : "", r.getString("br_racuna"), r.getString("tip_poruke"),
                r.getString("name_receiver"), r.getString("oib_receiver"), r.getBigDecimal("iznos"), r.getString("status"),
                r.getString("internal_status"), r.getString("external_status"), r.getString("document_id")
            });
        }
        // Counts only the loaded rows, so it shows at most 1000.
        lblCount.setText("  E-računa: " + racuni.size());
    }

    /**
     * With no selection it shows a warning and returns null, and callers simply stop on null.
     */
    private ERacun odabrani() {
        int row = table.getSelectedRow();
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Odaberite e-račun!", "E-RAČUNI", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        // Correct only because no row sorter or filter is set on the table; sorting the view would
        // make this return a different record from the one highlighted.
        return racuni.get(row);
    }

    private void osvjeziStatus() {
        ERacun r = odabrani();
        if (r == null) {
            return;
        }
        try {
            // Passes the record id and shows the returned status as is. Any exception from the
            // call becomes an error message instead of propagating.
            String status = ERacunService.getInstance().refreshFiscalizationStatus(r.getInteger("id"));
            JOptionPane.showMessageDialog(this, "Fiskalizacijski status: " + status, "E-RAČUNI", JOptionPane.INFORMATION_MESSAGE);
            // Reached only when the status call succeeded, so the table reloads only then.
            ucitaj();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Greška: " + ex.getMessage(), "E-RAČUNI", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void posaljiKopiju() {
        ERacun r = odabrani();
        if (r == null) {
            return;
        }
        // A copy needs a sent invoice: tip_poruke must be "Invoice", and both document_id and the
        // stored UBL XML must be present. Any other record gets the warning.
        if (!"Invoice".equals(r.getString("tip_poruke")) || r.getString("document_id") == null || r.getString("ubl_xml") == null) {
            JOptionPane.showMessageDialog(this, "Kopija se šalje samo za poslani račun (tip Invoice)!",
                    "E-RAČUNI", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int potvrda = JOptionPane.showConfirmDialog(this, "Poslati kopiju računa " + r.getString("br_racuna") + "?",
                "E-RAČUNI - Kopija", JOptionPane.YES_NO_OPTION);
        if (potvrda != JOptionPane.YES_OPTION) {
            return;
        }
        // Resends the stored XML together with the invoice number and creation time. The response
        // carries success plus either the new document id or the error message; exceptions are not
        // caught here.
        ERacunResponse response = ERacunService.getInstance().sendKopija(r.getString("ubl_xml"), r.getString("br_racuna"),
                r.getTimestamp("created_at"));
        if (response.isSuccess()) {
            JOptionPane.showMessageDialog(this, "Kopija poslana. Document ID: " + response.getDocumentId(),
                    "E-RAČUNI", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, "Greška kod slanja kopije:\n" + response.getMessage(),
                    "E-RAČUNI", JOptionPane.ERROR_MESSAGE);
        }
        // Reloads after both success and failure.
        ucitaj();
    }

    private void otvoriPdf() {
        ERacun r = odabrani();
        // A record without stored XML is ignored with no message.
        if (r == null || r.getString("ubl_xml") == null) {
            return;
        }
        try {
            // createTempFile gives a new unique name on each call, so opening the same record
            // twice writes two files; nothing here deletes them.
            File pdf = File.createTempFile("eracun_" + r.getId() + "_", ".pdf");
            ERacunPdfGenerator.generatePdf(r.getString("ubl_xml"), pdf, true);
            // Without desktop support the file is still written, and its path is shown instead of
            // opening it.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(pdf);
            } else {
                JOptionPane.showMessageDialog(this, "PDF spremljen: " + pdf.getAbsolutePath(), "E-RAČUNI",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Greška kod izrade PDF-a: " + ex.getMessage(), "E-RAČUNI",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
