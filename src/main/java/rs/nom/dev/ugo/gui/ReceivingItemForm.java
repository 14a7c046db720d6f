/*
 * Provides a Swing dialog that adds a new line to a goods receipt or edits an existing one,
 * recalculating cost and markup figures while the user types. The user picks an article through a
 * search dialog, then enters amount, supplier price, discount, and one of sell price, markup
 * percent or markup per unit. A shared document listener derives the other figures from whichever
 * field has focus and queues the results back onto the form through setValues. All figures use a
 * cost coefficient read once when the dialog is built. OK validates the input and saves a
 * ReceivingItem, then calls a stored procedure for its receipt, all in one transaction. A global
 * key dispatcher maps Enter, Space and Escape to the buttons and is removed on each path that
 * closes the dialog.
 */
package rs.nom.dev.ugo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.URetailItem;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

/**
 * Two modes share one layout: the four-argument constructor builds an empty add form, and the item
 * constructor chains to it with receiving_id 0 and then fills the fields from the stored item.
 */
public class ReceivingItemForm extends JDialog {

    JButton articleName = new JButton("<html>"+ Language.get("Artikl po<br/>nazivu")+"</html>");
    JButton articleBarcode = new JButton("<html>"+Language.get("Artikl po<br/>barkodu")+"</html>");

    JLabel jLabelArticleName = new JLabel(Language.get("Naziv"));
    JLabel jLabelAmount = new JLabel(Language.get("Kolicina"));

    JLabel jLabelTr = new JLabel(Language.get("Tr"));

    JLabel jLabelPriceBuy = new JLabel(Language.get("Nabavna cijena dob."));
    JLabel jLabelPriceSell = new JLabel(Language.get("Prodajna cijena"));


    JLabel jLabelDiscount = new JLabel(Language.get("Rabat"));
    JLabel jLabelMarza = new JLabel(Language.get("Marža %"));

    JLabel jLabelMarzaPU = new JLabel(Language.get("Marža po jedinici"));
    JLabel jLabelMarzaPR  = new JLabel(Language.get("Ukupna marža na artiklu"));

    JLabel jLabel1  = new JLabel(Language.get("UK nabavna cijena:"));
    JLabel jLabel2 = new JLabel(Language.get("UK prodajna cijena:"));

    JLabel jLabelNCR = new JLabel(Language.get("NC-R x Tr"));

    /**
     * Read-only net unit cost: supplier price after discount, rounded to cents, then multiplied by
     * the cost coefficient.
     */
    JTextField jTextNCR = new JTextField();

    JTextField jTextPriceSellUK = new JTextField("0.00");
    JTextField jTextPriceBuyUK = new JTextField("0.00");
    JTextField jTextArticleBarcode = new JTextField();
    JTextField jTextArticleName = new JTextField();
    JTextField jTextAmount = new JTextField();
    JTextField jTextTrosak1 = new JTextField();
    JTextField jTextTrosak2 = new JTextField();
    JTextField jTextTrosak3 = new JTextField();
    JTextField jTextTr = new JTextField();
    JTextField jTextPriceBuy = new JTextField();
    JTextField jTextPriceSell = new JTextField();
    JTextField jTextDiscount = new JTextField();
    JTextField jTextMarza = new JTextField();
    JTextField jTextMarzaPU = new JTextField();
    JTextField jTextMarzaPR = new JTextField();


    JButton exit = new JButton(Language.get("Izlaz"));
    JButton ok = new JButton(Language.get("OK"));

    JPanel myPanel2;
    JPanel myPanel1;

    /**
     * Null means add mode and OK creates the item; once created the object is kept even if
     * validation then fails, so a retried OK reuses it.
     */
    ReceivingItem receivingItem = null;
    /**
     * Zero makes OK attach a new item to whatever Receiving.findFirst(" ") returns instead of a
     * given receipt.
     */
    int receiving_id;


    private KeyEventDispatcher dispi; //tu obavezno trebamo cuvati referencu da je mozemo kasnije obrisati inace ce ostati za sve vijek vijekova


    /**
     * When null, the search runs in retail mode without product groups, and a picked article is
     * checked for duplicates in the current receipt.
     */
    Kasa kasa = null;


    /**
     * The chosen article; OK refuses to save while it is null, and the duty.free markup paths read
     * its tax group.
     */
    Article article = null;
    /**
     * While true, setValues discards results so constructor text cannot trigger a write-back; the
     * four-argument constructor clears it at its end, and the item constructor raises it again
     * until its own fields are filled.
     */
    boolean initialValuePopulation = true;


    /*

    nabavna cijena x količina        = UKUPNO VELEPRODAJA

    MARŽA PO PRIMCI:

    prodajna cijena - NC-R x Tr     = MARŽA PO JEDINICI
    marža po jedinici x količina    = MARŽA PO PRIMCI

     */




    boolean settingValues = false;


    /**
     * Built in the constructor because the symbols must first get '.' as decimal separator; all
     * reads and writes of the numeric fields go through it.
     */
    DecimalFormat df;

    DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance();



    public ReceivingItemForm(ReceivingItem item, java.awt.Frame parent, boolean modal, Kasa kasa) {
        // Must come first: it builds the components, df and koefTroska used below, and passes
        // receiving_id 0, which OK ignores because receivingItem is already set.
        this(parent, modal, 0, kasa);

        // Raised again because the chained constructor cleared it; the setText calls below fire
        // the document listener and any result must be dropped.
        initialValuePopulation = true;

        this.kasa = kasa;
        receivingItem = item;
        article = Article.findById(item.getInteger("article_id"));
        jTextArticleBarcode.setText(article.getString("barcode"));
        // Scale 2 rounded half up, then toString, so a stored 3.456 shows as 3.46.
        jTextAmount.setText(item.getBigDecimal("amount").setScale(2,RoundingMode.HALF_UP).toString());
        jTextPriceBuy.setText(item.getBigDecimal("price_buy").setScale(2,RoundingMode.HALF_UP).toString());
        jTextPriceSell.setText(item.getBigDecimal("price_sell").setScale(2,RoundingMode.HALF_UP).toString());
        jTextDiscount.setText(item.getBigDecimal("discount").setScale(2,RoundingMode.HALF_UP).toString());

        jTextMarza.setText(df.format(item.getBigDecimal("marza_percent").setScale(2,RoundingMode.HALF_UP)));
        jTextMarzaPU.setText(df.format(item.getBigDecimal("marza_per_unit").setScale(2, RoundingMode.HALF_UP)));
        jTextMarzaPR.setText(df.format(item.getBigDecimal("marza_per_receiving").setScale(2,RoundingMode.HALF_UP)));
        // Queried afresh rather than taken from koefTroska, so the Tr box shows the current
        // coefficient while the NCR below uses the value captured at construction.
        jTextTr.setText(df.format(najnovijiKoefTroska().setScale(2, RoundingMode.HALF_UP)));

        if (Utils.exists(jTextPriceSell.getText())) {
            BigDecimal priceSellUK = item.getBigDecimal("amount").multiply(item.getBigDecimal("price_sell"));
            jTextPriceSellUK.setText(df.format(priceSellUK));
        }

        if (Utils.exists(jTextPriceBuy.getText())) {
            // This buy total is discounted but leaves out the cost coefficient: 5 x 10.00 x 0.8500
            // gives 42.50, whereas setValues later shows NCR times amount, 51.00 with coefficient
            // 1.20.
            BigDecimal priceBuyUK = item.getBigDecimal("amount").multiply(item.getBigDecimal("price_buy")).multiply((BigDecimal.ONE.subtract(item.getBigDecimal("discount").divide(new BigDecimal(100),4,RoundingMode.HALF_UP))));

            // Same formula as the calculator: 10.00 with discount 15 gives 8.50 after rounding,
            // times coefficient 1.20 gives 10.2000.
            BigDecimal ncr =
                    item.getBigDecimal("price_buy")
                    .multiply((BigDecimal.ONE.subtract(item.getBigDecimal("discount").divide(new BigDecimal(100)))))
                    .setScale(2,RoundingMode.HALF_UP)
                    .multiply(koefTroska);

            jTextPriceBuyUK.setText(df.format(priceBuyUK));

            System.out.println("Provjera NCR: " + ncr.toString());

            jTextNCR.setText(df.format(ncr));
        }



        jTextArticleName.setText(Article.findById(item.getInteger("article_id")).getString("name"));
        setTitle(Language.get("Ažuriranje primki"));
        initialValuePopulation = false;
    }



    /**
     * Publishes one calculation to the form. calc calls it with settingValues already true, and
     * the queued runnable is the only place that clears it, so no new calculation starts until the
     * write-back ends.
     */
    private void setValues( final BigDecimal kolicina,final BigDecimal nabavnaCijena,
                            final  BigDecimal rabat, final  BigDecimal nabavnaCijenaMinusRabat,
                            final  BigDecimal prodajnaCijena,final  BigDecimal marzaProcent, final  BigDecimal marzaPoJedinici) {


        if (initialValuePopulation) return;

        Runnable doHighlight = new Runnable() {
            @Override
            public void run() {

                // The focused field is skipped so that the value being typed is not replaced by
                // its reformatted parse, which would turn a typed 1 into 1.00 mid-entry.
                if (!jTextAmount.isFocusOwner())jTextAmount.setText(df.format(kolicina));
                if (!jTextPriceBuy.isFocusOwner())jTextPriceBuy.setText(df.format(nabavnaCijena));
                if (!jTextDiscount.isFocusOwner())jTextDiscount.setText(df.format(rabat));
                if (!jTextPriceSell.isFocusOwner())jTextPriceSell.setText(df.format(prodajnaCijena));
                if (!jTextMarza.isFocusOwner())jTextMarza.setText(df.format(marzaProcent));
                if (!jTextMarzaPU.isFocusOwner())jTextMarzaPU.setText(df.format(marzaPoJedinici));

                // Read-only fields are always rewritten. Each setText fires the document listener,
                // but calc returns at once because settingValues is still true.
                jTextNCR.setText(df.format(nabavnaCijenaMinusRabat));
                // This buy total includes the coefficient: NCR 10.20 times amount 5 gives 51.00.
                jTextPriceBuyUK.setText(df.format(nabavnaCijenaMinusRabat.multiply(kolicina)));
                jTextPriceSellUK.setText(df.format(prodajnaCijena.multiply(kolicina)));
                jTextMarzaPR.setText(df.format(marzaPoJedinici.multiply(kolicina)));
                // Runs the coefficient query on every update and prints it with toString, not df,
                // so its scale follows the returned value.
                jTextTr.setText((najnovijiKoefTroska()).toString());
                // Cleared only after all writes above, which ends the re-entry guard.
                settingValues = false;
            }
        };

        // Deferred to the event thread after the current document event finishes, since Swing
        // rejects changes to a document from inside its own listener notification.
        SwingUtilities.invokeLater(doHighlight);

    }

    /**
     * Text that df cannot read, including an empty field, becomes zero, so calculations never see
     * null; df reads a leading number and stops, so "12x" gives 12.
     */
    private BigDecimal parse(JTextField component) {
        BigDecimal value = null;
        try {
            value = (BigDecimal) df.parse(component.getText());
        } catch (Exception e) {
            // unparsable text counts as zero
        }
        return value != null ? value : BigDecimal.ZERO;
    }

    /**
     * Returns koef_troska of the receiving with the highest ID, unless
     * ReceivingForm.uneseniKoefTroska differs numerically, in which case that value wins. When
     * both are equal the stored value is returned, so 1.2 held and 1.2000 stored give 1.2000. With
     * no receiving rows it returns null.
     */
    private BigDecimal najnovijiKoefTroska() {

        BigDecimal prikazKoefTroskaIzPolja = ReceivingForm.uneseniKoefTroska;

        // The read runs in its own short transaction; since it is also called from a field
        // initializer, ActiveJDBC needs a connection open on this thread before the dialog is
        // constructed.
        Base.openTransaction();
        String query = "SELECT koef_troska FROM receivings ORDER BY ID DESC LIMIT 1";
        List<Map> result = Base.findAll(query);
        Base.commitTransaction();

        if (result == null || result.isEmpty()) return null;

        Map<String, Object> firstRow = result.get(0);
        BigDecimal kt = (BigDecimal) firstRow.get("koef_troska");

        if (prikazKoefTroskaIzPolja.compareTo(kt) != 0) {
            return prikazKoefTroskaIzPolja;
        }

        return kt;
    }

    /**
     * Field initializers run after super and before the constructor body, so this queries once per
     * dialog; every NCR, markup and the saved koef_troska use this captured value, even when the
     * Tr box later shows a newer one.
     */
    BigDecimal koefTroska = najnovijiKoefTroska();

    /**
     * Created in initComponents, which must run before the constructor sets its text.
     */
    private JLabel jLabelKeyboard;

    public ReceivingItemForm(java.awt.Frame parent, boolean modal, int receiving_id, Kasa kasa) {
        super(parent, modal);
        initComponents();
        // Done after the pack in initComponents so that the final size is known when the dialog is
        // centred.
        this.setLocationRelativeTo(null);

        decimalSymbols.setDecimalSeparator('.');
        // Gives at least one integer digit, exactly two decimals and no grouping, so 14.3208
        // formats as 14.32.
        df = new DecimalFormat("###0.00", decimalSymbols);
        // Makes parse return BigDecimal, which parse and the OK handler cast to.
        df.setParseBigDecimal(true);


        this.receiving_id = receiving_id;

        this.kasa = kasa;

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);



        setTitle(Language.get("Dodavanje nove stavke primke"));

        getContentPane().setBackground(new Color(245,244,231));

        // One listener serves every editable numeric field; each insert, remove or change
        // recalculates from whichever field owns focus.
        DocumentListener calcListener = new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                calc(e);
            }

            public void removeUpdate(DocumentEvent e) {
                calc(e);
            }

            public void changedUpdate(DocumentEvent e) {
                calc(e);
            }


            private void run() {
                Runnable doHighlight = new Runnable() {
                    @Override
                    public void run() {
                        calc(null);
                    }
                };
                SwingUtilities.invokeLater(doHighlight);
            }

            //**************************************************** <CALCULATOR> ******************************************************************************
            private void calc(DocumentEvent documentEvent) {

                // Only a user edit counts: text set while no watched field has focus, such as
                // constructor or search fills, is ignored, and while settingValues is true the
                // write-back's own events are dropped.
                if (
                        jTextAmount.isFocusOwner() || jTextPriceBuy.isFocusOwner() || jTextTrosak1.isFocusOwner()
                                || jTextDiscount.isFocusOwner() ||jTextPriceSell.isFocusOwner() || jTextMarza.isFocusOwner()
                                || jTextMarzaPU.isFocusOwner()
                        )
                {
                    if (settingValues) return;

                } else {
                    return;
                }


                // An emptied focused field stops the calculation, so clearing a value to retype it
                // does not push zeros into the other fields; unfocused empty fields still parse as
                // zero.
                if ((jTextAmount.isFocusOwner()) && ("".equals(jTextAmount.getText()))) return;

                if ((jTextPriceBuy.isFocusOwner()) && ("".equals(jTextPriceBuy.getText()))) return;

                if ((jTextDiscount.isFocusOwner()) && ("".equals(jTextDiscount.getText()))) return;

                if ((jTextPriceSell.isFocusOwner()) && ("".equals(jTextPriceSell.getText()))) return;

                if ((jTextMarza.isFocusOwner()) && ("".equals(jTextMarza.getText()))) return;

                if ((jTextMarzaPU.isFocusOwner()) && ("".equals(jTextMarzaPU.getText()))) return;


                // Raised before any value is computed or written; only the setValues runnable
                // lowers it.
                settingValues = true;
                BigDecimal kolicina = parse(jTextAmount);

                BigDecimal nabavnaCijena = parse(jTextPriceBuy);

                BigDecimal rabat = parse(jTextDiscount);

                // Discount is a percent, so 15 gives the factor 0.85; dividing by 100 with no
                // scale is exact for any decimal.
                BigDecimal osnovica = BigDecimal.ONE.subtract(rabat.divide(new BigDecimal(100)));
                BigDecimal nabavnaCijenaUK = nabavnaCijena.multiply(kolicina);

                // The discounted price is rounded to cents before the coefficient is applied, and
                // the product is not rounded, so 10.00, 15 and 1.20 give 10.2000.
                BigDecimal nabavnaCijenaMinusRabat = nabavnaCijena.multiply(osnovica).setScale(2,RoundingMode.HALF_UP).multiply(koefTroska);

                BigDecimal prodajnaCijena = parse(jTextPriceSell);

                BigDecimal marzaProcent = parse(jTextMarza);

                BigDecimal marzaPoJedinici = parse(jTextMarzaPU);

                // Cost or sell price was edited, so markup per unit and markup percent are derived
                // from the sell price and NCR.
                if (jTextAmount.isFocusOwner() || jTextPriceBuy.isFocusOwner() || jTextDiscount.isFocusOwner() ||jTextPriceSell.isFocusOwner()) {
                    // With duty.free and an article chosen, the sell price is taken as including
                    // tax_1, so the tax is removed first. Example: 11.70 at 17 % gives 10.0000 net.
                    if (!UgoConfig.readBoolGlobal("duty.free") || article == null) {
                        // Without duty.free, 12.24 - 10.2000 gives 2.0400.
                        marzaPoJedinici = prodajnaCijena.subtract(nabavnaCijenaMinusRabat);
                    } else {
                        BigDecimal pdv = TaxGroup.findById(article.getInteger("tax_group_id")).getBigDecimal("tax_1");
                        marzaPoJedinici = (prodajnaCijena.divide(BigDecimal.ONE.add(pdv.divide(new BigDecimal(100))),4,RoundingMode.HALF_UP))
                                .subtract(nabavnaCijenaMinusRabat);
                    }
                    try {
                        // 2.04 / 10.20 gives 0.2000 at scale 4, times 100 gives 20.0000. With NCR
                        // zero the division throws, the trace is printed, and the percent keeps
                        // the parsed field value.
                        marzaProcent = marzaPoJedinici.divide(nabavnaCijenaMinusRabat, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                    } catch (ArithmeticException ae) {
                        ae.printStackTrace();
                    }

                } else if (jTextMarza.isFocusOwner()) {
                    //  prodajna cijena = nabavna cijena - rabat *(marza/100 + 1)
                    marzaPoJedinici = nabavnaCijenaMinusRabat.multiply(marzaProcent.divide(new BigDecimal(100)));

                    if (!UgoConfig.readBoolGlobal("duty.free")) {
                        // 10.20 x 1.20 gives a sell price of 12.2400.
                        prodajnaCijena = nabavnaCijenaMinusRabat.multiply(marzaProcent.divide(new BigDecimal(100)).add(BigDecimal.ONE));

                    } else {
                        BigDecimal pdv = TaxGroup.findById(article.getInteger("tax_group_id")).getBigDecimal("tax_1");
                        // Under duty.free the tax factor is rounded to four decimals and applied
                        // to NCR plus markup, so 17 % turns 12.24 into 14.3208.
                        prodajnaCijena = (BigDecimal.ONE.add(pdv.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP)));
                        prodajnaCijena = prodajnaCijena.multiply(nabavnaCijenaMinusRabat.add(marzaPoJedinici));
                    }

                } else if (jTextMarzaPU.isFocusOwner()) {
                    try {
                    // Markup per unit was edited: sell price is NCR plus markup, raised by the tax
                    // factor under duty.free, and the percent is the markup over NCR.
                    if (!UgoConfig.readBoolGlobal("duty.free")) {
                        prodajnaCijena = marzaPoJedinici.add(nabavnaCijenaMinusRabat);
                        // Subtracting NCR again yields the entered markup, so 2.04 over 10.20
                        // gives 20.0000.
                        marzaProcent = prodajnaCijena.subtract(nabavnaCijenaMinusRabat).divide(nabavnaCijenaMinusRabat,4,RoundingMode.HALF_UP).multiply(new BigDecimal(100));

                    } else {
                        BigDecimal pdv = TaxGroup.findById(article.getInteger("tax_group_id")).getBigDecimal("tax_1");
                        prodajnaCijena = (marzaPoJedinici.add(nabavnaCijenaMinusRabat)).multiply((BigDecimal.ONE.add((pdv.divide(new BigDecimal(100))))));
                        marzaProcent = marzaPoJedinici.divide(nabavnaCijenaMinusRabat,4,RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                    }
                    } catch (ArithmeticException ae) {
                        // Values computed before the failing division, such as the sell price, are
                        // still published below.
                        ae.printStackTrace();
                    }
                }

                // All seven values go out, including the parsed ones, so the unfocused input
                // fields are also reformatted to two decimals.
                setValues(kolicina, nabavnaCijena, rabat, nabavnaCijenaMinusRabat, prodajnaCijena, marzaProcent, marzaPoJedinici);


            }
            //**************************************************** </CALCULATOR> ******************************************************************************
        };

        // Absolute bounds inside a null-layout panel; from y 50 onward each row sits 40 pixels
        // below the one before.
        articleName.setBounds(50,0,95,50);
        articleName.setVisible(true);
        articleName.setBackground(Color.white);

        articleBarcode.setBounds(150,0,95,50);
        articleBarcode.setVisible(true);
        articleBarcode.setBackground(Color.white);

        jTextArticleBarcode.setBounds(250, 5, 195,30);
        jTextArticleBarcode.setVisible(true);
        // Barcode and name are filled only from the article search, so they cannot be typed.
        jTextArticleBarcode.setEditable(false);

        jLabelArticleName.setBounds(50, 50, 150,30);
        jLabelArticleName.setVisible(true);
        jLabelArticleName.setBackground(new Color(245,244,231));

        jTextArticleName.setBounds(200, 50, 245,30);
        jTextArticleName.setVisible(true);
        jTextArticleName.setEditable(false);


        jLabelAmount.setBounds(50, 90, 150,30);
        jLabelAmount.setVisible(true);
        jLabelAmount.setBackground(new Color(245,244,231));

        jTextAmount.setBounds(200, 90, 245,30);
        jTextAmount.setVisible(true);
        jTextAmount.setNextFocusableComponent(jTextPriceBuy);


        jLabelPriceBuy.setBounds(50, 130, 150,30);
        jLabelPriceBuy.setVisible(true);
        jLabelPriceBuy.setBackground(new Color(245,244,231));

        jTextPriceBuy.setBounds(200, 130, 245,30);
        jTextPriceBuy.setVisible(true);

        jLabelDiscount.setBounds(50, 170, 150,30);
        jLabelDiscount.setVisible(true);
        jLabelDiscount.setBackground(new Color(245,244,231));

        jTextDiscount.setBounds(200, 170, 110,30);
        jTextDiscount.setVisible(true);
        jTextDiscount.setText("0.00");

        jLabelTr.setBounds(315, 170, 150,30);
        jLabelTr.setVisible(true);
        jLabelTr.setBackground(new Color(245,244,231));

        jTextTr.setBounds(335, 170, 110,30);
        jTextTr.setVisible(true);
        jTextTr.setBackground(new Color(245,244,231));
        jTextTr.setEditable(false);
        // Tr, NCR and the totals cannot take focus, so they can never start calc, which only
        // reacts to focused input fields.
        jTextTr.setFocusable(false);


        // Placeholder until setValues or the item constructor writes the coefficient.
        jTextTr.setText("1.00");

        jLabelNCR.setBounds(50, 210, 150,30);
        jLabelNCR.setVisible(true);
        jLabelNCR.setBackground(new Color(245,244,231));

        jTextNCR.setBounds(200, 210, 245,30);
        jTextNCR.setVisible(true);
        jTextNCR.setBackground(new Color(245,244,231));
        jTextNCR.setEditable(false);
        jTextNCR.setFocusable(false);

        jLabel1.setBounds(50,250,150,30);
        jLabel1.setVisible(true);
        jLabel1.setBackground(new Color(245,244,231));

        jTextPriceBuyUK.setBounds(200,250,245,30);
        jTextPriceBuyUK.setVisible(true);
        jTextPriceBuyUK.setBackground(new Color(245,244,231));
        jTextPriceBuyUK.setEditable(false);
        jTextPriceBuyUK.setFocusable(false);

        jLabelPriceSell.setBounds(50, 290, 150,30);
        jLabelPriceSell.setVisible(true);
        jLabelPriceSell.setBackground(new Color(245,244,231));

        jTextPriceSell.setBounds(200, 290, 245,30);
        jTextPriceSell.setVisible(true);

        jLabel2.setBounds(50,330,150,30);
        jLabel2.setVisible(true);
        jLabel2.setBackground(new Color(245,244,231));

        jTextPriceSellUK.setBounds(200,330,245,30);
        jTextPriceSellUK.setVisible(true);
        jTextPriceSellUK.setBackground(new Color(245,244,231));
        jTextPriceSellUK.setEditable(false);
        jTextPriceSellUK.setFocusable(false);

        jLabelMarza.setBounds(50,370,150,30);
        jLabelMarza.setVisible(true);
        jLabelMarza.setBackground(new Color(245,244,231));


        jTextMarza.setBounds(200,370,245,30);
        jTextMarza.setVisible(true);


        jLabelMarzaPU.setBounds(50,410,150,30);
        jLabelMarzaPU.setVisible(true);
        jLabelMarzaPU.setBackground(new Color(245,244,231));

        jTextMarzaPU.setBounds(200,410,245,30);
        jTextMarzaPU.setVisible(true);

        jLabelMarzaPR.setBounds(50,450,150,30);
        jLabelMarzaPR.setVisible(true);
        jLabelMarzaPR.setBackground(new Color(245,244,231));


        jTextMarzaPR.setBounds(200,450,245,30);
        jTextMarzaPR.setBackground(new Color(245,244,231));
        jTextMarzaPR.setVisible(true);
        jTextMarzaPR.setEditable(false);
        jTextMarzaPR.setFocusable(false);




        myPanel1 = new JPanel(null);
        myPanel1.setBounds(40, 30, 500, 490);
        myPanel1.setBackground(new Color(245,244,231));

        myPanel1.add(articleName);
        myPanel1.add(jLabelArticleName);
        myPanel1.add(jTextArticleBarcode);
        myPanel1.add(jTextArticleName);
        myPanel1.add(articleBarcode);

        myPanel1.add(jLabelAmount);
        myPanel1.add(jTextAmount);

        myPanel1.add(jLabelPriceBuy);
        myPanel1.add(jTextPriceBuy);

        myPanel1.add(jLabelNCR);
        myPanel1.add(jTextNCR);

        myPanel1.add(jLabelPriceSell);
        myPanel1.add(jTextPriceSell);

        myPanel1.add(jLabel1);
        myPanel1.add(jLabel2);

        myPanel1.add(jTextPriceBuyUK);
        myPanel1.add(jTextPriceSellUK);

        myPanel1.add(jLabelDiscount);
        myPanel1.add(jTextDiscount);


        myPanel1.add(jLabelTr);
        myPanel1.add(jTextTr);

        myPanel1.add(jLabelMarza);
        myPanel1.add(jTextMarza);

        myPanel1.add(jLabelMarzaPU);
        myPanel1.add(jTextMarzaPU);

        myPanel1.add(jLabelMarzaPR);
        myPanel1.add(jTextMarzaPR);



        myPanel1.setBorder(BorderFactory.createEtchedBorder());

        ok.setBounds(300, 5, 180,80);
        ok.setBackground(new Color(92,151,70));
        ok.setFont(new Font("Arial",Font.PLAIN,18));
        ok.setForeground(new Color(255,255,255));

        exit.setBounds(0,5,130,80);
        exit.setBackground(new Color(255,72,0));
        exit.setFont(new Font("Arial",Font.PLAIN,18));
        exit.setForeground(new Color(255,255,255));

        myPanel2 = new JPanel(null);
        myPanel2.setBounds(40, 520, 550, 100);
        myPanel2.setBackground(new Color(245,244,231));

        myPanel2.add(ok);
        myPanel2.add(exit);

        add(myPanel1);
        add(myPanel2);

        // including the key listener

        dispi = new KeyEventDispatcher() {

            // Registered globally with the focus manager, so it sees keys for every window while
            // registered; it is therefore removed before the search opens and on each close path.
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_SPACE:
                        // Acts only on key press, so the release of the same key cannot click a
                        // second time; Enter and Space also require this dialog to be focused.
                        if (e.getID() == KeyEvent.KEY_PRESSED && ReceivingItemForm.this.isFocused()) {
                            ok.doClick();
                        }
                        break;
                    case KeyEvent.VK_ESCAPE:
                        // Escape is checked only for key press, without the focus test used for
                        // Enter.
                        if (e.getID() == KeyEvent.KEY_PRESSED) {
                            exit.doClick();
                        }
                        break;

                    default:

                        break;
                }

                if (e.getID() == KeyEvent.KEY_RELEASED) {
                    // When a comma key is released, every comma in the focused field becomes a dot
                    // so df can read it, so 12,5 becomes 12.5; the cast requires the focus owner
                    // to be a text field.
                    if (e.getKeyChar() == ',') {

                        String text = ((JTextField) getFocusOwner()).getText();
                            text = text.replace(',', '.');

                            ((JTextField) getFocusOwner()).setText(text);
                    }
                }
                // Returning false lets the key continue through normal dispatch, so the typed
                // character still reaches the field.
                return false;
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Handles the window's close box; exit, OK and the duplicate check remove the
                // dispatcher themselves because dispose does not fire windowClosing.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
            }
        });


        addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {

                // Whenever the dialog regains focus, including after the search closes, typing
                // resumes in the amount field.
                jTextAmount.requestFocus();

                jTextAmount.setCursor(null);
            }
        });

        exit.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {

                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });


        ok.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (receivingItem == null) {

                    receivingItem = new ReceivingItem();
                    if (receiving_id != 0) {

                        receivingItem.setInteger("receiving_id", receiving_id);
                    } else {

                        // With no receipt id, the item goes to the first receipt returned by
                        // findFirst with a blank condition.
                        receivingItem.setInteger("receiving_id", Receiving.findFirst(" ").getId());
                    }
                }
                // The barcode field is read-only and filled from the article, so this rejects an
                // article whose stored barcode contains anything other than digits.
                if (!jTextArticleBarcode.getText().matches("[0-9]+") && Utils.exists(jTextArticleBarcode.getText())) {
                    JOptionPane.showMessageDialog(null,Language.get("Barcode mora da sadrži isključivo cifre [0-9]!"));
                    return;
                }

                if (article == null) {

                    JOptionPane.showMessageDialog(null,Language.get("Morate prvo izabrati artikal!"));
                    return;
                }

                receivingItem.setInteger("article_id", article.getInteger("id"));


                BigDecimal amount = null;
                BigDecimal priceBuy = null;
                BigDecimal priceSell = null;
                BigDecimal discount = null;

                // Unlike calc, these parses are strict: text df cannot read shows an error and
                // aborts the save instead of becoming zero.
                try {
                    amount = (BigDecimal) df.parse(jTextAmount.getText());
                    priceBuy = (BigDecimal) df.parse(jTextPriceBuy.getText());
                    // Zero or negative prices are replaced by 0.1 and 0.3, the same floors the
                    // search applies to prices it loads.
                    if (priceBuy.compareTo(BigDecimal.ZERO) <= 0) {
                        priceBuy = new BigDecimal("0.1");
                    }
                    priceSell = (BigDecimal) df.parse(jTextPriceSell.getText());
                    if (priceSell.compareTo(BigDecimal.ZERO) <= 0) {
                        priceSell = new BigDecimal("0.3");
                    }
                    discount = (BigDecimal) df.parse(jTextDiscount.getText());

                    // A discount of 100 or more is refused.
                    if (discount.compareTo(new BigDecimal(100)) >= 0) {
                        JOptionPane.showMessageDialog(null, Language.get("Greska: Rabat ne smije biti 100!"), Language.get("Error Massage"), JOptionPane.ERROR_MESSAGE);
                        return;

                    }
                } catch (ParseException pe) {

                    pe.printStackTrace();
                    JOptionPane.showMessageDialog(null, Language.get("Greska: nevalidan broj!"), Language.get("Error Massage"), JOptionPane.ERROR_MESSAGE);
                    return;
                }


                // The item save and the stored-procedure call share this transaction and are
                // committed together.
                Base.openTransaction();
                receivingItem.setBigDecimal("amount", amount);
                // The stored price is the discounted purchase value without the coefficient: 0.85
                // x 10.00 x 5 gives 42.5.
                BigDecimal price = ((BigDecimal.ONE.subtract(discount.divide(new BigDecimal(100)))).multiply(priceBuy)).multiply(amount);

                receivingItem.setBigDecimal("price", price);
                receivingItem.setBigDecimal("price_buy", priceBuy);
                receivingItem.setBigDecimal("price_sell", priceSell);
                receivingItem.setBigDecimal("discount", discount);

                receivingItem.setBigDecimal("price_sell_ukup", priceSell.multiply(amount));


                TaxGroup taxGroup = TaxGroup.findById(article.getInteger("tax_group_id"));
                // Tax rates are copied from the article's group at save time rather than
                // referenced.
                receivingItem.setBigDecimal("tax_1", taxGroup.getBigDecimal("tax_1"));
                receivingItem.setBigDecimal("tax_2", taxGroup.getBigDecimal("tax_2"));

                receivingItem.setBigDecimal("feedback_compensation",article.getBigDecimal("feedback_compensation"));

                // Markups are saved from the displayed text rather than recomputed, so they
                // reflect the last completed write-back, and unparsable text is saved as zero.
                receivingItem.setBigDecimal("marza_percent", parse(jTextMarza));
                receivingItem.setBigDecimal("marza_per_unit", parse(jTextMarzaPU));
                receivingItem.setBigDecimal("marza_per_receiving", parse(jTextMarzaPR));

                receivingItem.setBigDecimal("koef_troska", koefTroska);



                receivingItem.saveIt();


                System.out.println("ID PRIMKE: "+receivingItem.getInteger("receiving_id"));
                // The receipt id of the saved item is formatted into the CALL statement with %d.
                String updatePrimkiSql = String.format("CALL AzurirajPrimkePremaKoefTroska(%d)",receivingItem.getInteger("receiving_id"));
                Base.exec(updatePrimkiSql);
                Base.commitTransaction();
                System.out.println("U Primkama item koef. troska: " + koefTroska);


                // Removed before dispose so the global dispatcher does not outlive the dialog.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }
        });

        articleName.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // 0 selects search by name and 1 search by barcode; the value is passed to Search
                // unchanged.
                callSearch(0);
            }
        });
        articleBarcode.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                callSearch(1);
            }
        });

        jTextAmount.getDocument().addDocumentListener(calcListener);
        jTextPriceBuy.getDocument().addDocumentListener(calcListener);
        jTextDiscount.getDocument().addDocumentListener(calcListener);
        jTextTrosak1.getDocument().addDocumentListener(calcListener);
        jTextPriceSell.getDocument().addDocumentListener(calcListener);
        jTextMarza.getDocument().addDocumentListener(calcListener);
        jTextMarzaPU.getDocument().addDocumentListener(calcListener);


        jLabelKeyboard.setText(Language.get("Enter-OK  Esc-Izlaz"));
        initialValuePopulation = false;

    }

    /**
     * Reads isSuccessfull right after setVisible, so it relies on setVisible returning only once
     * the search has closed.
     */
    private void callSearch(int tip) {
        // Removed while the search is shown so that Enter, Space and Escape pressed there do not
        // click this dialog's buttons; it is added back whatever the outcome.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
        Boolean retail = (kasa==null) ? true : false;
        // Without a kasa, no product groups are passed and retail is true; with one, every group
        // in Kasa.allProductGroups is offered.
        Collection<UProductGroup> up = (kasa==null) ? null : Kasa.allProductGroups.values();
        Search ss = new Search(null, null, true, false, tip, up, kasa, true, retail);
        ss.setVisible(true);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispi);
        if (ss.isSuccessfull()) {
            URetailItem riSlanje = ss.getRetailItemZaSlanje();
            article = riSlanje.getArticle();

            jTextArticleBarcode.setText(article.getString("barcode"));
            jTextArticleName.setText(article.getString("name"));

            // The article's own buy price is the default, but the newest posted receipt line for
            // this article overrides it, ordered by document date and then date.
            BigDecimal priceBuy = article.getBigDecimal("price_buy");
            try {
                String sql = "SELECT ri.price_buy " +
                        " FROM receiving_items ri LEFT JOIN receivings r ON ri.receiving_id=r.id " +
                        "WHERE ri.article_id=? AND r.posted=1 ORDER BY r.document_date DESC, r.date DESC LIMIT 1";

                BigDecimal lastRIPriceBuy = ((BigDecimal) Base.firstCell(sql,article.getId()));
                // A null cell means there is no posted line; any query error is printed and the
                // article price is kept.
                if (lastRIPriceBuy != null) priceBuy = lastRIPriceBuy;

            } catch (Exception ex)
            { ex.printStackTrace(); }

            BigDecimal priceSell = article.getBigDecimal("price_sell");
            // These floors use the double constructor, so they carry the binary expansion of 0.1
            // and 0.3, but df writes them as 0.10 and 0.30.
            if (BigDecimal.ZERO.compareTo(priceBuy) == 0) priceBuy = new BigDecimal(0.1);
            if (BigDecimal.ZERO.compareTo(priceSell) == 0) priceSell = new BigDecimal(0.3);

            // These fills fire the document listener, which recalculates only if a watched field
            // has focus at this moment.
            jTextPriceBuy.setText(df.format(priceBuy));

            jTextPriceSell.setText(df.format(priceSell));
            // Only when kasa is null, an article already in the current receipt is reported and
            // the dialog closes without saving, first removing the dispatcher it has just added
            // back.
            if (kasa == null && ReceivingForm.isDuplicateRI(riSlanje)) {
                JOptionPane.showMessageDialog(null, Language.get("Provjerite! Izabrani artikal već postoji u tekucoj primki"), Language.get("Error Message"), JOptionPane.ERROR_MESSAGE);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispi);
                dispose();
            }

        }
    }

    /**
     * Sets a fixed 580 by 716 size and a GroupLayout on the content pane that only positions the
     * keyboard hint label, 50 pixels from the right edge.
     */
    private void initComponents() {

        jLabelKeyboard = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(580, 716));
        setResizable(false);

        jLabelKeyboard.setForeground(new Color(-10092493, true));
        jLabelKeyboard.setText("Enter-OK  Esc-Izlaz");
        jLabelKeyboard.setName("jLabelKeyboard");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);



        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(410, Short.MAX_VALUE)
                                .addComponent(jLabelKeyboard, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                                .addGap(50, 50, 50))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap(822, Short.MAX_VALUE)
                                .addComponent(jLabelKeyboard))
        );

        // Sizes the dialog to the preferred size set above, which the constructor's
        // setLocationRelativeTo then uses.
        pack();
    }


}
