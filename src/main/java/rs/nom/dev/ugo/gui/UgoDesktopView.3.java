package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import org.apache.commons.codec.binary.Base64;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.FrameView;
import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Slijed;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Observer;

/**
 * Main window of the application. translate applies texts, colours and fonts, and sets button
 * state from config and user role.
 */
public class UgoDesktopView extends FrameView implements Observer {

    // -----------------------------------------------------------------------------------------
    // FIELDS
    // -----------------------------------------------------------------------------------------
    Kasa kasa;

    JCheckBoxMenuItem jCheckBoxMenuItemBlackAndWhite = new JCheckBoxMenuItem();
    JMenu menuPodesavanjaAdmin = new JMenu();
    private JButton btnLadica;
    private JButton btnNapojnica;
    private JButton btnDodNapojnica;
    private JButton btnPopust;
    private JButton btnTipkovnica;
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    private JButton jBtnIzdatnica;
    private JButton jBtnR1;
    private JButton jBtnSelectionAdd;
    private JButton jBtnSelectionDown;
    private JButton jBtnSelectionQty;
    private JButton jBtnSelectionQty1;
    private JButton jBtnSelectionRemove;
    private JButton jBtnSelectionSubstract;
    private JButton jBtnSelectionUp;
    private JButton jBtnTableCash;
    private JButton jBtnTableCheckout;
    private JButton jBtnTableDelivery;
    private JButton jButtonCook;
    private JButton jButtonLogoff;
    private JButton jButtonLoyality;
    private JButton jButtonPR;
    private JButton jButtonSendMessageToPrinter;
    private JButton jButtonSendPrntAll;
    private JCheckBoxMenuItem jCheckBoxMenuItem1;
    private JLabel jLabel1;
    public JTable jTableOrders;
    private JToggleButton jToggleButtonSlijed1;
    private JToggleButton jToggleButtonSlijed2;
    private JToggleButton jToggleButtonSlijed3;
    private JToggleButton jToggleButtonSlijed4;
    private JMenuBar menuBar;
    private JMenu menuNovosti;
    private JMenu menuReceivings;
    private JMenu menuTaxes;
    private JMenu reportsMenu;
    private JTabbedPane tabsProductCategories;

    // -----------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // -----------------------------------------------------------------------------------------

    /**
     * Postavlja prevedene tekstove, boje i fontove glavne forme te maksimizira prozor.
     */
    private void translate() {
        fileMenu.setText(Language.get("File"));
        exitMenuItem.setText(Language.get("Izlaz"));
        btnLadica.setText(Language.get("Ladica"));
        
        jBtnSelectionQty.setText(Language.get("Kol"));
        jBtnSelectionQty1.setText(Language.get("Kol +"));
        jBtnSelectionRemove.setText(Language.get("Del"));
        
        jBtnR1.setText(Language.get("R1"));
        jBtnIzdatnica.setText(Language.get("IZD"));
        jBtnTableDelivery.setText(Language.get("DOST"));
        jLabel1.setText(Language.get("F1 - Ladica   F5 - Kupac R1  F7 - Popust  F8 - Gotovina   F9 - Loyality    F10 - Parc. Rac.   INS - Pret. po nazivu   DEL - Briši  HOME - Komentar   END - Račun"));
        reportsMenu.setText(Language.get("Izvještaji"));
        menuReceivings.setText(Language.get("Primke"));
        menuTaxes.setText(Language.get("Postavke"));
        menuNovosti.setText(Language.get("Novosti"));
        jButtonPR.setText(Language.get("RAZ"));
        jButtonSendPrntAll.setText(Language.get("STS"));
        jBtnTableCheckout.setText(Language.get("KART"));
        jBtnTableCheckout.setBackground(new Color(0xff660066));
        jBtnR1.setBackground(new Color(0xff990033));
        jButtonLoyality.setBackground(new Color(0xffff6633));
        jBtnIzdatnica.setBackground(new Color(0xffcc9900));
        jBtnTableDelivery.setBackground(new Color(0xff666600));
        jButtonSendPrntAll.setBackground(new Color(0xff003366));
        jButtonCook.setBackground(new Color(0xff003366));
        jButtonCook.setBackground(new Color(0xff5c9746));
        btnPopust.setBackground(new Color(0xff003366));
        
        btnNapojnica.setBackground(new Color(0xff003366));
        btnNapojnica.setText("Napojnica");
        // The tip buttons are enabled and visible only when napojnica.use is true.
        btnNapojnica.setEnabled(UgoConfig.readBoolGlobal("napojnica.use"));
        btnNapojnica.setVisible(UgoConfig.readBoolGlobal("napojnica.use"));
        
        btnDodNapojnica.setBackground(new Color(0xff003366));
        btnDodNapojnica.setForeground(new Color(255, 255, 0));
        btnDodNapojnica.setText(Language.get("Dod Napoj"));
        btnDodNapojnica.setEnabled(UgoConfig.readBoolGlobal("napojnica.use"));
        btnDodNapojnica.setVisible(UgoConfig.readBoolGlobal("napojnica.use"));
        
        btnTipkovnica.setBackground(new Color(0xff003366));
        btnTipkovnica.setText("T");
        btnLadica.setBackground(new Color(0xff003366));
        
        jBtnSelectionRemove.setBackground(new Color(0xff990033));
        jButtonPR.setBackground(new Color(0xffcc9900));
        
        jBtnSelectionUp.setBackground(new Color(0xff333333));
        jBtnSelectionDown.setBackground(new Color(0xff333333));
        jBtnSelectionAdd.setBackground(new Color(0xff333333));
        jBtnSelectionSubstract.setBackground(new Color(0xff333333));
        jBtnSelectionQty.setBackground(new Color(0xff333333));
        jBtnSelectionQty1.setBackground(new Color(0xff333333));
        
        jButtonSendMessageToPrinter.setBackground(new Color(0xff003366));
        
        if (UgoConfig.red) {
            jBtnTableCash.setBackground(new Color(0xff003366));
        } else if (UgoConfig.yellow) {
            jBtnTableCash.setBackground(new Color(0xff003366));
        } else {
            jBtnTableCash.setBackground(new Color(0xff003366));
        }

        // Only fields declared on the runtime class are listed, and inherited fields are not.
        // Every component styled by the loop below must therefore be declared in this class.
        Field[] fields = this.getClass().getDeclaredFields();

        jTableOrders.setForeground(Color.BLACK);
        jTableOrders.setSelectionBackground(new Color(40, 84, 125));
        jTableOrders.setSelectionForeground(Color.WHITE);

        tabsProductCategories.setForeground(Color.WHITE);
        menuBar.setBackground(new Color(18, 30, 49));
        menuBar.setForeground(Color.WHITE);

        Font ff24 = new Font("Arial", Font.PLAIN, 20);
        Font ff30 = new Font("Arial", Font.PLAIN, 30);
        menuBar.setFont(ff30);

        Dimension rv = new Dimension();
        menuBar.getSize(rv);
        rv.setSize(400, 40);
        menuBar.setSize(rv);

        // font za akcijske gumbe: velicina i debljina se citaju iz configa
        int actionBtnFontSize = 25;
        Integer actionBtnFontSizeCfg = UgoConfig.readIntGlobal("general.action_button_font_size");
        // Configured sizes outside 6 to 60 are ignored, and the default of 25 stays. For example,
        // 80 falls back to 25 and 18 is used as is.
        if (actionBtnFontSizeCfg != null && actionBtnFontSizeCfg >= 6 && actionBtnFontSizeCfg <= 60) {
            actionBtnFontSize = actionBtnFontSizeCfg;     
        }
        int actionBtnFontStyle = UgoConfig.readBoolGlobal("general.action_button_font_bold") ? Font.BOLD : Font.PLAIN;

        // JCheckBoxMenuItem fields are not matched by the loop below, so they get their font here.
        jCheckBoxMenuItem1.setFont(ff30);
        jCheckBoxMenuItemBlackAndWhite.setFont(ff30);
        // za svako dugme definisati boju i font
        for (int i = 0; i < fields.length; i++) {
            Field tmp = fields[i];
            // The type is matched by exact class name, so only fields declared as exactly JButton,
            // JToggleButton, JMenu or JMenuItem are styled here. Fields of subtypes such as
            // JCheckBoxMenuItem are skipped, which is why they get their fonts set explicitly
            // before the loop.
            if ("javax.swing.JButton".equals(tmp.getType().getName())) {
                try {
                    // Reading a private field works without setAccessible because the caller is
                    // the declaring class. A field that is still null makes the call below throw,
                    // and that field is skipped.
                    JButton btnRef = (JButton) tmp.get(this);
                    // Every JButton field gets this background, replacing any colour set earlier
                    // in this method. Colours that must survive, like the ones for jButtonLogoff
                    // and jBtnSelectionRemove, are set after the loop.
                    btnRef.setBackground(new Color(40, 84, 125));
                    
                    if (tmp.getName().equals("jBtnTableCash")) {
                        if (UgoConfig.red) {
                            btnRef.setBackground(Color.RED);
                        } else if (UgoConfig.yellow) {
                            btnRef.setBackground(Color.YELLOW);
                            btnRef.setForeground(Color.BLACK);
                        } else {
                            btnRef.setBackground(new Color(40, 84, 125));
                        }
                    }

                    // Logoff gumbu ne mijenjamo font
                    if (!"jButtonLogoff".equals(tmp.getName())) {
                        Font cur = btnRef.getFont();
                        // A null font falls back to Arial. Only the family is kept, while size and
                        // style come from the config.
                        String fname = cur != null ? cur.getName() : "Arial";
                        btnRef.setFont(new Font(fname, actionBtnFontStyle, actionBtnFontSize));
                    }
                } catch (Exception ex) {
                }
            }
            if ("javax.swing.JToggleButton".equals(tmp.getType().getName())) {
                try {
                    JToggleButton tb = (JToggleButton) tmp.get(this);
                    Font cur = tb.getFont();
                    String fname = cur != null ? cur.getName() : "Arial";
                    tb.setFont(new Font(fname, actionBtnFontStyle, actionBtnFontSize));
                } catch (Exception ex) {
                }
            }
            if ("javax.swing.JMenu".equals(tmp.getType().getName())) {
                try {
                    ((JMenu) tmp.get(this)).setFont(ff24);
                } catch (Exception ex) {
                }
            }
            if ("javax.swing.JMenuItem".equals(tmp.getType().getName())) {
                try {
                    ((JMenuItem) tmp.get(this)).setFont(ff30);
                } catch (Exception ex) {
                }
            }
        }

        // menuPodesavanjaAdmin is declared as a JMenu, so the loop gives it ff24. This line must
        // stay after the loop to raise it to ff30.
        menuPodesavanjaAdmin.setFont(ff30);
        jBtnIzdatnica.setForeground(Color.WHITE);
        jButtonPR.setForeground(Color.WHITE);
        jButtonLogoff.setBackground(new Color(0x600000));
        jBtnSelectionRemove.setBackground(new Color(0x600000));

        // Dugme za brisanje stavki: omoguceno samo ako u configu stoji security.barman_can_decrease_amount=true
        // ili ako je korisnik admin ili gazda. Inace disabled, sa tooltipom koji objasnjava zasto.
        boolean canDelete = UgoConfig.readBoolGlobal("security.barman_can_decrease_amount");
        boolean isAdminGazda = kasa.getUser().isAdminOrGazda();
        // Deleting is allowed when the config permits it for everyone or the user is admin or
        // gazda. Otherwise the button is disabled, and the tooltip points to RAZ.
        if (!canDelete && !isAdminGazda) {
            jBtnSelectionRemove.setEnabled(false);
            jBtnSelectionRemove.setToolTipText("<html>Nemate pravo na ovaj gumb.<br>" +
                "Koristite tipku <b>RAZ</b> za brisanje.</html>");
        } else {
            jBtnSelectionRemove.setEnabled(true);
            // Clears any tooltip left over from an earlier call where the button was disabled.
            jBtnSelectionRemove.setToolTipText(null);
        }

        // TODO: FIXME? This way of doing is not safe since you have to keep all your ids in line!
        HashMap<Integer, Slijed> slijedovi = Slijed.readAll();
        jToggleButtonSlijed1.setText(slijedovi.get(1).getString("short_name"));
        jToggleButtonSlijed2.setText(slijedovi.get(2).getString("short_name"));
        jToggleButtonSlijed3.setText(slijedovi.get(3).getString("short_name"));
        jToggleButtonSlijed4.setText(slijedovi.get(4).getString("short_name"));

        JButton temp = jButtonLogoff;
        ImageIcon icon = new ImageIcon(Base64.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAANuSURBVFhHvVc7aFRBFF3xg/9PIYgKafxk7+wmgZDdN5vIoohgIQqaJigqgigYwUIRtVNTaGEXbEQURAixUAKCKKiFhWCKiCKaxiIqMYhCUEzMjGfm3bx9s5+Xl93VA0PCnHPvPfN5M7OJaqBbW+crSb1a0nflidcql9zC1P+BkqmTWgo93ZRHo5poAdP/Hih4O2zAmsiKJNO1A1O8AlN8C+0t2mHuDqCkuFNiwEunmbZQuc3LbA6PXmCJdnP3zEDgWgQOBYklTajMhuVMW8Qy4IkzASeFMsvGVGXwyIPifjCNq6amJSyxiGngdIkmK44zXQqdSMxBsQdOgBS/0bePJQHiGND5hoX4Sp66GppU7Y0eS1zA8RFHjOJaJvcw7SCOAQPM6GLkfezqaNiYY4kPs8YY6Zci4UGmSxDXgIHyvEUwMejq6SzTPlDsVFiAAg+ZKovZGDBQGSIMcCLQSvHVGGPaGngXIrHuyQamymK2BgxgACdnWE9dPoEDJEyg9VkiAlUZaGvcVBTj14GTEy5BnZaIQDUGDDALofNFjHGnuB5OpNtojSUiUIOBomVoXmdmYCDokOIHayOBmKrugjKXWAbJxPNCh/jI2kiYE81JJMVnnc/PY7oioDvgxOXEDmPgSdDh0TfWRkJ3ds7FdF5D7AhiXqpsMstUJKDtdgx4qXwC//S5naHvs87ADPQ4tbKpJrMxLrmd8UZTDTAD4f02ZQeLadzlGPDoIuvrCnOjYrA/C3XEoCXsFeyJXwEhxXuzxpasI1QutX+6hl+HLjNlp+auQ+JmZKouMO9F1BguFMcDBfcD08ZAOm3WJGRgRHW0rGa6ZiDfuencfn7qZ6oAGLjpisSzerx0sal3ouCfIK954uFeYLoAlUmvh3DUMSHFfZ2npSyZNWxxnK5OTo+uMl0KuNuGALyEwiZoSLUnBUtiwa65FBfCI+dcj2bc4DidjiFYuYHmm6UbzsYpA/sEw3GL9iEcb3OYN0e+eSVLo4Ezei/cjhcnsYnwmYLrxX1wXmfpEBJ3o68HfwfQH3znbgxG3pFexenjQeeoBYnflEsYt8HUJIpfqfpcMTccHihH8UV8KlegUoNx/BChe9iEGzlVbfBfttSF1o/kYxWKTqG9QuuZaa/UDPOSMT8wtJfcjv2yVcnGVMlbPxYSib8I8LYp0DnWaQAAAABJRU5ErkJggg=="));
        Image img = icon.getImage();
        // A width of -1 keeps the aspect ratio while scaling the height to 20 px.
        Image newimg = img.getScaledInstance(-1, 20, Image.SCALE_SMOOTH);
        icon = new ImageIcon(newimg);
        temp.setIcon(icon);
        // Text is cleared so that only the icon shows.
        temp.setText("");

        JFrame frame = new JFrame();
        // If the view already has a frame and setFrame fails, the existing frame is used instead.
        try {
            this.setFrame(frame);
        } catch (Exception ne) {
            // ako se frame ne moze postaviti, koristimo postojeci
            frame = this.getFrame();
        }

        // Maximizes whichever frame was picked above and also the frame the view reports, so both
        // end up maximized.
        frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        this.getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    public static Boolean noBilling() {

        return noBilling(true);
    }

    /**
     * Returns true when at least one sale exists and the current year is later than the year of
     * the latest sale. For example, with the latest sale in year Y and the clock in Y+1, the
     * result is true. With no sales at all the count is 0, so the result is false whatever the
     * year.
     */
    public static Boolean noBilling(boolean showMessage) {
        Boolean ret = false;

        // uzimanje trenutne godine
        Integer tekuca = Calendar.getInstance().get(Calendar.YEAR);
        Boolean noSales = false;

        // uzimanje poslednje godine iz baze
        Base.openTransaction();

        // prvo proveravamo da li uopste postoje sales u bazi
        List<Map> listSales = Base.findAll("select count(*) as cnt, MAX(id) as maxid from sales");

        List<Map> listLastSale = Base.findAll("select COALESCE(max(YEAR(date)),0) as godina from sales;");
        // COALESCE turns an empty table into year 0. The cast assumes the driver returns this
        // column as a Long.
        long godina = (long) listLastSale.get(0).get("godina");

        Base.commitTransaction();

        // The cast assumes count(*) comes back as a Long.
        if ((long) listSales.get(0).get("cnt") > 0) {
            noSales = false;
        } else {
            noSales = true;
        }
        // ako je tekuca godina veca od godine zadnjeg racuna (a racuna ima), izdavanje racuna je onemoguceno
        if (tekuca > godina && !noSales) {
            ret = true;

            final JDialog dialogNoBilling = new JDialog();
            final JButton ok = new JButton("OK");

            dialogNoBilling.getContentPane().setBackground(Color.red);
            dialogNoBilling.setLayout(new BorderLayout());
            dialogNoBilling.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialogNoBilling.setTitle(Language.get("Message"));

            // The panel greets the new year, so it is passed the current year and not the year of
            // the last sale.
            JPanel myPanel1 = getPanelNoBilling(tekuca);

            ok.setBounds(280, 5, 100, 80);
            ok.setBackground(Color.red);
            ok.setFont(new Font("Arial", Font.PLAIN, 26));
            ok.setForeground(new Color(255, 255, 255));

            JPanel myPanel2 = new JPanel();
            myPanel2.setBounds(40, 40, 400, 90);
            myPanel2.setBackground(Color.red);
            myPanel2.add(ok);

            dialogNoBilling.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    dialogNoBilling.dispose();
                }
            });

            // Focus goes to OK whenever the dialog gains focus, so the keyboard acts on OK
            // straight away.
            dialogNoBilling.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    ok.requestFocus();
                }
            });

            ok.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialogNoBilling.dispose();
                }
            });

            dialogNoBilling.add(myPanel1, BorderLayout.CENTER);
            dialogNoBilling.add(myPanel2, BorderLayout.SOUTH);

            dialogNoBilling.setSize(670, 400);
            dialogNoBilling.setLocationRelativeTo(null);
            // With application modality, setVisible blocks until the dialog is disposed. A call
            // with showMessage true therefore returns only after the user closes it.
            dialogNoBilling.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            // When showMessage is false the dialog is built but never shown, and only the return
            // value matters.
            if (showMessage) {
                dialogNoBilling.setVisible(true);
            }
               
            return ret;
        }

        return ret;
    }

    /**
     * Builds the red message panel for the blocked-billing dialog. godina is shown in the second
     * line.
     */
    public static JPanel getPanelNoBilling(long godina) {

        JLabel jLabelFirst = new JLabel(Language.get("Poštovani") + ", ");
        jLabelFirst.setBounds(35, 15, 500, 30);
        jLabelFirst.setVisible(true);
        jLabelFirst.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelFirst.setBackground(Color.red);
        jLabelFirst.setForeground(new Color(255, 255, 255));

        JLabel jLabelSecond = new JLabel(Language.get("SRETNA NOVA") + " " + String.format("%d", godina) + " " + Language.get("GODINA") + " !!!");
        jLabelSecond.setBounds(35, 55, 500, 30);
        jLabelSecond.setVisible(true);
        jLabelSecond.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelSecond.setBackground(Color.red);
        jLabelSecond.setForeground(new Color(255, 255, 255));

        JLabel jLabelThird = new JLabel(Language.get("IZDAVANJE RAČUNA JE ONEMOGUĆENO."));
        jLabelThird.setBounds(35, 95, 500, 30);
        jLabelThird.setVisible(true);
        jLabelThird.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelThird.setBackground(Color.red);
        jLabelThird.setForeground(new Color(255, 255, 255));

        JLabel jLabelForth = new JLabel(Language.get("MOLIMO VAS DA ISPRINTATE SVE POTREBNE IZVJEŠTAJE IZ OVE GODINE,"));
        jLabelForth.setBounds(35, 135, 630, 30);
        jLabelForth.setVisible(true);
        jLabelForth.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelForth.setBackground(Color.red);
        jLabelForth.setForeground(new Color(255, 255, 255));

        JLabel jLabelFifth = new JLabel(Language.get("JER NAKNADNE RADNJE SA ROBOM (ULAZ/IZLAZ) NEĆE BITI MOGUĆE."));
        jLabelFifth.setBounds(35, 160, 630, 25);
        jLabelFifth.setVisible(true);
        jLabelFifth.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelFifth.setBackground(Color.red);
        jLabelFifth.setForeground(new Color(255, 255, 255));

        JLabel jLabelSixth = new JLabel(Language.get("NAKON TOGA IZIĐITE IZ PROGRAMA TE GA PONOVNO POKRENITE."));
        jLabelSixth.setBounds(35, 200, 600, 30);
        jLabelSixth.setVisible(true);
        jLabelSixth.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelSixth.setBackground(Color.red);
        jLabelSixth.setForeground(new Color(255, 255, 255));

        JLabel jLabelSeventh = new JLabel(Language.get("HVALA ŠTO SE PRIDRŽAVATE UPUTA!"));
        jLabelSeventh.setBounds(35, 240, 500, 30);
        jLabelSeventh.setVisible(true);
        jLabelSeventh.setFont(new Font("Arial", Font.PLAIN, 17));
        jLabelSeventh.setBackground(Color.red);
        jLabelSeventh.setForeground(new Color(255, 255, 255));

        // With a null layout the setBounds values on the labels are used as they are. The widths
        // of up to 630 px fit inside the 670 px wide dialog.
        final JPanel panel = new JPanel(null);

        panel.setBounds(40, 30, 670, 255);
        panel.setBackground(Color.red);
        panel.add(jLabelFirst);
        panel.add(jLabelSecond);
        panel.add(jLabelThird);
        panel.add(jLabelForth);
        panel.add(jLabelFifth);
        panel.add(jLabelSixth);
        panel.add(jLabelSeventh);

        return panel;
    }

}
