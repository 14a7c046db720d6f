/*
 * Starts the desktop point-of-sale application and tears it down on exit. main turns any
 * command-line argument into restricted mode, sets up TLS and launches the application framework,
 * which calls startup. startup runs a SwingWorker that, step by step behind a modal progress
 * monitor, opens the database, loads configuration, starts background servers, timers and print
 * servers, checks and cleans data, and finally shows the Login window. The static fields carry
 * state between main, the worker threads and the JVM shutdown hook, which reports to the web
 * service, releases tables held by this computer and runs the exit backup.
 */
package rs.nom.dev.ugo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.time.LocalDate;
import java.time.Month;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.io.FileUtils;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.UgoConfiguration;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressMonitor;
import rs.nom.dev.ugo.gui.progressmonitor.ProgressUtil;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.print.UgoPrintServer;
import rs.nom.dev.ugo.services.AkciskeCjeneTimerTask;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.services.Log;
import rs.nom.dev.ugo.services.SalesDiffXmlDB;
import rs.nom.dev.ugo.services.WebOpenTablesSync;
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

public class UgoDesktop extends SingleFrameApplication {

	
	/**
	 * Passed as the program identifier to JARUpdater, DBUpdater, UgoConfig.provera, the web report
	 * channels and the pid parameter of the shutdown check URL.
	 */
	public static final int PROGRAM_ID = 1;
	Kasa kasa;
	/**
	 * Holds args[0] when main receives any argument; it is set in the same step that turns
	 * restricted on.
	 */
	public static String db_name = null;	
	/**
	 * True when main received any argument; it then suppresses the sales/XML comparison, the
	 * open-tables web sync and whatever DBUpdater and the report channels do with it.
	 */
	public static Boolean restricted = false;	
	/**
	 * The ServerSocket on port 3643 is kept in a static field so that the port stays bound for as
	 * long as this process runs.
	 */
	public static ServerSocket serverSocketLock = null;
    /**
     * Written by the shadow-launching thread and read by the JVM shutdown hook, which destroys the
     * child process if one was started.
     */
    public static Process shadowProcess = null;

    /**
     * Runs on the Swing thread after launch: it applies the look and feel, binds the port, shows
     * the progress monitor and hands all slow start-up work to a SwingWorker. sw.execute() returns
     * at once, so the database connection opened at the end of this method belongs to the Swing
     * thread, separate from the worker's.
     */
    @Override
    protected void startup() {
        try {
            // Picks Nimbus only if it is installed; otherwise, or if setting it throws, the
            // default look and feel stays and start-up goes on.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    UIManager.getLookAndFeelDefaults().put("ScrollBar.minimumThumbSize", new Dimension(30, 30));
                    UIManager.put("TabbedPane.selected", new Color(110,154,195));
                    break;
                }
            }
        } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        }
		
        UgoDesktop selfThis = this;
        try {
			// If port 3643 is already bound, the IOException is swallowed, serverSocketLock stays
			// null and start-up continues.
			serverSocketLock = new ServerSocket(3643);
		} catch (IOException e1) {
		}

            // The progress values passed to setCurrent below climb from 1 to 100, matching the 100
            // given here.
            final ProgressMonitor splashMonitor = ProgressUtil.createModalProgressMonitor(this.getMainFrame(), 100, false, 1000);
            splashMonitor.start(Language.get("Pokretanje Programa i provjera baza podataka"));
            // doInBackground runs every start-up step in a fixed order on the worker thread; any
            // exception it lets escape is delivered to done(), which reports it and exits.
            final SwingWorker<Void,Void> sw = new SwingWorker<Void,Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 1);
                    
                    // ActiveJDBC binds a connection to the current thread, so the worker must open
                    // its own before the Base.exec and transaction calls further down.
                    try {
                        Base.open(DBConnectionPool.INSTANCE.connectionPool);
                        Base.connection().setAutoCommit(true);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null,"Database connection error: "+ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                        selfThis.exit();
                    }
                    
                    splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 10);
                    UgoConfig.loadGlobals();
                    System.setProperty( "application.offline","no");
                    splashMonitor.setTitle(UgoConfig.REGION.getCompany());
                    
                    splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 20);
                    // The JAR update check runs on its own thread, so start-up does not wait for
                    // it; any exception it throws is only printed.
                    new Thread(() -> {
                        JARUpdater ju = new JARUpdater(PROGRAM_ID, false);
                           try {
                               ju.run(getMainFrame());
                           } catch (Exception ex) {
                               System.out.println("Tu sam uletio");
                               ex.printStackTrace(System.out);
                           }
                    }).start();
                    
                     // The serial port driver needs javax.comm.properties in the JRE; create it and restart if missing
                     String javaxCommPropertiesFilename = System.getProperty("java.home") + System.getProperty("file.separator") + "lib" + System.getProperty("file.separator") + "javax.comm.properties";
                     File jcpf = new File(javaxCommPropertiesFilename);
                     // The file is created only when it is missing. A new process is started and
                     // this one exits; if the file can't be written, start-up goes on here.
                     if(jcpf.exists() == false) {
                         System.out.println("Creating javax.comm.properties - "+Language.get("RESTARTIRAJ PROGRAM!"));
                         try {
                             BufferedWriter out = new BufferedWriter( new FileWriter(javaxCommPropertiesFilename, true));  
                             out.write("Driver=com.sun.comm.Win32Driver\n"); 
                             out.flush();
                             out.close();
                             // The restart runs ugo.jar relative to the current working directory,
                             // and this process then ends with System.exit(0).
                             Runtime.getRuntime().exec("java -jar ugo.jar ");
                             System.exit(0);
                         } catch (Exception e) {
                         }
                     }
                     splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 30);
                     // A register configured as kasa.glavna starts the server thread for the
                     // others; any other register instead sets its clock from the time reported by
                     // the main register.
                     if(UgoConfig.readBool("kasa.glavna")){
                         Thread kgs = new Thread(new KasaGlavnaServer());
                         kgs.start();
                     }
                     else {
                         KasaSporednaClient.changeTime(KasaSporednaClient.getServerTime());
                     }
                     splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 40);
                     // new Timer() uses a non-daemon thread; AkciskeCjeneTimerTask runs
                     // immediately and then every 1000 ms for the life of the process.
                     Timer timer = new Timer();
                     timer.scheduleAtFixedRate(new AkciskeCjeneTimerTask(), 0, 1000);

                     
                     // DBUpdater runs synchronously here, before the configuration check and data
                     // validation that follow.
                     DBUpdater db = new DBUpdater(PROGRAM_ID, UgoConfig.readBool("kasa.glavna"), restricted);
                     db.run();

                     if(UgoConfig.readBool("kasa.glavna")) {
                         // Connecting a UDP socket sends nothing; it only selects the local address used for
                         // traffic towards network.route_probe (local config; an address outside this machine
                         // gives the LAN address that secondary registers reach)
                         try(final DatagramSocket socket = new DatagramSocket()){
                             socket.connect(InetAddress.getByName(UgoConfig.read("network.route_probe")), 10002);
                             String ip = socket.getLocalAddress().getHostAddress();
                             UgoConfig.writeGlobal("general.kasa_glavna_ip", ip);
                         }catch(Exception e){
                             System.out.println("Can't get IP address: "+e.getClass()+" - "+e.getMessage());
                         }
                     }
                     splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 50);
                     UgoConfig.provera(PROGRAM_ID);
                     splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 60);
                     // The comparison is skipped in restricted mode. Outside debug_mode an invalid
                     // last XML receipt shows an error and calls exit(); exceptions from the check
                     // are only printed, so start-up continues.
                     try {
                         if(!restricted) {
                             SalesDiffXmlDB sdxd = new SalesDiffXmlDB(true);
                             sdxd.run();
                             if(UgoConfig.readBool("debug_mode") == false) {
                                 if(sdxd.isLastXMLReceiptValid() == false) {
                                     JOptionPane.showMessageDialog(null, 
                                             Language.get("Razlika između log i bazu. Molimo nazovite programera!"), 
                                             "Error", JOptionPane.ERROR_MESSAGE);


                                     selfThis.exit();
                                 }
                             }
                         }

                     } catch(Exception e) {
                       e.printStackTrace();
                     }

                     ValidityChecks.checkReceiptsMultipleYears();


                        // If the XML log at kasa.xml_log cannot be opened, the user is warned and
                        // start-up continues.
                        try {
                            Signer.initLog(UgoConfig.read("kasa.xml_log"));
                        } catch (Exception e) {
                            e.printStackTrace();

                            JOptionPane.showMessageDialog(null, Language.get("Neuspjeh prilikom otvaranja xml log fajla za upis! Nece biti logiranja!")
                                         + "\n" + Language.get("Provjerite jeste li ukljucili USB Stick za backup ako ga koristite."),
                                     Language.get("Error"), JOptionPane.ERROR_MESSAGE);
                        }

                      splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 70);
                      // A missing or non-numeric kasa.broj makes parseInt throw; the exception
                      // leaves doInBackground and is reported by done().
                      kasa = new Kasa(Integer.parseInt(UgoConfig.read("kasa.broj")));
                      splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 75);

                      // The directory is created if absent and then emptied, so each run starts
                      // with no leftover print files; an IOException here also ends up in done().
                      File tmpPrintDir = new File("C:/temp/tmp_print");
                      tmpPrintDir.mkdirs();
                      FileUtils.cleanDirectory(tmpPrintDir);

                      splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 77);
                      Thread printServer = new Thread(new UgoPrintServer(kasa));
                      printServer.start();

                      // Reads virtual_kasa_1, virtual_kasa_2, … and stops at the first key
                      // Utils.exists rejects. With keys 1 and 2 set and 3 absent, two extra print
                      // servers start; if key 1 is absent, none start, even when key 2 is set.
                      int counter = 1;
                      while(Utils.exists(UgoConfig.read("virtual_kasa_"+counter))) {
                          // Each virtual_kasa_N value is given to UgoConfiguration as the source
                          // of its own settings. A Kasa is built only when that configuration has
                          // kasa.broj; otherwise the print server receives null.
                          UgoConfiguration u = new UgoConfiguration(UgoConfig.read("virtual_kasa_"+counter));
                          Kasa k= null;
                          if(Utils.exists(u.read("kasa.broj"))) {
                              k = new Kasa(u.readInt("kasa.broj"));
                          }
                          new Thread(new UgoPrintServer(u,k)).start();
                          counter++;
                      }

                      splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 80);

                      // Both report channels are started on every register, with restricted passed
                      // through.
                      WebReportsTimerTask.startChannel(PROGRAM_ID, WebReportsTimerTask.CHANNEL_OLD, restricted);
                      WebReportsTimerTask.startChannel(PROGRAM_ID, WebReportsTimerTask.CHANNEL_IZVJESTAJI, restricted);


                      // Periodic open-tables sync needs all three conditions: not restricted, a
                      // licence and the kasa.glavna role.
                      if(!restricted && UgoConfig.licence && UgoConfig.readBool("kasa.glavna")) {
                          WebOpenTablesSync.startPeriodic();
                      }

                      splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 85);
                      // The start-up backup runs only on the main register with
                      // backup.auto_on_start set; a failure shows a message but does not stop
                      // start-up.
                      if(UgoConfig.readBool("kasa.glavna") && UgoConfig.readBoolGlobal("backup.auto_on_start")) {
                        Boolean backup_succ = Backup.go("ulaz");
                        if(backup_succ == false) {
                            JOptionPane.showMessageDialog(null,
                                    Language.get("Backup neuspjesan!"), Language.get("Pogreska za vrijeme backup-a"), JOptionPane.ERROR_MESSAGE);
                        }
                      }

                      // Cleanup runs when general.days_clean_tables is set and non-zero.
                      // Backup.go("ulaz") runs here only when auto_on_start is off. When it is on,
                      // the only earlier backup is the one above, which ran only on a kasa.glavna
                      // register.
                      if((UgoConfig.readIntGlobal("general.days_clean_tables") != null) &&
                              (UgoConfig.readIntGlobal("general.days_clean_tables") != 0)) {
                        if(!UgoConfig.readBoolGlobal("backup.auto_on_start")) {
                            Backup.go("ulaz");
                        }
                        // Cutoff example: with days_clean_tables = 30, cal is moved 30 days back
                        // from now and formatted with Utils.dateDBFormat. Sale items without a
                        // sale_id whose order was last modified before that day are then deleted.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -UgoConfig.readIntGlobal("general.days_clean_tables"));
                        String dat = Utils.dateDBFormat.format(cal.getTime());

                        Base.openTransaction();
                        String sql = "DELETE FROM sale_items  WHERE sale_items.sale_id IS NULL" +
                                       " and sale_items.order_id IN" +
                                       "  (SELECT `id` FROM  `orders`  WHERE `modified`  < '"+dat+"');";
                        Base.exec(sql);
                        Base.commitTransaction();
                      }

                      // Frees every table whose opened value equals this computer's comp.broj. The
                      // feedback_compensation change applies only while the sales table has no
                      // rows at all.
                      Base.openTransaction();
                      Base.exec("UPDATE tables SET opened=0 WHERE opened="+UgoConfig.readInt("comp.broj"));
                      String updateSql = "UPDATE articles SET feedback_compensation = 0.1 WHERE feedback_compensation = 0.07 AND NOT EXISTS (SELECT 1 FROM sales);";
                      Base.exec(updateSql);
                      Base.commitTransaction();
                      Log.clear();

                      splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 90);
                      // The year-end notice check runs on its own thread, and the dialog is built
                      // and shown on the Swing thread through invokeLater.
                      new Thread(() -> {
                          LocalDate today = LocalDate.now();
                          LocalDate startDate = LocalDate.of(today.getYear(), Month.DECEMBER, 27);
                          LocalDate endDate = LocalDate.of(today.getYear(), Month.DECEMBER, 31);

                          // Both ends are inclusive, so the notice appears on startDate, on
                          // endDate and on every day between them in the current year.
                          boolean isInRange = (today.isEqual(startDate) || today.isAfter(startDate)) &&
                                  (today.isEqual(endDate) || today.isBefore(endDate));

                          if (isInRange) {
                              SwingUtilities.invokeLater(() -> {
                                  String message = "<html>"
                                          + "<body style='font-family: Arial, sans-serif; font-size: 16px;'>"
                                          + "<p style='text-align: center;'><b>Poštovani,</b></p>"
                                          + "<br>"
                                          + "<p style='text-align: justify;'>Približava se kraj godine. Molimo Vas da pošaljete sve Izvještaje Vašem knjigovodstvu sa zadnjim danom poslovanja. Hvala.</p>"
                                          + "<br>"
                                          + "<p style='text-align: justify;'><b>Napomena:</b> I u Novoj godini moguć je uvid u podatke iz ove godine, međutim svakako je bolje da to učinite u ovoj godini.</p>"
                                          + "<br>"
                                          + "<p style='text-align: center; color: red; font-weight: bold;'>Podatke za stare godine možete pronaći u kasi Postavke > Pregled starih godina</p>"
                                          + "<br>"
                                          + "<p style='text-align: center;'>Želimo Vam puno zdravlja i uspjeha u Novoj godini!</p>"
                                          + "<p style='text-align: center;'>Hvala Vam na Vašem trudu i povjerenju!<br><br><b>Vaš Primjer Soft® team</b></p>"
                                          + "</body>"
                                          + "</html>";
                                  // With a null owner the modal dialog is centred on the screen;
                                  // OK or the close button disposes it.
                                  JDialog dialog = new JDialog((Frame) null, "Informacija", true);
                                  dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                                  dialog.setLayout(new BorderLayout());
                                  dialog.setSize(800, 500);
                                  dialog.setLocationRelativeTo(null);

                                  JLabel label = new JLabel(message, SwingConstants.CENTER);
                                  label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
                                  dialog.add(label, BorderLayout.CENTER);

                                  JButton okButton = new JButton("OK");
                                  okButton.setPreferredSize(new Dimension(200, 50));
                                  okButton.setFont(new Font("Arial", Font.BOLD, 16));
                                  okButton.setBackground(Color.GREEN);
                                  okButton.setForeground(Color.WHITE);
                                  okButton.setFocusPainted(false);
                                  okButton.addActionListener(e -> dialog.dispose());

                                  JPanel buttonPanel = new JPanel();
                                  buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
                                  buttonPanel.add(okButton);

                                  dialog.add(buttonPanel, BorderLayout.SOUTH);

                                  dialog.setVisible(true);
                              });
                          }
                      }).start();

                    // On the main register with general.allorder_enabled, a separate JVM runs
                    // UgoShadow from ugo.jar, with its output and errors going to this process's
                    // console.
                    if(UgoConfig.readBool("kasa.glavna") && UgoConfig.readBoolGlobal("general.allorder_enabled")) {
               		 try {
               		 	Thread t = new Thread(new Runnable(){
               		         public void run() {
               		        	System.out.println("############### STARTING SHADOW ###############");
               		        	
               		        	try {
               		        	    ProcessBuilder pb = new ProcessBuilder("java", "-cp", "ugo.jar", "rs.nom.dev.ugo.gui.UgoShadow");
               		        	    pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
               		        	    pb.redirectError(ProcessBuilder.Redirect.INHERIT);
               		        	    // The thread blocks in waitFor until the child exits.
               		        	    // shadowProcess is stored statically so that the shutdown hook
               		        	    // can also destroy it.
               		        	    shadowProcess = pb.start();
               		        	    shadowProcess.waitFor();
               		        	} 
               		        	catch(Exception e) {
               		        	    e.printStackTrace();
               		        	}
               		            
               		        	if(shadowProcess!=null){
               	         		   System.out.println("############### SHADOW SHUTDOWN  ###############");
               	         		   shadowProcess.destroy();
               	         	   }
               		         }
               		 	});
               		 	t.start();
               	 	}
               	 	catch(Exception e) {e.printStackTrace();}
                    }

                      splashMonitor.setCurrent(Language.get("Pokretanje Programa i provjera baza podataka"), 100);

                      // Login is created only after every earlier step has run; an IOException is
                      // logged and rethrown, so done() shows it and exits.
                      Login login = null;
                    try {
                        login = new Login(selfThis, kasa);
                    } catch (IOException ex) {
                        Logger.getLogger(UgoDesktop.class.getName()).log(Level.SEVERE, null, ex);
                        throw ex;
                    }
                      login.getFrame().setVisible(true);
                      
                    return null;
                }

                // Runs on the Swing thread after doInBackground ends. get() rethrows any exception
                // from the worker, which is then logged, shown and followed by exit().
                @Override
                protected void done() {
                    splashMonitor.setCurrent("", 100);
                    try {
                        get();
                    } catch (Exception ex) {
                        Logger.getLogger(UgoDesktop.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(null, "Startup error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        selfThis.exit();
                    }
                }
            };

            sw.execute();

            // This opens a second connection, bound to the Swing thread, for code that uses Base
            // outside the worker.
            try {
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
                Base.connection().setAutoCommit(true);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null,"Database connection error: "+ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                exit();
            }
    }

    /**
     * Drains an InputStream on its own thread into a StringBuilder, one byte per char, until end
     * of stream. getOutput is null until run has started, so callers should read it after join; a
     * read failure is kept and returned by getException.
     */
    public class InputStreamConsumer extends Thread
    {
        private InputStream is;
        private IOException exp;
        private StringBuilder output;
        public InputStreamConsumer(InputStream is)
        {
            this.is=is;
        }
        public void run()
        {
            int in = -1;
            output  = new StringBuilder(64);
            try
            {
                while((in = is.read())!=-1)
                    output.append((char)in);
            }catch (IOException ex) 
            {
                ex.printStackTrace();
                exp=ex;
            }
        }
        public StringBuilder getOutput()
        { return output; }
        public IOException getException()
        { return exp; }
    }

    /**
     * Overridden with an empty body, so nothing is done to the root window here.
     */
    @Override
    protected void configureWindow(Window root) {
    }    

    /**
     * Returns the instance the application framework created for UgoDesktop when launch ran.
     */
    public static UgoDesktop getApplication() {
        return Application.getInstance(UgoDesktop.class);
    }

    /**
     * Configures encoding, TLS and the restricted flag before launch, because startup reads
     * db_name and restricted and HTTPS calls rely on the TLS setup.
     */
    public static void main(String[] args) throws Exception {
    	if(args.length!=0){
        	db_name = args[0];
        	restricted=true;
        }
        System.setProperty("file.encoding", "UTF-8");
                 
        System.out.println("Starting " + UgoConfig.UGO_VER);
        // With certificate.use_original, HTTPS connections get a TLS context built with the
        // default key and trust managers, and in debug_mode the allowed protocols are limited.
        // Otherwise the key and trust stores point to fiskal.jks and the com.sun.net.ssl provider
        // is registered.
        if(UgoConfig.readBool("certificate.use_original") == true) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } 
            catch(GeneralSecurityException gse) {
            }
            if(UgoConfig.readBool("debug_mode")) {
                System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
            } 
         }
         else {
            System.setProperty("javax.net.ssl.trustStore", "fiskal.jks");  
            System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");  
            System.setProperty("javax.net.ssl.keyStore", "fiskal.jks");
            System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
            System.setProperty("javax.net.ssl.trustStoreType","JKS");  
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
        }
        int projektil = 0;
        if(System.getProperty("user.dir") != null && 
                System.getProperty("user.dir").contains("Projects")){
            projektil = 1;
        }
        
        System.out.println("Starting " + UgoConfig.UGO_VER);
        System.out.println(Language.get("Pokretanje Programa i provjera baza podataka") + " ...");    	
    	
        // launch hands startup to the Swing thread and returns, so the shutdown hook is registered
        // while start-up is still running.
        launch(UgoDesktop.class, args);

        // Runs at JVM shutdown in its own thread. Each block has its own catch, so a failure in
        // the report upload, the database work or the web check does not skip the exit backup at
        // the end.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try{
                    if(UgoConfig.readBool("kasa.glavna"))
                    {
                        // Both report channels are run synchronously once more, only on the main
                        // register, so pending data is sent before the process ends.
                        new WebReportsTimerTask(PROGRAM_ID, WebReportsTimerTask.CHANNEL_OLD).run();
                        new WebReportsTimerTask(PROGRAM_ID, WebReportsTimerTask.CHANNEL_IZVJESTAJI).run();
                    }
                }
                catch(Exception ex)
                {
                    System.out.println("Unable to send data on shutdown: " +ex.getMessage());
                }
                try
                {
                    System.out.println(Language.get("Zatvaram aplikaciju i spremam podatke") + " ...");
                    try{
                	   if(shadowProcess!=null){
                    		System.out.println("Shadow shutdown");
                     	   shadowProcess.destroy();
                        }
            		}catch(Exception e) {}
                    
                    // The hook thread has no ActiveJDBC connection of its own, so it opens one,
                    // releases the tables held by this comp.broj and calls the
                    // ZamijeniCrticuNumberSales stored procedure.
                    Base.open(DBConnectionPool.INSTANCE.connectionPool);
                    Base.exec("UPDATE tables SET opened=0 WHERE opened=" + UgoConfig.readInt("comp.broj"));

                    Base.openTransaction();
                    String updateNumberSaleAkaBrRacuna = String.format("call ZamijeniCrticuNumberSales()");
                    Base.exec(updateNumberSaleAkaBrRacuna);
                    Base.commitTransaction();

                    try {
                        if(UgoConfig.readBool("kasa.glavna")){
                            // Hours since the date of the first sale returned by getNonFiscalized,
                            // found by integer division: 9,000,000 ms / 3,600,000 gives 2. It
                            // stays 0 when the list is empty or the lookup throws.
                            long satiNefiskalizirani = 0;
                            try {
                                List<Sale> nefiskalizirani = Sale.getNonFiscalized();
                                if(nefiskalizirani.size() > 0){
                                    satiNefiskalizirani = System.currentTimeMillis() - nefiskalizirani.get(0).getDate("date").getTime();
                                    satiNefiskalizirani /= 3600000;
                                }
                            }catch(Exception ex){}

                        	// In debug_mode only mb and pid are sent; otherwise version, the
                        	// non-fiscalized hours and the Java version are added to the checkMB
                        	// request.
                        	String urlParams = "mb="
                        			+ UgoConfig.readGlobal("general.oib") 
                        			+ "&pid="+PROGRAM_ID
                        			+ (UgoConfig.readBool("debug_mode") ? "" : "&version=" + UgoConfig.ver)
                        			+ (UgoConfig.readBool("debug_mode") ? "" : "&sati_nefiskalizirani=" + satiNefiskalizirani)
                        			+ (UgoConfig.readBool("debug_mode") ? "" : "&java_version=" + System.getProperty("java.version"));
                        	Utils.getIntURLContent(UgoConfig.upURL+"/index.php/partner/checkMB?" + urlParams);
                        }
                    } catch(Exception ex) {
                    }
                    Base.close();
                }
                catch(Exception ex)
                {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace();
                }
                // The exit backup runs after the connection is closed, and only on the main
                // register with backup.auto_on_end; a failure is only logged.
                if(UgoConfig.readBool("kasa.glavna") && UgoConfig.readBoolGlobal("backup.auto_on_end")) {
                    Boolean backup_succ = Backup.go("izlaz");
                    if(backup_succ == false) {
                        Logger.getLogger(UgoDesktop.class.getName()).log(Level.SEVERE, Language.get("Backup neuspjesan!"));
                    }
                }
            }
        });
    }
    
    /**
     * Queries the ids of Sales rows whose price is 0. When any exist, one line per id is appended
     * to C:\temp\sales_error_log.txt. Each id is cast to Integer, and write errors are only
     * printed.
     */
    private void pronadjiSCijenomNula(UgoDesktop selfThis) {
    	System.out.println("Provjeravamo imamo li 0");
        Base.openTransaction();
        String query = "SELECT id  FROM Sales where price = 0";

        List<Map> result = Base.findAll(query);

        Base.commitTransaction();

        if (result != null && !result.isEmpty()) {
            String filePath = "C:\\temp\\sales_error_log.txt";

            try (PrintWriter writer = new PrintWriter(new FileWriter(filePath, true))) {
                writer.println("U tablici Sales ima s cijenom 0 sa sljedećim ID-ovima:");

                for (Map<String, Object> row : result) {
                    int id = (Integer) row.get("id");

                    writer.println("ID: " + id + " ima cijenu (price) 0");
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    

    
    
    private void countZKIDuplicates(Path stavkeFile) {
        Map<String, Integer> zkiCountMap = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(stavkeFile.toFile()))) {
            String line;
            Pattern pattern = Pattern.compile("@(\\w+-\\d+-)");

            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);

                while (matcher.find()) {
                    String zki = matcher.group(1);
                    zkiCountMap.put(zki, zkiCountMap.getOrDefault(zki, 0) + 1);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        Map<String, Integer> duplicates = new HashMap<>();
        for (Map.Entry<String, Integer> entry : zkiCountMap.entrySet()) {
            if (entry.getValue() > 1) {
                duplicates.put(entry.getKey(), entry.getValue());
            }
        }

    }
    
    
    
    /**
     * Appends a header and one line per ZKI with its count to the same log file the zero-price
     * check uses, written here with forward slashes.
     */
    private void writeDuplicatesReport(Map<String, Integer> duplicates) {
        System.out.println("Provjera dupih id sales log file");
        String reportFilePath = "C:/temp/sales_error_log.txt";

        try (PrintWriter writer = new PrintWriter(new FileWriter(reportFilePath, true))) {
            writer.println("Izvještaj o duplikatima ZKI brojeva:");

            for (Map.Entry<String, Integer> entry : duplicates.entrySet()) {
                writer.println("ZKI: " + entry.getKey() + ", Broj pojavljivanja: " + entry.getValue());
            }

            System.out.println("Izvještaj o duplikatima je zapisan u datoteku: " + reportFilePath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    
    
    /**
     * Chooses the open-table warning by the number given. Values above 10 select the text
     * mentioning allorder on a mobile device, so 11 gives that text. 10 or less, zero and negative
     * values included, give the text about a computer.
     */
    public static String pirkazPoruke(int racunaliIliMobitel) {
        String prikazPoruke = "";
        if (racunaliIliMobitel > 10) {
            prikazPoruke = Language.get("Molim provjeru! Stol je otvoren na nekom od mobitela - allorder");
        } else {
            prikazPoruke = Language.get("Molim provjeru! Stol je otvoren na nekom od računala");
        }
        return prikazPoruke;
    }
   
    
}
