/*
 * Reconciles receipts in the sales table against this year's text logs of sent receipt XML and of
 * receipt items, and recreates items missing from the database. The constructor fills three maps
 * keyed by the receipt's protection code: database ids and totals, logged XML totals, and logged
 * item JSON. run walks the logged receipts whose total differs from the database and saves each
 * logged item not found on the database receipt. It then reports the affected receipt ids on
 * screen or console, to a remote service and to a local log file.
 */
package rs.nom.dev.ugo.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.javalite.activejdbc.Base;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

public class SalesDiffXmlDB {

	/**
	 * One receipt from either source; ID is set only for database rows.
	 */
	private class Racun {

		public String ZKI;
		public BigDecimal iznos;
		public int ID;
	}

	private HashMap<String, Racun> salesDB = new HashMap<>();
	private HashMap<String, Racun> salesXML = new HashMap<>();
	private HashMap<String, List<JSONObject>> stavki = new HashMap<>();
	/**
	 * Format of the date strings inside logged items, used only when a new item row is created.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.S" );
	private boolean silent = true;

	public SalesDiffXmlDB(boolean silent) {
		this.silent = silent;
		// Load failures are only printed, so maps not yet filled stay empty.
		try {
			this.loadSales();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadSales() throws Exception {
		Connection conn = null;
		try {

			conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
			Statement stmnt = conn.createStatement();
			ResultSet rs1 = stmnt.executeQuery("SELECT * FROM sales");

			while (rs1.next()) {
				Racun r = new Racun();
				r.ID = rs1.getInt("id");
				r.ZKI = rs1.getString("kod");
				r.iznos = rs1.getBigDecimal("price");
				this.salesDB.put(r.ZKI, r);
			}
			rs1.close();
			stmnt.close();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception eex) {
					System.out.println(eex.getMessage());
				}
			}
		}

		// File names combine db.name with the current calendar year, so only this year's logs are
		// compared.
		this.salesXML = this.parseXMLLog(Paths.get("C:/temp/" + "xml_log_" + UgoConfig.read("db.name") + "_"
				+ Calendar.getInstance().get(Calendar.YEAR) + ".txt"));

		this.stavki = this.parseStavkiLog(Paths.get("C:/temp/" + "stavke_log_" + UgoConfig.read("db.name") + "_"
				+ Calendar.getInstance().get(Calendar.YEAR) + ".txt"));

	}

	public void run() throws Exception {

		String fixedIDs = "";
		for (String zki : this.salesXML.keySet()) {

			// Receipts found only in the log, and those whose totals compare equal (compareTo, so
			// 10.0 equals 10.00), are skipped.
			if (this.salesDB.containsKey(zki)) {
				if (this.salesXML.get(zki).iznos.compareTo(this.salesDB.get(zki).iznos) == 0)
					continue;

				List<SaleItem> saleItems = SaleItem.where("sale_id=?", this.salesDB.get(zki).ID);

				// ID-evi što postoji u logu
				List<JSONObject> tmpStavki = this.stavki.get(zki);
				if (tmpStavki == null)
					continue;

				HashSet<Integer> logStavkeIds = new HashSet<>();
				// Lists are read from index 1, so the first logged entry per code is never treated
				// as an item.
				for (int i = 1; i < tmpStavki.size(); i++) {
					logStavkeIds.add(tmpStavki.get(i).getInt("id"));
				}

				// sadržaj stavki iz loga što već postoji u bazi
				HashSet<Integer> contentMatchedIds = new HashSet<>();

				// Each logged item is looked for first by id on this receipt, then by same
				// product, amount and price.
				for (int i = 1; i < tmpStavki.size(); i++) {

					JSONObject jo = tmpStavki.get(i);
					boolean exists = false;
					// stavka s istim id-jem već postoji na računu
					for (SaleItem si : saleItems) {
						if (si.getInteger("id").equals(jo.getInt("id"))) {
							exists = true;
							break;
						}
					}

					// stavka već postoji pod drugim id-jem u bazi (isti sadržaj): preskoči
					if (!exists) {
						for (SaleItem si : saleItems) {
							// A database item stands in for at most one logged item, and only if
							// its id is not in the log. With two logged new-id items for product
							// 5, amount 1, price 2.00 and one such row, the first matches it and
							// the second is created.
							if (!logStavkeIds.contains(si.getInteger("id"))
									&& !contentMatchedIds.contains(si.getInteger("id"))
									&& si.getInteger("product_id").equals(jo.getInt("product_id"))
									&& si.getBigDecimal("amount").compareTo(new BigDecimal(jo.getString("amount"))) == 0
									&& si.getBigDecimal("price").compareTo(new BigDecimal(jo.getString("price"))) == 0) {
								contentMatchedIds.add(si.getInteger("id"));
								exists = true;
								break;
							}
						}
					}

					if (!exists) {
						// The receipt id is appended once per missing item, so one receipt can
						// repeat in the report.
						fixedIDs += this.salesDB.get(zki).ID + ", ";

						//stavka s ovim id-jem postoji u bazi, ali PRIPADA DRUGOM RAČUNU ->
						//preuzimanje bi premjestilo postojeću stavku drugog rac.
						SaleItem si1 = SaleItem.findById(jo.getInt("id"));
						// A row found by id is reused only if it has no sale or already belongs to
						// the logged receipt; otherwise taking it would move another receipt's
						// item.
						if (si1 != null && si1.getInteger("sale_id") != null
								&& !si1.getInteger("sale_id").equals(jo.getInt("sale_id"))) {
							System.out.println("KONFLIKT stavke id=" + jo.getInt("id")
									+ ": u bazi pripada racunu " + si1.getInteger("sale_id")
									+ ", log trazi racun " + jo.getInt("sale_id")
									+ " -> kreiram novu stavku umjesto preuzimanja");
							si1 = null;
						}

						if (si1 == null) {
							// stavka ne postoji u bazi, kreiraj novu
							si1 = new SaleItem();

							si1.setDate("date", sdf.parse(jo.getString("date")));
							si1.setInteger("order_id", jo.getInt("order_id"));
						}

						si1.setInteger("sale_id", jo.getInt("sale_id"));
						si1.setBoolean("delivery", jo.getString("delivery"));
						// optInt gives 0 for an absent key, which zeroToNull turns into NULL for
						// these optional references.
						si1.setInteger("prilog_id", zeroToNull(jo.optInt("prilog_id")));
						si1.setBigDecimal("amount", new BigDecimal(jo.getString("amount")));
						si1.setInteger("canceled_by", zeroToNull(jo.optInt("canceled_by")));
						si1.setBoolean("is_loyality", jo.getInt("is_loyality"));
						si1.setBoolean("is_ns", jo.getInt("is_ns"));
						si1.setInteger("nacin_pripreme_id", zeroToNull(jo.optInt("nacin_pripreme_id")));
						si1.setBigDecimal("amount_sent", new BigDecimal(jo.getString("amount_sent")));
						si1.setBigDecimal("tax_1", new BigDecimal(jo.getString("tax_1")));
						si1.setBigDecimal("tax_2", new BigDecimal(jo.getString("tax_2")));
						si1.setBigDecimal("price", new BigDecimal(jo.getString("price")));
						si1.setInteger("product_id", jo.getInt("product_id"));

						si1.setBigDecimal("base_price", new BigDecimal(jo.getString("base_price")));
						si1.setInteger("slijed", jo.optInt("slijed"));
						si1.setString("comment", jo.getString("comment"));
						si1.setInteger("osoba_id", zeroToNull(jo.optInt("osoba_id")));
						si1.setBigDecimal("discount_percent", new BigDecimal(jo.getString("discount_percent")));
						si1.saveIt();
						// Each item is committed at once, so items saved before a later failure
						// stay saved.
						Base.commitTransaction();

					}
				}
			}
		}

		// Silent mode prints only when repairs were made; otherwise a dialog always appears, as an
		// error when repairs were made.
		if (silent) {
			if (!"".equals(fixedIDs))
				System.out
						.println(Language.get("Popravljeni racuni na comp. broj") + " " + UgoConfig.readInt("comp.broj") + ":" + fixedIDs);
		} else if ("".equals(fixedIDs)) {
			JOptionPane.showMessageDialog(null, Language.get("Računi DB = XML"));
		} else {
			JOptionPane.showMessageDialog(null, Language.get("Popravljeni racuni:") + " " + fixedIDs, "", JOptionPane.ERROR_MESSAGE);
		}

		if (!"".equals(fixedIDs)) {
			String message = Language.get("Popravljeni racuni:") + " na comp.broj " + UgoConfig.readInt("comp.broj") + ": " + fixedIDs;
			// The remote report is skipped in debug mode; the local log line is still appended.
			if (!UgoConfig.readBool("debug_mode")) {
				Utils.getURLContent(UgoConfig.upURL + "/service.php?action=write_to_error" + "&mb="
						+ UgoConfig.readGlobal("general.oib") + "&pid=" + (UgoConfig.isUgo ? 1 : 2) + "&message="
						+ URLEncoder.encode(message, "UTF-8"));
			}

			Path logFile = Paths.get("sales_error_log.log");
			Files.write(logFile, Arrays.asList(new Date().toString() + ": " + message), StandardCharsets.UTF_8,
					Files.exists(logFile) ? StandardOpenOption.APPEND : StandardOpenOption.CREATE);
		}

	}

	private Object zeroToNull(int x) {
		if (0 == x)
			return null;
		return x;
	}

	private HashMap<String, List<JSONObject>> parseStavkiLog(Path stavkiFile) {
		HashMap<String, List<JSONObject>> stavki = new HashMap<>();

		String ZKI = null;

		try {
			BufferedReader reader = Files.newBufferedReader(stavkiFile, StandardCharsets.UTF_8);

			try (reader) {

				String line = null;

				while ((line = reader.readLine()) != null) {

					// An "@" line starts the block for the code before its first "-"; following
					// "^" and "{" lines add items to that code, and a repeated code extends its
					// list.
					if (line.startsWith("@")) {
						ZKI = line.replace("@", "").split("-")[0].trim();
						if (!stavki.containsKey(ZKI)) {
							stavki.put(ZKI, new ArrayList<>());
						}
					}

					if (line.startsWith("^")) { // stavke
						// An item line before any "@" line finds no list; the exception ends
						// parsing and returns what was read so far.
						stavki.get(ZKI).add(new JSONObject((line.replace("^", ""))));
					}

					if (line.startsWith("{")) { // stavke
						stavki.get(ZKI).add(new JSONObject((line)));
					}

				}
			}
		} catch (Exception e) {
			System.err.println(stavkiFile);
			e.printStackTrace();
		}

		return stavki;

	}

	private HashMap<String, Racun> parseXMLLog(Path xmlFile) throws Exception {
		HashMap<String, Racun> racuni = new HashMap<>();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// zabrani DOCTYPE (vanjski entiteti)
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputSource is = null;
		Document doc = null;

		Racun r = null;

		try {
			BufferedReader reader = Files.newBufferedReader(xmlFile, StandardCharsets.UTF_8);
			try (reader) {

				String line = null;
				boolean open = false;
				StringBuilder sb = new StringBuilder();

				while ((line = reader.readLine()) != null) {

					// A block runs from a line equal to this exact header to the exact closing
					// RacunZahtjev line; lines differing even by spacing do not count.
					if ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>".equals(line)) {
						open = true;
						sb = new StringBuilder();
					}

					if (open) {
						sb.append(line);
						sb.append("\n");
					}

					if ("</RacunZahtjev>".equals(line)) {
						open = false;

						is = new InputSource(new StringReader(sb.toString()));
						doc = dBuilder.parse(is);

						r = new Racun();

						r.ZKI = doc.getElementsByTagName("ZastKod").item(0).getTextContent();
						// Only the first ZastKod and IznosUkupno are read; a later block with the
						// same code replaces an earlier one.
						r.iznos = new BigDecimal(doc.getElementsByTagName("IznosUkupno").item(0).getTextContent());

						racuni.put(r.ZKI, r);
					}

				}
			}
		} catch (IOException x) {
			// Only I/O errors are caught here; a block that fails to parse throws out to the
			// constructor, leaving salesXML and stavki empty.
			System.err.format("IOException: %s%n", x);
		}
		return racuni;

	}

	public boolean isLastXMLReceiptValid() throws Exception {
		if (this.salesDB.isEmpty())
			return true;

		String xmlFilename = "C:/temp/" + "xml_log_" + UgoConfig.read("db.name") + "_"
				+ Calendar.getInstance().get(Calendar.YEAR) + ".txt";

		File xmlFile = new File(xmlFilename);

		ReversedLinesFileReader reverseReader = new ReversedLinesFileReader(xmlFile, StandardCharsets.UTF_8);

		List<String> zadnjiRacunXMLLines = new ArrayList<String>();
		String line = "";
		String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

		try (reverseReader) {
			// Reading backwards and inserting at the front rebuilds the last block in order,
			// stopping at its header, which is compared after trimming.
			while ((line = reverseReader.readLine()) != null) {

				zadnjiRacunXMLLines.add(0, line);

				if (line.trim().equals(xmlHeader))
					break;
			}
		}

		String xml = StringUtils.join(zadnjiRacunXMLLines, "");

		if ("".equals(xml.trim()))
			return true;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// zabrani DOCTYPE (vanjski entiteti)
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		InputSource is = null;
		Document doc = null;

		is = new InputSource(new StringReader(xml));
		doc = dBuilder.parse(is);

		String tmpID = doc.getElementsByTagName("BrOznRac").item(0).getTextContent();

		int racunID = Integer.parseInt(tmpID);

		// The last logged receipt is valid when some sale has an id at least as large: BrOznRac
		// 120 passes if any row has id 120 or higher.
		List<Sale> racuni = Sale.find("id >= ?", racunID);

		return !racuni.isEmpty();
	}
}
