/*
 * Starts the retail cash-register application. startup switches to the Nimbus look and feel when
 * it is installed, shows a modal progress monitor, and runs the long start-up sequence in a
 * SwingWorker so the monitor can repaint. The worker opens a database connection and loads
 * configuration. It then starts background threads (JAR updater, main or secondary register link,
 * print server, year-end notice), applies database updates and consistency checks, and finally
 * shows the login frame. Its done step turns any thrown failure into an error dialog and exits.
 * main sets TLS system properties before launching and registers a shutdown hook that sends
 * reports, calls the partner endpoint and optionally backs up.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.Month;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.javalite.activejdbc.Base;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressMonitor;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressUtil;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.print.UgoPrintServer;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.services.WebReportsTimerTask;
import rs.nom.dev.ugo.util.Backup;
import rs.nom.dev.ugo.util.DBUpdater;
import rs.nom.dev.ugo.util.JARUpdater;
import rs.nom.dev.ugo.util.KasaGlavnaServer;
import rs.nom.dev.ugo.util.KasaSporednaClient;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Signer;
import rs.nom.dev.ugo.util.Utils;
import rs.nom.dev.ugo.util.ValidityChecks;

public class Maloprodaja extends SingleFrameApplication {

    /**
     * Identifies this program to the JAR updater, database updater, web report channels and
     * partner check; each of them receives this same value.
     */
    public static final int PROGRAM_ID = 2;
    /**
     * Set by main to the last command-line argument when any arguments are given; stays null
     * otherwise.
     */
    public static String db_name = null;
    /**
     * Becomes true in main whenever arguments are present; it is passed on to the database updater
     * and to both report channels.
     */
    public static Boolean restricted = false;
    /**
     * Set to true at the start of startup, before the worker is created.
     */
    public static Boolean isRunningMalo = false;
    @Override 
    protected void startup() {

        try {
            // Only the look and feel named Nimbus is chosen. If it isn't installed the loop ends
            // with no change, and a failure to set it is swallowed, so the default look and feel
            // stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException ex)
        {

        }
        
        // Captured so the worker, the updater thread and the done step can reach the main frame
        // and exit().
        final Maloprodaja selfThis = this;
        isRunningMalo=true;
        // The worker reports progress on this monitor as values from 10 up to 100 after each phase
        // finishes.
        final ProgressMonitor splashMonitor = ProgressUtil
                .createModalProgressMonitor(getMainFrame(), 100, false, 1000);
        splashMonitor.start(Language.get("Pokretanje Programa i provjera baza podataka"));
        
        // All work below runs off the event thread so the modal monitor stays responsive. Control
        // returns to done() on the event thread when doInBackground finishes or throws.
        SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
            
            @Override
            protected Void doInBackground() throws Exception {
                
                try
                {
                // ActiveJDBC binds a connection to the current thread, so the worker must open its
                // own before any Base or model call below. On failure the user is told and the
                // application exits.
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
                Base.connection().setAutoCommit(true);
                }
                catch(Exception ex)
                {
                    JOptionPane.showMessageDialog(null, "Database connection error: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    selfThis.exit();
                }
                
                splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 10);
                

                UgoConfig.loadGlobals();
                
       
                
            System.setProperty("application.offline", "no");
            splashMonitor.setTitle(UgoConfig.REGION.getCompany());
                     splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 20);
                // proveri za update
            
                new Thread(() -> {
            JARUpdater ju = new JARUpdater(PROGRAM_ID,false);
            try {
                ju.run(selfThis.getMainFrame());
                
            } catch (Exception e2) {
                System.out.println("Tu sam uletio");
                e2.printStackTrace(System.out);
            }
        }).start();

                
                splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 25);
                
            // Built as <java.home>/lib/javax.comm.properties using the platform file separator.
            String javaxCommPropertiesFilename = System.getProperty("java.home") + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "javax.comm.properties";
            File jcpf = new File(javaxCommPropertiesFilename);
            // When the file is missing it is created with one driver line, a new JVM is launched
            // running this class, and the current process exits at once. If writing fails, only a
            // message is printed and start-up goes on.
            if(!jcpf.exists())
            {
                System.out.println("Creating javax.comm.properties - "+Language.get("RESTARTIRAJ PROGRAM!"));
                try
                {
                BufferedWriter out = new BufferedWriter(new FileWriter(javaxCommPropertiesFilename, true));
                try {
                out.write("Driver=com.sun.comm.Win32Driver\n");
                } finally {
                out.close();
                }
                Runtime.getRuntime().exec("java -cp malo.jar rs.nom.dev.ugo.gui.Maloprodaja ");
                System.exit(0);
                }
                catch(Exception e)
                {
                    System.out.println("Could not create file. Please contact support.");
                }
            }
            
            
            // The main register starts a server thread. A secondary register instead sets its own
            // clock from the time reported by the server.
            if(UgoConfig.readBool("kasa.glavna"))
            {
                Thread kgs = new Thread(new KasaGlavnaServer());
                kgs.start();
            }
            else
            {
                KasaSporednaClient.changeTime(KasaSporednaClient.getServerTime());
            }

            splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 30);
            // Database updates run synchronously on this thread, after the register role is known
            // and before the backup and checks that follow.
            new DBUpdater(PROGRAM_ID, UgoConfig.readBool("kasa.glavna"),restricted).run();

            splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 40);
            
            // Automatic backup on start happens only on the main register with the global option
            // on; a failure is shown but does not stop start-up.
            if(UgoConfig.readBool("kasa.glavna") && UgoConfig.readBoolGlobal("backup.auto_on_start"))
            {
                boolean backup_succ=Backup.go("ulaz");
              if(!backup_succ)
              {
                JOptionPane.showMessageDialog(null, Language.get("Backup neuspješan!"), Language.get("Pogreška za vrijeme backup-a"), JOptionPane.ERROR_MESSAGE);
              }
            }
            splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 50);
            UgoConfig.provera(PROGRAM_ID);
            splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 60);
            
            //inicijalna provera razlike izmedju xml loga i baze
            try
            {
                // Compares the XML log with the database. Outside debug mode, an invalid last XML
                // receipt shows an error and exits. Any exception thrown by the comparison is only
                // printed, and start-up continues.
                SalesDiffXmlDB sdxd = new SalesDiffXmlDB(true);
                sdxd.run();
                if(!UgoConfig.readBool("debug_mode"))
                {
                    if(!sdxd.isLastXMLReceiptValid())
                    {
                        JOptionPane.showMessageDialog(null, Language.get("Razlika između log i bazu. Molimo nazovite programera!"),"Error", JOptionPane.ERROR_MESSAGE);
                        selfThis.exit();
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();               
            }
            
            ValidityChecks.checkReceiptsMultipleYears();
            try
            {
                // If the XML log can't be opened for writing, a warning is shown and start-up
                // continues without it.
                Signer.initLog(UgoConfig.read("kasa.xml_log"));
                
            }
            catch(Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, 
                        Language.get("Neuspjeh prilikom otvaranja xml log fajla za upis! Neće biti logiranja!")+"\n"+Language.get("Provjerite jeste li uključili USB Stick za backup ako ga koristite."), 
                        Language.get("Error"), JOptionPane.ERROR_MESSAGE);
            }
            splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 70);
            
            //PrintServer
            Thread printServer = new Thread(new UgoPrintServer());
            // The print server runs on its own thread for the rest of the session.
            printServer.start();

            splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 80);
            
            // A separate thread checks the date and shows the year-end notice only from 27 to 31
            // December of the current year, both ends included. For example, 26 December gives
            // isInRange false and 31 December gives true.
            new Thread(() -> {
    LocalDate today = LocalDate.now();

    // Definišemo period 27. decembar - 31. decembar (G) za tekuću godinu
    LocalDate startDate = LocalDate.of(today.getYear(), Month.DECEMBER, 27);
    LocalDate endDate = LocalDate.of(today.getYear(), Month.DECEMBER, 31);

    // Ako je današnji datum u tom periodu
    boolean isInRange = !today.isBefore(startDate) && !today.isAfter(endDate);

    if (isInRange) {
        // The dialog is built and shown on the event thread. Being modal, it blocks there until OK
        // or the window close disposes it.
        SwingUtilities.invokeLater(() -> {
                    String message = "<html>" +
                "<body style='font-family: Arial, sans-serif; font-size: 16px;'>" +
                "<p style='text-align: center;'><b>Poštovani,</b></p>" +
                "<br>" +
                "<p style='text-align: justify;'>Približava se kraj godine. Molimo Vas da pošaljete sve Izvještaje Vašem knjigovodstvu sa zadnjim danom poslovanja. Hvala.</p>" +
                "<br>" +
                "<p style='text-align: justify;'><b>Napomena:</b> I u Novoj godini moguć je uvid u podatke iz ove godine, međutim svakako je bolje da to učinite u ovoj godini.</p>" +
                "<br>" +
                "<p style='text-align: center; color: red; font-weight: bold;'>Podatke za stare godine možete pronaći u kasi Postavke > Pregled starih godina</p>" +
                "<br>" +
                "<p style='text-align: center;'>Želimo Vam puno zdravlja i uspjeha u Novoj godini!</p>" +
                "<p style='text-align: center;'>Hvala Vam na Vašem trudu i povjerenju!<br><br><b>Vaš Softlab® team</b></p>" +
                "</body>" +
                "</html>";


            // Kreiranje JDialog-a za modalni prozor
            JDialog dialog = new JDialog((Frame) null, "Informacija", true);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setLayout(new BorderLayout());
            dialog.setSize(800, 500); // Dimenzije prozora
            dialog.setLocationRelativeTo(null); // Centriramo prozor

            // Dodajemo labelu sa porukom
            JLabel label = new JLabel(message, JLabel.CENTER);
            label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20)); // Veći razmak unutar
            dialog.add(label, BorderLayout.CENTER);
            
            JButton okButton = new JButton("OK");
            
            okButton.setPreferredSize(new Dimension(200, 50)); 
            okButton.setFont(new Font("Arial", Font.BOLD, 16)); 
            okButton.setBackground(Color.GREEN); 
            okButton.setForeground(Color.WHITE); 
            okButton.setFocusPainted(false); 
           
            okButton.addActionListener(e -> {
                dialog.dispose(); 
            });
            
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER)); 
            buttonPanel.add(okButton);
            dialog.add(buttonPanel, BorderLayout.SOUTH); 

            // Prikazujemo dijalog
            dialog.setVisible(true);
        });
    }
}).start();
            
            // Both report channels are started with the same program id and restricted flag.
            WebReportsTimerTask.startChannel(PROGRAM_ID, WebReportsTimerTask.CHANNEL_OLD, restricted);
            WebReportsTimerTask.startChannel(PROGRAM_ID, WebReportsTimerTask.CHANNEL_IZVJESTAJI, restricted);
            
            
            splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 100);
            
            // LoginMP is constructed before the transaction. An IOException from it is logged and
            // rethrown, so done() reports it.
            LoginMP login = null;
            try {
                login = new LoginMP(selfThis);
                // Both statements share one transaction. The article update runs first and only
                // changes rows while sales has no rows; then the stored procedure is called. A
                // RuntimeException rolls back and is rethrown to done().
                Base.openTransaction();
                try {
                String updateNumberSaleAkaBrRacuna=String.format("call ZamijeniCrticuNumberSales()");
                String updateSql="UPDATE articles SET feedback_compensation = 0.1 WHERE feedback_compensation = 0.07 AND NOT EXISTS (SELECT 1 FROM sales);";
                Base.exec(updateSql);
                Base.exec(updateNumberSaleAkaBrRacuna);
                Base.commitTransaction();
                } catch (RuntimeException ex) {
                    Base.rollbackTransaction();
                    throw ex;
                }
            } catch (IOException ex) {
                Logger.getLogger(Maloprodaja.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
            // The login frame is made visible from the worker thread only after every step above
            // has returned normally.
            login.getFrame().setVisible(true);
            return null;
            }
            
            @Override
        protected void done() {
            // Sets the monitor to 100 with empty text whatever the outcome.
            splashMonitor.setCurrent("",100); 
            // get() rethrows any exception from doInBackground wrapped in ExecutionException, so
            // the cause is shown when present, and the application then exits.
            try {
                get();
            } catch (Exception ex) {
                Logger.getLogger(Maloprodaja.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "Startup error: "+(ex.getCause() != null ? ex.getCause() : ex), "Error", JOptionPane.ERROR_MESSAGE);
                selfThis.exit();
            }
        }
            
        };
        // execute() returns at once. The connection opened below belongs to the event thread and
        // is separate from the worker's own connection.
        sw.execute();
        try
        {
        Base.open(DBConnectionPool.INSTANCE.connectionPool);
        Base.connection().setAutoCommit(true);
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(null, "Database connection error: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            exit();
        }
        
    }

    @Override
    protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     *
     * @return the instance of Maloprodaja
     */
    public static Maloprodaja getApplication() {
        return Application.getInstance(Maloprodaja.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) throws Exception {
        
        // Any argument switches to restricted mode and uses the last argument as the database
        // name. For example, args {"-x", "shop2"} gives db_name "shop2".
        if(args.length>0)
        {
            db_name = args[args.length-1];
            restricted = true;  
        }
        System.setProperty("file.encoding", "UTF-8");
        
        System.out.println("Starting"+UgoConfig.MALO_VER);
        // With certificate.use_original, a default SSL context is installed and its exceptions are
        // ignored. Otherwise, key and trust store properties point at fiskal.jks in the working
        // directory and a JSSE provider is registered.
        if(UgoConfig.readBool("certificate.use_original"))
        {
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
            try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (GeneralSecurityException e) {
            }
        }
        else
        {
            System.setProperty("javax.net.ssl.trustStore","fiskal.jks");
            System.setProperty("javax.net.ssl.trustStorePassword","KEYSTORE_PASSWORD");
            System.setProperty("javax.net.ssl.keyStore","fiskal.jks");
            System.setProperty("javax.net.ssl.keyStorePassword","KEYSTORE_PASSWORD");
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
        }
        
        
        int projektil=0;
        if (System.getProperty("user.dir") !=null && System.getProperty("user.dir").contains("Projects"))
        projektil=1;
        
        System.out.println("Starting"+UgoConfig.MALO_VER);
        // The shutdown hook is registered only after launch returns.
        launch(Maloprodaja.class, args);
                
        // Runs at JVM exit on its own thread. The report, partner and backup steps each run only
        // on the main register.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                 
            
            if(UgoConfig.readBool("kasa.glavna"))
            {
                // Each report channel is run once, directly on the hook thread.
                new WebReportsTimerTask(PROGRAM_ID, WebReportsTimerTask.CHANNEL_OLD).run();
                new WebReportsTimerTask(PROGRAM_ID, WebReportsTimerTask.CHANNEL_IZVJESTAJI).run();
            }

            try {
  
                
        if(UgoConfig.readBool("kasa.glavna")) {
            
            
        // Whole hours since the date of the first non-fiscalized sale in the list. For example,
        // 9,000,000 ms / 3,600,000 = 2, since integer division truncates. It stays 0 when the list
        // is empty or reading fails.
        long satiNefiskalizirani=0;
        try
        {
        
        List<Sale> nonFiscalizedSales = Sale.getNonFiscalized();
        if(nonFiscalizedSales.size()>0)
        {
            satiNefiskalizirani=System.currentTimeMillis()-nonFiscalizedSales.get(0).getDate("date").getTime();
            satiNefiskalizirani=satiNefiskalizirani/3600000;
        }
        
        }
        catch(Exception e){}
        
        // In debug mode only mb and pid are sent; otherwise version, hours and Java version are
        // appended to the query.
        String urlParams = "mb="+UgoConfig.readGlobal("general.oib")
                +"&pid="+PROGRAM_ID
                +(UgoConfig.readBool("debug_mode") ? "" :"&version="+UgoConfig.ver)
                +(UgoConfig.readBool("debug_mode") ? "" :"&sati_nefiskalizirani="+satiNefiskalizirani)
                +(UgoConfig.readBool("debug_mode") ? "" :"&java_version="+System.getProperty("java.version"));

        // The returned value isn't used. Any exception in this block is swallowed so the backup
        // below still runs.
        Utils.getIntURLContent(UgoConfig.upURL+"/index.php/partner/checkMB?"+urlParams);
        }
                
            }
            catch(Exception e) {
                
            }
            
            
           // End-of-run backup happens on the main register only, with the global option on; a
           // failure is only logged.
           if(UgoConfig.readBool("kasa.glavna") && UgoConfig.readBoolGlobal("backup.auto_on_end"))
            {
              Boolean backup_succ = Backup.go("izlaz");
              if(!backup_succ)
              {
                Logger.getLogger(Maloprodaja.class.getName()).log(Level.SEVERE, Language.get("Backup neuspješan!"));
              }
            }
            
                }
        });
        
    }
    
    
}
