/*
 * Reopens sales whose protection code appears in this year's fiscalization request log but not in
 * the JIR log, then runs deferred fiscalization for them. The constructor must run first: it
 * parses both logs, opens the ActiveJDBC connection, loads globals and configures SSL. run()
 * compares the logs, saves each unmatched sale with jir cleared and closed false, calls
 * Sale.naknadnoFiskalizujSve and shows its counts; closeConn() then commits and closes.
 */
package rs.nom.dev.ugo.util;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.javalite.activejdbc.Base;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.services.DBConnectionPool;

public class NonFiscalizedFixer {
	
	private List<String> xmlLog;
	private HashMap<String, String> jirLog;

	/**
	 * Any Exception from the constructor or run prints its stack trace and skips closeConn and the
	 * reboot; "Fin." is printed either way.
	 */
	public static void main(String argz[]) {
		try {
			NonFiscalizedFixer app = new NonFiscalizedFixer();
			app.run();
			app.closeConn();
			Utils.reboot(UgoConfig.isUgo);
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println("Fin.");
	}
	
	public NonFiscalizedFixer() throws Exception {
		System.setProperty("application.offline", "no");
		// Log names come from db.name and the current year, e.g. db.name shop gives
		// C:/temp/xml_log_shop_<year>.txt and C:/temp/jir_log_shop_<year>.txt.
		xmlLog = parseXMLLog(Paths.get("C:/temp/xml_log_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt"));
		jirLog = parseJirLog(Paths.get("C:/temp/jir_log_" + UgoConfig.read("db.name") + "_" + Calendar.getInstance().get(Calendar.YEAR) + ".txt"));
		Base.open(DBConnectionPool.INSTANCE.connectionPool);
		UgoConfig.loadGlobals();
		
		if(UgoConfig.readBool("certificate.use_original")) {
			// Install an SSL context using the platform's default trust managers
			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, null, new java.security.SecureRandom());
				HttpsURLConnection
						.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (GeneralSecurityException e) {
			}
		} else {
			System.setProperty("javax.net.ssl.trustStore", "fiskal.jks");
			System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
			System.setProperty("javax.net.ssl.keyStore", "fiskal.jks");
			System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
			System.setProperty("javax.net.ssl.trustStoreType", "JKS");
			System.setProperty("java.protocol.handler.pkgs",
					"com.sun.net.ssl.internal.www.protocol");
			
			Security.addProvider(new Provider());
		}
	}
	
	public void closeConn() {
		Base.commitTransaction();
		Base.close();
	}
	
	public void run() {
		// poredjenje jira/zki
		int i = 0;
		// A code listed twice in the XML log without a JIR is reopened and printed twice.
		for(String zki : xmlLog) {
			if(!jirLog.containsKey(zki)) {
				i++;
				System.out.println(i + ".\t" + zki); // ispis zaista nefiskal.
				// If no sale has this kod, findFirst returns null and the next line throws, ending
				// run before the deferred pass.
				Sale s = Sale.findFirst("kod=?", zki);
				s.set("jir", null);
				s.setBoolean("closed", false);
				s.saveIt();
			}
		}
		
		System.out.println("NAKNADNO ...");
		int c[] = Sale.naknadnoFiskalizujSve(new JProgressBar());
		System.out.println("...");
		JOptionPane.showMessageDialog(null, c[0] + "/" + c[1]);
	}
	
	// parovi zastitni kod -> jir iz jir loga (polja odvojena sa |)
	public static HashMap<String, String> parseJirLog(Path jirsFile) {
		// Each line needs at least three |-separated fields: "abc|x|123" maps abc to 123. A
		// shorter line throws and no map is returned. A repeated key keeps its last value. A
		// missing file, written at the first JIR of the year, gives an empty map, so every zki
		// counts as unmatched.
		HashMap<String, String> jirs = new HashMap<String, String>();
		try(BufferedReader reader = Files.newBufferedReader(jirsFile, StandardCharsets.UTF_8)) {
			String line = null;
			while((line = reader.readLine()) != null) {
				// split drops trailing empty fields, so "abc|x|" yields only two fields and fails
				// at tmp[2].
				String[] tmp = line.split("\\|");
				jirs.put(tmp[0], tmp[2]);
			}
		} catch(NoSuchFileException e) {
			System.out.println(e);
		} catch(Exception e) {
			e.printStackTrace();
			// Rethrowing makes the constructor fail, so main stops before any sale changes.
			throw new RuntimeException(e);
		}
		return jirs;
	}
	
	
	// izvlacenje zki iz XML loga
	private List<String> parseXMLLog(Path xmlFile) throws Exception {
		// Collects the first ZastKod of each request block in file order. A block spans from a
		// line equal to the XML declaration to a line equal to </RacunZahtjev>; both are compared
		// whole, so added spaces change how blocks are split.
		List<String> zkis = new ArrayList<>();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        InputSource is = null;
        Document doc = null;
		try(BufferedReader reader = Files.newBufferedReader(xmlFile, StandardCharsets.UTF_8)) {
			String line = null;
			boolean open = false;
			StringBuilder sb = new StringBuilder();
			while((line = reader.readLine()) != null) {
				if("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>".equals(line)) {
					open = true;
					sb = new StringBuilder();
				}
				if(open) {
					sb.append(line);
					sb.append("\n");
				}
				if("</RacunZahtjev>".equals(line)) {
					open = false;
					is = new InputSource(new StringReader(sb.toString()));
					// Parse errors are not IOExceptions, so they escape this method and fail the
					// constructor.
					doc = dBuilder.parse(is);
					// A block with no ZastKod makes item(0) null and throws here.
					zkis.add(doc.getElementsByTagName("ZastKod").item(0).getTextContent());
				}
			}
		} catch(IOException ex) {
		    // A missing or unreadable file is only printed; the codes read so far, possibly none,
		    // are returned.
		    System.err.format("IOException: %s%n", ex);
		}
		
		return zkis;
	}
}
