/*
 * Reads the lines of a UBL Invoice or CreditNote XML file, matches each line to a product by name,
 * and lets the user place the matched products on the register's selected table. ucitaj parses the
 * file into Stavka objects, computing a net unit price, a VAT rate and a gross unit price per
 * line, and calls pronadji to find the product. popuniTablicu renders stavke, filtered by the
 * checkbox. dodajNaRacun works on the full stavke list, not the filtered view, and places each
 * matched line through Kasa's selected table. Loading a new file replaces the previous lines.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.util.Language;

/**
 * Učitava stavke UBL e-računa (XML), pronalazi odgovarajuće artikle po nazivu i dodaje ih na
 * odabrani stol
 */
public class ERacunXmlImportDialog extends JDialog {

    /**
     * Namespace URIs of the UBL basic and aggregate components. Lookups match on namespace URI and
     * local name, so the prefixes used in the file do not matter.
     */
    private static final String CBC = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";
    private static final String CAC = "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2";

    /** Stavka iz XML-a i artikal pronađen za nju */
    private static class Stavka {
        String naziv;
        /**
         * PriceAmount exactly as it appears in the file, kept for display; the rest of the code
         * uses cijena.
         */
        BigDecimal cijenaXml;
        /**
         * Net unit price, derived from the line total when possible (see ucitaj).
         */
        BigDecimal cijena;
        BigDecimal pdv;
        /**
         * Gross unit price: the value compared against product prices and placed on the order.
         */
        BigDecimal cijenaPdv;
        BigDecimal kolicina;
        Product artikal;
        /**
         * Match message for the last column, set even when nothing matched.
         */
        String rezultat;
    }

    private final Kasa kasa;
    /**
     * Replaced on each load; both popuniTablicu and dodajNaRacun read it.
     */
    private final List<Stavka> stavke = new ArrayList<>();
    private DefaultTableModel tableModel;
    private JCheckBox chkSamoPronadjeni;
    private JLabel lblStatus;

    public ERacunXmlImportDialog(Frame parent, boolean modal, Kasa kasa) {
        super(parent, Language.get("Učitaj e-račun stavke iz XML"), modal);
        this.kasa = kasa;
        initComponents();
    }

    private void initComponents() {
        setSize(1200, 650);
        setLocationRelativeTo(null);
        setLayout(new BorderLayout(5, 5));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        JButton btnUcitaj = new JButton(Language.get("Učitaj XML datoteku"));
        btnUcitaj.setFont(new Font("Arial", Font.BOLD, 14));
        btnUcitaj.addActionListener(e -> odaberiDatoteku());
        top.add(btnUcitaj);
        chkSamoPronadjeni = new JCheckBox(Language.get("Prikaži samo pronađene artikle"));
        // Toggling only re-renders the table from stavke; the file is not parsed again.
        chkSamoPronadjeni.addActionListener(e -> popuniTablicu());
        top.add(chkSamoPronadjeni);
        add(top, BorderLayout.NORTH);

        String[] columns = {
            Language.get("Naziv iz XML"), Language.get("Cijena (XML)"), Language.get("Cijena"), Language.get("PDV%"),
            Language.get("Cijena+PDV"), Language.get("Iznos"), Language.get("Pronađeni artikal"),
            Language.get("Pronađen (cijena)"), Language.get("ID artikla"), Language.get("Rezultat")
        };
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(tableModel);
        table.setRowHeight(26);
        table.setFont(new Font("Arial", Font.PLAIN, 13));
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout());
        lblStatus = new JLabel(" ");
        lblStatus.setFont(new Font("Arial", Font.BOLD, 13));
        bottom.add(lblStatus, BorderLayout.WEST);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        JButton btnDodaj = new JButton(Language.get("Dodaj pronađene na račun"));
        btnDodaj.setFont(new Font("Arial", Font.BOLD, 14));
        btnDodaj.addActionListener(e -> dodajNaRacun());
        buttons.add(btnDodaj);
        JButton btnZatvori = new JButton(Language.get("Zatvori"));
        btnZatvori.addActionListener(e -> dispose());
        buttons.add(btnZatvori);
        bottom.add(buttons, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
    }

    private void odaberiDatoteku() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Language.get("Odaberi UBL XML datoteku"));
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("XML", "xml"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                ucitaj(chooser.getSelectedFile());
            } catch (Exception ex) {
                // A file that fails to parse leaves the previous lines and table as they were,
                // because stavke is cleared only after parsing succeeds.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, Language.get("Greška pri čitanju XML datoteke") + ":\n" + ex.getMessage(),
                        Language.get("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Čita stavke (InvoiceLine/CreditNoteLine) iz UBL datoteke i traži artikle
     */
    void ucitaj(File file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // These settings turn off external general and parameter entities, external DTD loading,
        // XInclude and entity expansion. setFeature throws if the parser does not know a feature,
        // and that exception surfaces as the error message in odaberiDatoteku.
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        // Needed for getNamespaceURI and getLocalName to return values. Without it every namespace
        // check below fails and no line is found.
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
        // Any root element other than CreditNote is read as an invoice.
        String lineName = "CreditNote".equals(root.getLocalName()) ? "CreditNoteLine" : "InvoiceLine";

        // Loads every product once per file and reuses the list for all lines.
        List<Product> products = Product.findAll();
        stavke.clear();
        int pronadjeno = 0;
        // Scans only the direct children of the root; lines nested deeper are not seen.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !CAC.equals(n.getNamespaceURI()) || !lineName.equals(n.getLocalName())) {
                continue;
            }
            Element line = (Element) n;
            // A missing Item gives null, and child and text then return null, so the name stays
            // null and pronadji reports no match.
            Element item = child(line, CAC, "Item");
            Stavka s = new Stavka();
            s.naziv = text(item, CBC, "Name");
            String qty = text(line, CBC, "InvoicedQuantity");
            // Falls back to CreditedQuantity, and to 1 when neither is present or parses.
            s.kolicina = number(qty != null ? qty : text(line, CBC, "CreditedQuantity"), BigDecimal.ONE);
            s.cijenaXml = number(text(child(line, CAC, "Price"), CBC, "PriceAmount"), BigDecimal.ZERO);
            BigDecimal iznosStavke = number(text(line, CBC, "LineExtensionAmount"), null);
            // Divides the line total by the quantity when there is a total and the quantity is not
            // zero: LineExtensionAmount 30.00 with quantity 4 gives 7.50. Otherwise PriceAmount is
            // used as is, unrounded.
            s.cijena = iznosStavke != null && s.kolicina.signum() != 0
                    ? iznosStavke.divide(s.kolicina, 2, RoundingMode.HALF_UP) : s.cijenaXml;
            s.pdv = number(text(child(item, CAC, "ClassifiedTaxCategory"), CBC, "Percent"), BigDecimal.ZERO);
            // Gross price is net × (1 + percent/100), with the rate kept to 10 decimals and the
            // result rounded to 2. For example, 7.50 at 25 % gives 9.375, which rounds to 9.38.
            s.cijenaPdv = s.cijena.multiply(BigDecimal.ONE.add(s.pdv.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP)))
                    .setScale(2, RoundingMode.HALF_UP);
            pronadji(s, products);
            if (s.artikal != null) {
                pronadjeno++;
            }
            stavke.add(s);
        }
        popuniTablicu();
        // The Language.get result is used as a format string, so any translation must keep both %d
        // placeholders.
        lblStatus.setText(String.format(Language.get("Učitano %d stavki, pronađeno %d artikala u bazi"), stavke.size(), pronadjeno));
    }

    /**
     * Traži artikal po nazivu: točno, pa normalizirano (bez dijakritika i interpunkcije), pa
     * slično (jedan naziv sadrži drugi); među više sličnih bira onaj s najbližom cijenom
     */
    private void pronadji(Stavka s, List<Product> products) {
        // Default message, overwritten only when one of the passes matches.
        s.rezultat = Language.get("Nije pronađen");
        if (s.naziv == null || s.naziv.trim().isEmpty()) {
            return;
        }
        String naziv = s.naziv.trim();
        String normaliziran = normaliziraj(naziv);
        Product slican = null;
        for (Product p : products) {
            String ime = p.getString("name");
            if (ime == null) {
                continue;
            }
            // First pass compares trimmed names case-insensitively; the first product in list
            // order wins.
            if (ime.trim().equalsIgnoreCase(naziv)) {
                s.artikal = p;
                s.rezultat = Language.get("Pronađen (točno)");
                return;
            }
        }
        // Second pass compares normalised names. A name that normalises to empty, such as one made
        // only of punctuation, never matches here.
        for (Product p : products) {
            String ime = p.getString("name");
            if (ime != null && normaliziraj(ime).equals(normaliziran) && !normaliziran.isEmpty()) {
                s.artikal = p;
                s.rezultat = Language.get("Pronađen (normalizirano)");
                return;
            }
        }
        // Third pass accepts a product when either normalised name contains the other, so "coca
        // cola" matches "coca cola 0 5l". Among these candidates the one whose price is closest to
        // the line's gross price wins, and on a tie the earlier product stays.
        for (Product p : products) {
            String ime = p.getString("name") != null ? normaliziraj(p.getString("name")) : "";
            if (ime.isEmpty() || normaliziran.isEmpty() || !(ime.contains(normaliziran) || normaliziran.contains(ime))) {
                continue;
            }
            if (slican == null || razlikaCijene(p, s).compareTo(razlikaCijene(slican, s)) < 0) {
                slican = p;
            }
        }
        if (slican != null) {
            s.artikal = slican;
            s.rezultat = Language.get("Pronađen (slično)");
        }
    }

    private static BigDecimal razlikaCijene(Product p, Stavka s) {
        // A missing product price counts as 0, so the difference is then the line's gross price
        // itself.
        BigDecimal cijena = p.getBigDecimal("price") != null ? p.getBigDecimal("price") : BigDecimal.ZERO;
        return cijena.subtract(s.cijenaPdv).abs();
    }

    private static String normaliziraj(String s) {
        // Lower-cases the text, splits off accents with NFD and drops them, and maps đ separately
        // because it has no decomposition. Runs of any other characters then become single spaces,
        // and the result is trimmed. For example, "Ćevapčići, 10 kom." becomes "cevapcici 10 kom".
        String bez = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace("đ", "d");
        return bez.replaceAll("[^a-z0-9]+", " ").trim();
    }

    private void popuniTablicu() {
        tableModel.setRowCount(0);
        for (Stavka s : stavke) {
            // Only hides rows; dodajNaRacun still goes over every line.
            if (chkSamoPronadjeni.isSelected() && s.artikal == null) {
                continue;
            }
            tableModel.addRow(new Object[]{
                s.naziv, s.cijenaXml, s.cijena, s.pdv, s.cijenaPdv, s.kolicina,
                s.artikal != null ? s.artikal.getString("name") : "",
                s.artikal != null ? s.artikal.getBigDecimal("price") : "",
                s.artikal != null ? s.artikal.getId() : "",
                s.rezultat
            });
        }
    }

    /**
     * Dodaje pronađene stavke na odabrani stol po cijeni iz XML-a (s PDV-om)
     */
    void dodajNaRacun() {
        // Nothing is added without a selected table in Kasa.
        if (kasa == null || kasa.selectedTable == null) {
            JOptionPane.showMessageDialog(this, Language.get("Izaberite stol prije dodavanja stavki!"),
                    Language.get("Error"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Refused when the selected table's order has is_NS set.
        if (kasa.selectedTable.order.getBoolean("is_NS")) {
            JOptionPane.showMessageDialog(this, Language.get("Stol je NS! Ne možete dodavati stavke."),
                    Language.get("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        int dodano = 0;
        int preskoceno = 0;
        for (Stavka s : stavke) {
            // Unmatched lines and lines with zero or negative quantity count as skipped.
            if (s.artikal == null || s.kolicina.signum() <= 0) {
                preskoceno++;
                continue;
            }
            // Places the XML gross price, not the product's stored price. stavke is not cleared
            // afterwards, so pressing the button again places the same lines again.
            kasa.selectedTable.placeOrderWithPrice(s.artikal.getInteger("id"), s.kolicina, s.cijenaPdv);
            dodano++;
        }
        // Observers are notified once, after all lines have been placed.
        kasa.notifyObservers(kasa.selectedTable);
        lblStatus.setText(String.format(Language.get("Dodano %d stavki na račun. Preskočeno: %d"), dodano, preskoceno));
    }

    /**
     * Null gives def, and so does text that does not parse, including whitespace that trims to an
     * empty string.
     */
    private static BigDecimal number(String s, BigDecimal def) {
        try {
            return s != null ? new BigDecimal(s.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns the first direct child element with the given namespace and local name. A null
     * parent gives null, so lookups can be chained across missing elements.
     */
    private static Element child(Element parent, String ns, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String ns, String name) {
        Element e = child(parent, ns, name);
        // Returns the element's text content trimmed, or null when the element is missing.
        return e == null ? null : e.getTextContent().trim();
    }
}
