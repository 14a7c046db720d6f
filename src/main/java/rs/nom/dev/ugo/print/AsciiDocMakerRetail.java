/*
 * Builds plain-text print documents from the sales database: receipts, X/Z turnover reports,
 * reports by payment type, tax recapitulations, per-article sales and margin lists, price lists,
 * offers, receiving printouts and shelf labels. Every method is static, keeps no state between
 * calls, reads rows through ActiveJDBC (Base.findAll and model finders) and concatenates mostly
 * 40-character lines with marker lines such as @@H1, @@H2, @@N, @@C and @@QR mixed into the text.
 * Report entry points first settle on a sale-id range, either passed in as slider values or
 * derived from dates by vratiGraniceRacuna, and pass it to helpers. makeDailyReport drives
 * makeOneDay, which folds each makeDailyReportHlp result into a shared five-slot Object array;
 * makeRekapit does the same with rekapitHlp and a three-slot array. Configuration flags are read
 * through UgoConfig on each call, and duty.free most of all switches both the queries and the
 * column layouts between tax-split and plain totals.
 */
package rs.nom.dev.ugo.print;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ArticleGroup;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.Offer;
import rs.nom.dev.ugo.models.OfferItem;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.RetailItem;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.Setting;
import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Language;
import rs.nom.dev.ugo.util.Utils;

public class AsciiDocMakerRetail {
	
	/**
	 * Returns the smallest and largest sales.id whose calendar day lies between from and to,
	 * optionally for one user only; callers treat the pair as an inclusive id range for the later
	 * id-based queries. Both dates are cut to yyyy-MM-dd, so their time of day plays no part. When
	 * no sale matches, MIN and MAX come back null, neither instanceof test passes, and the array
	 * keeps its default {0, 0}, which callers then use as the range 0..0.
	 */
	private static int[] vratiGraniceRacuna(Date from, Date to, User user) {
		String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
		String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);
		
		int[] ret = new int[2];
		// One aggregate query without GROUP BY, so exactly one row comes back even when nothing
		// matches. The user filter is added only for a non-null user, using that user's id column.
		List<Map> mp = Base.findAll("select min(sales.id) as minr,max(sales.id) as maxr FROM sales where DATE(`sales`.`date`) >='" + dfrom + "' AND DATE(`sales`.`date`) <='" + dto + "' " + (user != null ? "AND sales.user_id=" + user.getInteger("id") + " " : ""));
		
		// ako nema racuna, vraca null, a tip broja ovisi o bazi (Integer ili Long)
		Object mm = mp.get(0).get("minr");
		Object MM = mp.get(0).get("maxr");
		
		// Each bound is converted on its own, so a null or any type other than Integer or Long
		// leaves that slot at 0 instead of throwing.
		if (mm instanceof Integer)
			ret[0] = (Integer) mm;
		else if (mm instanceof Long)
			ret[0] = ((Long) mm).intValue();
		
		if (MM instanceof Integer)
			ret[1] = (Integer) MM;
		else if (MM instanceof Long)
			ret[1] = ((Long) MM).intValue();

		return ret;
	}
	
	/**
	 * Overload with no user filter; makeRekapit uses it so its tax lines cover all operators.
	 */
	private static String porezRekapit(int start, int end) {
		return porezRekapit(start, end, null);
	}

	/**
	 * Produces the tax and feedback-compensation lines for sales whose id lies in [start, end].
	 * The user id is bound through a ? placeholder, and userParams is empty when user is null, so
	 * the placeholder and the argument list always appear or disappear together; adding another ?
	 * here means extending both arrays.
	 */
	private static String porezRekapit(int start, int end, User user) {
		String text = "";
		Object[] userParams = user != null ? new Object[] {user.getId()} : new Object[0];
		if (UgoConfig.readBoolGlobal("duty.free")) {
			// Groups by the rate stored on each item (tax_1) and takes the tax contained in the
			// line price after feedback_compensation is removed: (price − fee) × rate / (100 +
			// rate). Example: price 125.00, fee 0, rate 25 gives 125 × 25 / 125 = 25.00. COALESCE
			// turns a group with only null parts into 0, which keeps the BigDecimal cast and
			// compareTo below from meeting null.
			String sql = "SELECT retail_items.tax_1 as pdv, SUM(retail_items.feedback_compensation) as povn , COALESCE(SUM((retail_items.price-retail_items.feedback_compensation)*(retail_items.tax_1)/(100+retail_items.tax_1)),0) as tax FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id WHERE sales.id >='" + start + "' AND sales.id <='" + end + "' " + (user != null ? "AND sales.user_id=? " : "") + "GROUP BY retail_items.tax_1 ORDER BY articles.tax_group_id, articles.name;";
			List<Map> por = Base.findAll(sql, userParams);
			for (Map p : por) {
			    // The braceless if guards only the PDV line. The POVRATNA NAKNADA check that
			    // follows runs for every rate row, so a non-zero fee is printed once per rate
			    // group, even for a rate whose tax line was suppressed.
			    if (BigDecimal.ZERO.compareTo((BigDecimal) p.get("tax")) != 0) // ako je porez 0, nemoj ispisati na rekapitulaciji
                    text += String.format("PDV %5.2f%%: %28.2f\n", p.get("pdv"), p.get("tax"));
                    if (((BigDecimal) p.get("povn")).compareTo(BigDecimal.ZERO) != 0)   
                    text += String.format("POVRATNA NAKNADA: %22.2f\n", p.get("povn"));
                    
				
			}
		} else {
		    
		    // Without duty.free there is no GROUP BY, so the query always returns one row; its
		    // povn is null when no item falls in the range, which is why this branch checks for
		    // null before comparing.
		    String sql = "SELECT SUM(retail_items.feedback_compensation) as povn FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id WHERE sales.id >='" + start + "' AND sales.id <='" + end + "' " + (user != null ? "AND sales.user_id=? " : "") + "ORDER BY articles.name;";
		    List<Map> por = Base.findAll(sql, userParams);
		    for (Map p : por) {
		        BigDecimal povn = (BigDecimal)p.get("povn");
		        if (povn != null && povn.compareTo(BigDecimal.ZERO) != 0)
		            text += String.format("POVRATNA NAKNADA: %22.2f\n", p.get("povn"));
		    }
		}
		return text;
	}


	
	

	
	
    /**
     * Runs the section builder for one id range and folds its result into the caller's accumulator
     * y, which must use the same five slots that makeDailyReportHlp returns: text, suma, sumaPDV,
     * sumaPovracaj and the per-creator map. Text is appended, the three amounts are added, and the
     * map is merged key by key. Example: y[4] = {A: 10} merged with x[4] = {A: 5, B: 3} becomes
     * {A: 15, B: 3}. y[4] is changed in place, so the caller's map object holds the result.
     */
    private static void makeOneDay(String from, String to, Object[] y, int sliderFrom, int sliderTo, boolean cashOnly, User user) {
		Object[] x = makeDailyReportHlp(from, to, sliderFrom, sliderTo, cashOnly, user);
		// x je ono sto vraca funkcija, y[] kumulira x-eve 
		
		y[0] = (String) y[0] + (String) x[0]; // text
		y[1] = ((BigDecimal) y[1]).add((BigDecimal) x[1]); // suma
		y[2] = ((BigDecimal) y[2]).add((BigDecimal) x[2]); // sumaPDV
		y[3] = ((BigDecimal) y[3]).add((BigDecimal) x[3]); // sumaPovracaj
		
		for (String i : (Set<String>) ((HashMap) x[4]).keySet()) {
			BigDecimal tmpX = (BigDecimal) ((HashMap) x[4]).get(i);
			if (((HashMap) y[4]).containsKey(i)) {
				BigDecimal tmpY = (BigDecimal) ((HashMap) y[4]).get(i);
				((HashMap) y[4]).put(i, tmpY.add(tmpX));
			} else
				((HashMap) y[4]).put(i, tmpX);
		}
	}
	/**
	 * Builds the payment-type sections for sales with ids in [sliderFrom, sliderTo] and returns
	 * them in a five-slot array. The from and to strings serve only the tips date filter, after
	 * conversion by AsciiDocMakerHR.pretvoriDatum. The sale query runs once for each
	 * payment_types.type code. cashOnly limits the output to the cash section.
	 */
	private static Object[] makeDailyReportHlp(String from, String to, int sliderFrom, int sliderTo, boolean cashOnly, User user) {
		String text = "";
		BigDecimal sumaGotovina = BigDecimal.ZERO;
		BigDecimal sumaKartice = BigDecimal.ZERO;
		BigDecimal sumaVirmanski = BigDecimal.ZERO;
		BigDecimal sumaOstalo = BigDecimal.ZERO;
		BigDecimal suma = BigDecimal.ZERO;
		BigDecimal sumaPDV = BigDecimal.ZERO;
		
		// povratna naknada
		BigDecimal sumaPovracaj = BigDecimal.ZERO;
		BigDecimal sumaPovracajGotovina = BigDecimal.ZERO;
		BigDecimal sumaPovracajKartice = BigDecimal.ZERO;
		BigDecimal sumaPovracajVirmanski = BigDecimal.ZERO;
		BigDecimal sumaPovracajOstalo = BigDecimal.ZERO;
		
		// za pm ako je vise zaposlenika
		HashMap<String, BigDecimal> sumaOsobe = new HashMap<String, BigDecimal>();
		
		// Rows are grouped by payment type, article tax group and sales.created_by, so one tax
		// group can appear on several lines when several people sold it. Only the duty.free form
		// returns a pdv column, computed as in porezRekapit, which is why only the duty.free
		// layouts print and add pdv. The user filter is pasted in as the user's id.
		String sql = UgoConfig.readBoolGlobal("duty.free") ? "SELECT payment_types.name,tax_groups.name AS tgname, SUM(retail_items.price) AS group_price, SUM(retail_items.feedback_compensation) AS group_feedback_compensation, COALESCE(SUM((retail_items.price - retail_items.feedback_compensation)*retail_items.tax_1/(100+retail_items.tax_1)),0) as pdv, sales.created_by as creator FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id WHERE payment_types.type=? " + " AND sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' " + (user != null ? "AND sales.user_id=" + user.getInteger("id") + " " : "")+ "GROUP BY payment_types.id,articles.tax_group_id, sales.created_by ORDER BY articles.tax_group_id, articles.name;" : "SELECT payment_types.name,tax_groups.name AS tgname, SUM(retail_items.feedback_compensation) AS group_feedback_compensation, SUM(retail_items.price) AS group_price, sales.created_by as creator FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id WHERE payment_types.type=? " + " AND sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' " + (user != null ? "AND sales.user_id=" + user.getInteger("id") + " " : "")+ "GROUP BY payment_types.id,articles.tax_group_id, sales.created_by ORDER BY articles.tax_group_id, articles.name;;";
																			// sumam u ove liste kartice, virmanski, ostalo
		String sqlNapojnica = "SELECT payment_types.id,        payment_types.name,        tips.iznos  AS napojnica FROM   payment_types LEFT JOIN tips ON payment_types.id = tips.payment_type_id where payment_types.type = ? " +  (user != null ? "AND tips.user_id=" + user.getInteger("id") + " " : "")+ " AND DATE(tips.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(from) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(to) + "'";
		// The same statement is run with type codes 2, 4, 1 and 3, and the results feed the cash,
		// transfer, card and other sections below. This matches the labels the tips summary
		// queries in makeDailyReport give to the same codes.
		List<Map> got = Base.findAll(sql, 2);
		List<Map> vir = Base.findAll(sql, 4);
		List<Map> kar = Base.findAll(sql, 1);
		List<Map> ost = Base.findAll(sql, 3);
		
		// Tips for the same four codes are filtered by tips date, not by sale id, and by user when
		// one is given. Null amounts count as zero when they are summed below.
		List<Map> napojnicaGotovina = Base.findAll(sqlNapojnica, 2);
		List<Map> napojnicaVirman = Base.findAll(sqlNapojnica, 4);
		List<Map> napojnicaKartice = Base.findAll(sqlNapojnica, 1);
		List<Map> napojnicaOstalo = Base.findAll(sqlNapojnica, 3);
		
		sumaGotovina = BigDecimal.ZERO;
		sumaKartice = BigDecimal.ZERO;
		sumaVirmanski = BigDecimal.ZERO;
		sumaOstalo = BigDecimal.ZERO;
		
		BigDecimal sumaNapojnicaGotovina = BigDecimal.ZERO;
		BigDecimal sumaNapojnicaVirmanski = BigDecimal.ZERO;
		BigDecimal sumaNapojnicaKartice = BigDecimal.ZERO;
		BigDecimal sumaNapojnicaOstalo = BigDecimal.ZERO;
		
		text += "----------------------------------------\n";
		// The cash section is always written, whether or not cashOnly is set.
		text += "@@H2\n" + "Gotovinski promet (novcanice/kovanice)" + "\n@@N\n";
		if (UgoConfig.readBoolGlobal("duty.free")) {
			text += "Opis                 PDV          Ukupno\n";
			text += "----------------------------------------\n";
			// A row is skipped only when it has no tax-group name and also a zero total; a row
			// with no name but a non-zero total is still printed and counted.
			for (Map x : got) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				// Layout: %-17.10s pads the group name to 17 characters but cuts it to its first
				// 10, then comes PDV in 8 and the total in 13, both with grouping separators: 17 +
				// 1 + 8 + 1 + 13 = 40 characters.
				text += String.format("%-17.10s %,8.2f %,13.2f\n", 
						x.get("tgname"),
						x.get("pdv"),
						x.get("group_price")
						
				);
				
				// Cash rows add to suma, to the per-creator map and to the cash subtotal. sumaPDV
				// and sumaPovracaj run across all the sections printed.
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				// sumaOsobe is keyed by the created_by text. The first row for a creator seeds the
				// entry and later rows add to it; a null creator becomes the single null key a
				// HashMap allows.
				if (sumaOsobe.containsKey((String) x.get("creator")))
					sumaOsobe.put((String) x.get("creator"), sumaOsobe.get((String) x.get("creator")).add((BigDecimal) x.get("group_price")));
				else
					sumaOsobe.put((String) x.get("creator"), (BigDecimal) x.get("group_price"));
				
				sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));
				sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
	
				// group_feedback_compensation is cast and added without a null check, so each
				// grouped row is expected to carry a numeric sum.
				sumaPovracajGotovina = sumaPovracajGotovina.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				
				
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);	
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajGotovina);
			
			for (Map napGot : napojnicaGotovina) {
				// Adds every tip row of this payment type; the conditional swaps a null amount for
				// zero, so the running sum never turns null.
				sumaNapojnicaGotovina = sumaNapojnicaGotovina.add((BigDecimal) napGot.get("napojnica") != null ? (BigDecimal) napGot.get("napojnica") : new BigDecimal(0));
			}
			// %4.2f gives only a minimum width, so larger tip totals widen the line past 40
			// characters instead of being cut.
			text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaGotovina);	
			
		} else {
			// The layout without duty.free has no PDV column: the name is padded to 26 and cut to
			// 10 characters, then a 13-wide total follows, 40 characters in all.
			text += "Opis                              Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : got) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-26.10s %13.2f\n", 
						x.get("tgname"),
						x.get("group_price")
						
				);
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				if (sumaOsobe.containsKey((String) x.get("creator")))
					sumaOsobe.put((String) x.get("creator"), sumaOsobe.get((String) x.get("creator")).add((BigDecimal) x.get("group_price")));
				else
					sumaOsobe.put((String) x.get("creator"), (BigDecimal) x.get("group_price"));
				
				// As in the duty.free branch, cash rows feed suma, the creator map and the cash
				// subtotal, but no tax is summed because this query has no pdv column.
				sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));

				sumaPovracajGotovina = sumaPovracajGotovina.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajGotovina);
			for (Map napGot : napojnicaGotovina) {
				sumaNapojnicaGotovina = sumaNapojnicaGotovina.add((BigDecimal) napGot.get("napojnica") != null ? (BigDecimal) napGot.get("napojnica") : new BigDecimal(0));
			}
			text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaGotovina);
		}
		
	     
		
		// With cashOnly set, the transfer, other and card sections are left out, so the returned
		// suma and creator map hold cash rows only.
		if (!cashOnly) {
			// virmanski
			text += "----------------------------------------\n";
			// Transfer section, fed by the rows queried with type code 4.
			text += "@@H2\n" + "Virmanski Transakcijski racun" + "\n@@N\n";
			
			if (UgoConfig.readBoolGlobal("duty.free")) {
				text += "Opis                 PDV          Ukupno\n";
				text += "----------------------------------------\n";
				for (Map x : vir) {
					if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					text += String.format("%-17.10s %,8.2f %,13.2f\n", 
							x.get("tgname"),
							x.get("pdv"),
							x.get("group_price")
							
					);
					// Unlike the other three sections, transfer rows are added to sumaVirmanski,
					// sumaPDV and sumaPovracaj but not to suma or the per-creator map. The total
					// that makeDailyReport prints as U K U P N O (G+K) therefore leaves transfers
					// out, while the PDV and fee totals include them.
					sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));
					sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
					
					sumaPovracajVirmanski = sumaPovracajVirmanski.add((BigDecimal) x.get("group_feedback_compensation"));
					sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				}
				text += "----------------------------------------\n";
				text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);
				text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajVirmanski);
				for (Map napVir : napojnicaVirman) {
					sumaNapojnicaVirmanski = sumaNapojnicaVirmanski.add((BigDecimal) napVir.get("napojnica") != null ? (BigDecimal) napVir.get("napojnica") : new BigDecimal(0));
				}
				text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaVirmanski);
			} else {
				text += "Opis                              Ukupno\n";
				text += "----------------------------------------\n";
				for (Map x : vir) {
					if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					text += String.format("%-26.10s %13.2f\n", 
							x.get("tgname"),
							x.get("group_price")
							
					);
					// Same rule without duty.free: transfer rows count toward their subtotal and
					// the fee total only.
					sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));

					sumaPovracajVirmanski = sumaPovracajVirmanski.add((BigDecimal) x.get("group_feedback_compensation"));
					sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				}
				text += "----------------------------------------\n";
				text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);	
				text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajVirmanski);
				for (Map napVir : napojnicaVirman) {
					sumaNapojnicaVirmanski = sumaNapojnicaVirmanski.add((BigDecimal) napVir.get("napojnica") != null ? (BigDecimal) napVir.get("napojnica") : new BigDecimal(0));
				}
				text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaVirmanski);
			}
			
			
			
			// ostalo
			text += "----------------------------------------\n";
			// Other section, fed by the rows queried with type code 3.
			text += "@@H2\n" + "Ostalo" + "\n@@N\n";
			
			if (UgoConfig.readBoolGlobal("duty.free")) {
				text += "Opis                 PDV          Ukupno\n";
				text += "----------------------------------------\n";
				for (Map x : ost) {
					if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					text += String.format("%-17.10s %,8.2f %,13.2f\n", 
							x.get("tgname"),
							x.get("pdv"),
							x.get("group_price")
							
					);
					// Other-payment rows, like cash and card rows, count toward suma and the
					// per-creator map.
					suma = suma.add((BigDecimal) x.get("group_price"));
					
					if (sumaOsobe.containsKey((String) x.get("creator")))
						sumaOsobe.put((String) x.get("creator"), sumaOsobe.get((String) x.get("creator")).add((BigDecimal) x.get("group_price")));
					else
						sumaOsobe.put((String) x.get("creator"), (BigDecimal) x.get("group_price"));
					
					sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));
					sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
					
					sumaPovracajOstalo = sumaPovracajOstalo.add((BigDecimal) x.get("group_feedback_compensation"));
					sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				}
				text += "----------------------------------------\n";
				text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);	
				text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajOstalo);
				
				// Tips of type code 3 are summed and printed under this section the same way as
				// the cash tips.
				for (Map napOstalo : napojnicaOstalo) {
					sumaNapojnicaOstalo = sumaNapojnicaOstalo.add((BigDecimal) napOstalo.get("napojnica") != null ? (BigDecimal) napOstalo.get("napojnica") : new BigDecimal(0));
				}
				text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaOstalo);	

				
			} else {
				text += "Opis                              Ukupno\n";
				text += "----------------------------------------\n";
				for (Map x : ost) {
					if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					text += String.format("%-26.10s %13.2f\n", 
							x.get("tgname"),
							x.get("group_price")
							
					);
					// Same accumulation without duty.free: suma, the creator map, the subtotal and
					// the fee totals, but no tax.
					suma = suma.add((BigDecimal) x.get("group_price"));
					
					if (sumaOsobe.containsKey((String) x.get("creator")))
						sumaOsobe.put((String) x.get("creator"), sumaOsobe.get((String) x.get("creator")).add((BigDecimal) x.get("group_price")));
					else
						sumaOsobe.put((String) x.get("creator"), (BigDecimal) x.get("group_price"));
					
					sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));

					sumaPovracajOstalo = sumaPovracajOstalo.add((BigDecimal) x.get("group_feedback_compensation"));
					sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				}
				text += "----------------------------------------\n";
				text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);	
				text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajOstalo);	
				
			    for (Map napOstalo : napojnicaOstalo) {
					sumaNapojnicaOstalo = sumaNapojnicaOstalo.add((BigDecimal) napOstalo.get("napojnica") != null ? (BigDecimal) napOstalo.get("napojnica") : new BigDecimal(0));
				}
				text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaOstalo);
			}
			
			
				// za kartice i/ili maestro
			text += "----------------------------------------\n";
			// Card section, fed by the rows queried with type code 1; it is printed last although
			// its query ran third.
			text += "@@H2\n" + "Gotovinski (Karticno)" + "\n@@N\n";
			
			if (UgoConfig.readBoolGlobal("duty.free")) {
				text += "Opis                 PDV          Ukupno\n";
				text += "----------------------------------------\n";
				for (Map x : kar) {
					if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					text += String.format("%-17.10s %,8.2f %,13.2f\n", 
							x.get("tgname"),
							x.get("pdv"),
							x.get("group_price")
							
					);
					// Card rows add to suma and the per-creator map, like cash and other rows.
					suma = suma.add((BigDecimal) x.get("group_price"));
					
					if (sumaOsobe.containsKey((String) x.get("creator")))
						sumaOsobe.put((String) x.get("creator"), sumaOsobe.get((String) x.get("creator")).add((BigDecimal) x.get("group_price")));
					else
						sumaOsobe.put((String) x.get("creator"), (BigDecimal) x.get("group_price"));
					
					sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));
					sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
					
					sumaPovracajKartice = sumaPovracajKartice.add((BigDecimal) x.get("group_feedback_compensation"));
					sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				}
				text += "----------------------------------------\n";
				text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);	
				text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajKartice);		
				for (Map napKart : napojnicaKartice) {
					sumaNapojnicaKartice = sumaNapojnicaKartice.add((BigDecimal) napKart.get("napojnica") != null ? (BigDecimal) napKart.get("napojnica") : new BigDecimal(0));
				}
				text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaKartice);	
				
			} else {
				text += "Opis                              Ukupno\n";
				text += "----------------------------------------\n";
				for (Map x : kar) {
					if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					text += String.format("%-26.10s %13.2f\n", 
							x.get("tgname"),
							x.get("group_price")
							
					);
					suma = suma.add((BigDecimal) x.get("group_price"));
					
					if (sumaOsobe.containsKey((String) x.get("creator")))
						sumaOsobe.put((String) x.get("creator"), sumaOsobe.get((String) x.get("creator")).add((BigDecimal) x.get("group_price")));
					else
						sumaOsobe.put((String) x.get("creator"), (BigDecimal) x.get("group_price"));
					
					sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));

					sumaPovracajKartice = sumaPovracajKartice.add((BigDecimal) x.get("group_feedback_compensation"));
					sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				}
				text += "----------------------------------------\n";
				text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);	
				text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajKartice);	
				for (Map napKart : napojnicaKartice) {
					sumaNapojnicaKartice = sumaNapojnicaKartice.add((BigDecimal) napKart.get("napojnica") != null ? (BigDecimal) napKart.get("napojnica") : new BigDecimal(0));
				}
				text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaKartice);
				
			}
		}
		
		// The slot order is fixed: 0 text, 1 suma, 2 sumaPDV, 3 sumaPovracaj, 4 sumaOsobe.
		// makeOneDay reads the slots by these indexes, so reordering them here without changing it
		// breaks the accumulation.
		Object[] x = new Object[5];
		x[0] = text;
		x[1] = suma;
		x[2] = sumaPDV;
		x[3] = sumaPovracaj;
		x[4] = sumaOsobe;
		return x;
	}
	
	/**
	 * Maps a payment type name to a short label using its first three characters, matched
	 * case-sensitively against GOT, KAR, Tra and Ost; any other prefix returns Greska. Example: a
	 * name beginning with Tra returns UK. VIRMAN. A name shorter than three characters makes
	 * substring throw StringIndexOutOfBoundsException, and a null name throws
	 * NullPointerException.
	 */
	private static String nazivPlacanja (String type) {
		switch (type.substring(0,3)) {
		case("GOT"):
			return "UK. GOTOVINA";
		case("KAR"):
			return "UK. KARTICA";
		case("Tra"):
			return "UK. VIRMAN";
		case("Ost"):
			return "UK. OSTALO";
		default:
			return "Greska";
		}
	}
	
	/**
	 * Prints the same four payment-type sections as the daily report, but chooses sales by
	 * calendar date instead of an id range, with no user filter, no tips and no per-creator
	 * totals. Here every section, transfer included, adds to suma. After the sections it appends
	 * the fiscalised e-invoice total and a grand total of suma plus that amount.
	 */
	public static String makePayTypeReport(Date from, Date to) {
		String text = "";
		text += commonHeaderString();
		text += "----------------------------------------\n";
		text += "PREGLED PO NAČUNU PLAĆANJA\n";
		text += "Od " + Utils.dateFormat.format(from) + " do " + Utils.dateFormat.format(to) + "\n";

		BigDecimal sumaGotovina = BigDecimal.ZERO;
		BigDecimal sumaKartice = BigDecimal.ZERO;
		BigDecimal sumaVirmanski = BigDecimal.ZERO;
		BigDecimal sumaOstalo = BigDecimal.ZERO;
		BigDecimal suma = BigDecimal.ZERO;
		BigDecimal sumaPDV = BigDecimal.ZERO;
		
		// povratna naknada
		BigDecimal sumaPovracaj = BigDecimal.ZERO;
		BigDecimal sumaPovracajGotovina = BigDecimal.ZERO;
		BigDecimal sumaPovracajKartice = BigDecimal.ZERO;
		BigDecimal sumaPovracajVirmanski = BigDecimal.ZERO;
		BigDecimal sumaPovracajOstalo = BigDecimal.ZERO;
		
		// Both dates are cut to yyyy-MM-dd and compared with DATE(sales.date), so both ends of the
		// range are whole days included.
		String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
		String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);
		
		// Grouped by payment type and tax group only, with no creator column, so each tax group
		// appears at most once per section.
		String sql = UgoConfig.readBoolGlobal("duty.free") ? "SELECT payment_types.name,tax_groups.name AS tgname, SUM(retail_items.price) AS group_price, SUM(retail_items.feedback_compensation) AS group_feedback_compensation, COALESCE(SUM((retail_items.price - retail_items.feedback_compensation)*retail_items.tax_1/(100+retail_items.tax_1)),0) as pdv FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id WHERE payment_types.type=? AND DATE(`sales`.`date`) >='" + dfrom + "' AND DATE(`sales`.`date`) <='" + dto + "' GROUP BY payment_types.id,articles.tax_group_id ORDER BY articles.tax_group_id, articles.name;" : "SELECT payment_types.name,tax_groups.name AS tgname, SUM(retail_items.feedback_compensation) AS group_feedback_compensation, SUM(retail_items.price) AS group_price FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id WHERE payment_types.type=? AND DATE(`sales`.`date`) >='" + dfrom + "' AND DATE(`sales`.`date`) <='" + dto + "' GROUP BY payment_types.id,articles.tax_group_id ORDER BY articles.tax_group_id, articles.name;;";																			// sumam u ove liste kartice, virmanski, ostalo
		List<Map> got = Base.findAll(sql, 2);
		List<Map> vir = Base.findAll(sql, 4);
		List<Map> kar = Base.findAll(sql, 1);
		List<Map> ost = Base.findAll(sql, 3);
		
		////// sada je opis i zbrajanje 
		// prvo gotovina
		text += "----------------------------------------\n";
		text += "@@H2\n" + "Gotovinski promet (novcanice/kovanice)" + "\n@@N\n";
		if (UgoConfig.readBoolGlobal("duty.free")) {
			text += "Opis                 PDV          Ukupno\n";
			text += "----------------------------------------\n";
			// The same skip rule as the daily sections: a row is dropped only when it has both no
			// tax-group name and a zero total.
			for (Map x : got) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-17.10s %,8.2f %,13.2f\n", 
						x.get("tgname"),
						x.get("pdv"),
						x.get("group_price")
						
				);
				
				// Cash rows add to the overall suma, the cash subtotal, the tax total and both fee
				// totals.
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));
				sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));

				sumaPovracajGotovina = sumaPovracajGotovina.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				
				
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);	
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajGotovina);	
		} else {
			text += "Opis                              Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : got) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-26.10s %13.2f\n", 
						x.get("tgname"),
						x.get("group_price")
						
				);
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));

				sumaPovracajGotovina = sumaPovracajGotovina.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				
				
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajGotovina);	
		}
		
		// virmanski
		text += "----------------------------------------\n";
		text += "@@H2\n" + "Virmanski Transakcijski racun" + "\n@@N\n";
		
		if (UgoConfig.readBoolGlobal("duty.free")) {
			text += "Opis                 PDV          Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : vir) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-17.10s %,8.2f %,13.2f\n", 
						x.get("tgname"),
						x.get("pdv"),
						x.get("group_price")
						
				);
				// Transfer rows add to suma here, unlike in makeDailyReportHlp, so this report's U
				// K U P N O covers all four payment types.
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));
				sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
				
				sumaPovracajVirmanski = sumaPovracajVirmanski.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);	
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajVirmanski);	
		} else {
			text += "Opis                              Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : vir) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-26.10s %13.2f\n", 
						x.get("tgname"),
						x.get("group_price")
						
				);
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));

				sumaPovracajVirmanski = sumaPovracajVirmanski.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);	
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajVirmanski);	
		}
		
		
		
		// ostalo
		text += "----------------------------------------\n";
		text += "@@H2\n" + "Ostalo" + "\n@@N\n";
		
		if (UgoConfig.readBoolGlobal("duty.free")) {
			text += "Opis                 PDV          Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : ost) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-17.10s %,8.2f %,13.2f\n", 
						x.get("tgname"),
						x.get("pdv"),
						x.get("group_price")
						
				);
				
				// Other-payment rows are added to every total the same way.
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));
				sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
				
				sumaPovracajOstalo = sumaPovracajOstalo.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				
				
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);	
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajOstalo);	
		} else {
			text += "Opis                              Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : ost) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-26.10s %13.2f\n", 
						x.get("tgname"),
						x.get("group_price")
						
				);
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));

				sumaPovracajOstalo = sumaPovracajOstalo.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajOstalo);	
		}
		
			
		// za kartice i/ili maestro
		text += "----------------------------------------\n";
		text += "@@H2\n" + "Gotovinski (Karticno)" + "\n@@N\n";
		
		if (UgoConfig.readBoolGlobal("duty.free")) {
			text += "Opis                 PDV          Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : kar) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-17.10s %,8.2f %,13.2f\n", 
						x.get("tgname"),
						x.get("pdv"),
						x.get("group_price")
				);
				
				// Card rows are added the same way and close the set of four sections that make up
				// suma.
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));
				sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
				
				sumaPovracajKartice = sumaPovracajKartice.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
				
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);	
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajKartice);	
		} else {
			text += "Opis                              Ukupno\n";
			text += "----------------------------------------\n";
			for (Map x : kar) {
				if (!Utils.exists((String) x.get("tgname")) && ((BigDecimal) x.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				text += String.format("%-26.10s %13.2f\n", 
						x.get("tgname"),
						x.get("group_price")
						
				);
				suma = suma.add((BigDecimal) x.get("group_price"));
				
				sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));

				sumaPovracajKartice = sumaPovracajKartice.add((BigDecimal) x.get("group_feedback_compensation"));
				sumaPovracaj = sumaPovracaj.add((BigDecimal) x.get("group_feedback_compensation"));
			}
			text += "----------------------------------------\n";
			text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);
			text += String.format("Od toga povratna naknada %3s: %10.2f\n\n", Utils.valuta(), sumaPovracajKartice);	
		}
		
		// ========== E-RAČUNI (F2) ==========
		text += "========================================\n";
		text += "@@H2\n" + "E-RAČUNI (fiskalizirani)" + "\n@@N\n";
		
		// Sums eracun.iznos for rows whose external_status is one of the two accepted values,
		// leaving out rows whose tip_poruke is Kopija, with DATE(sent_at) inside the same
		// whole-day range. COALESCE makes an empty match return 0 instead of null; the check below
		// still guards an empty list or a null value before the cast.
		String sqlEracun = "SELECT COALESCE(SUM(iznos), 0) AS suma_eracun " +
			"FROM eracun " +
			"WHERE (external_status = 'FISCALIZATION:OK' OR external_status = 'FISCALIZATION_PAYMENT_REPORT:OK') " +
			"AND (tip_poruke IS NULL OR tip_poruke != 'Kopija') " +
			"AND DATE(sent_at) >= '" + dfrom + "' " +
			"AND DATE(sent_at) <= '" + dto + "'";
		List<Map> eracunResult = Base.findAll(sqlEracun);
		BigDecimal sumaEracun = BigDecimal.ZERO;
		if (!eracunResult.isEmpty() && eracunResult.get(0).get("suma_eracun") != null) {
			sumaEracun = (BigDecimal) eracunResult.get(0).get("suma_eracun");
		}
		
		text += "----------------------------------------\n";
		text += String.format("UKUPNO F2 %3s: %25.2f\n\n", Utils.valuta(), sumaEracun);
		
		text += "========================================\n";
		// The fee and tax totals are printed as separate lines next to suma; they are not added to
		// it.
		text += String.format("\n\nU K U P N O ................ %11.2f\n", suma);
		text += String.format("\n\nPOVRATNA NAKNADA............ %11.2f\n", sumaPovracaj);
		text += String.format("Ukupno PDV  ................ %11.2f\n", sumaPDV);
		// The general.polog_blagajne setting is printed as its raw configured text, followed by
		// the currency, without number formatting.
		text += "Polog novčanica/kovanica:" + UgoConfig.readGlobal("general.polog_blagajne") + Utils.valuta() + "\n";
		text += "----------------------------------------\n";
		text += "SVEUKUPNO\n";
		// The grand total adds the e-invoice sum to the retail total; neither value changes
		// otherwise.
		text += String.format("UKUPNO + UKUPNO F2 %3s %11.2f\n", Utils.valuta(), suma.add(sumaEracun));

		text += "@@C\n";
		
		return text;
	}
	
	/**
	 * Builds the X or Z turnover report: a header with the general.placeid setting, the payment
	 * sections for one id range or, with dn, one block per day, then e-invoice, tax, fee,
	 * per-creator, tips and per-staff turnover totals. x_z only selects the title: 0 prints (X),
	 * any other value (Z). A given user filters the sale-based sections but not the tips or
	 * e-invoice parts, which are chosen by date only.
	 */
	public static String makeDailyReport(Date from, Date to, int sliderFrom, int sliderTo, boolean dn, int x_z, boolean cashOnly, User user) {
		// dn - ispis po danima za period
		
		BigDecimal suma = BigDecimal.ZERO;
		BigDecimal sumaPDV = BigDecimal.ZERO;
		BigDecimal sumaPovracaj = BigDecimal.ZERO;
		HashMap<String, BigDecimal> sumaOsobe = new HashMap<String, BigDecimal>(); 
		
		// Loads every setting and scans for the one named general.placeid. The loop stops on the
		// match; if no name matches, temp is left on the last setting read and that value is
		// printed.
		List<Setting> list = Setting.findAll();
        ListIterator iterator = list.listIterator();
        Setting temp = new Setting();
        
        String genName;
        genName = "general.placeid";
        while (iterator.hasNext()) {
            temp = (Setting)iterator.next();
            if (temp.getString("name").equals(genName))
                break;
        }
        String placeid = temp.get("value").toString();
        
		
		String text = "";
		text += commonHeaderString();
		
		text += "Poslovnica: " + placeid + "\n";
		text += "----------------------------------------\n";
		text += "@@H2\n";
		
		if (x_z == 0)
			text += "Dnevni promet (X)\n";
		else
			text += "Dnevni promet (Z)\n";
		
		// In dn mode the slider arguments are replaced by the id bounds of the whole date range.
		// Those bounds feed the header line, the per-staff turnover query and porezRekapit, while
		// each day's sections use that day's own bounds.
		if (dn) {
			if (!from.equals(to))
				text += "Period " + "\n" + "od " + Utils.dateFormat.format(from) + " do " + Utils.dateFormat.format(to) + "\n";
			// The period line is written only when the two dates differ, but the bounds are always
			// recomputed in dn mode.
			int[] g = vratiGraniceRacuna(from, to, user);
			sliderFrom = g[0];
			sliderTo = g[1];
		}
		
		text += "Brojevi racuna od " + sliderFrom + " do " + sliderTo + "\n";
		if (user != null)
			text += "Operater: " + user.getString("full_name") + "\n";
		text += "@@NL\n";
		
		// The accumulator uses makeDailyReportHlp's slot layout; slot 0 starts with the header, so
		// makeOneDay appends each section after it.
		Object[] x = new Object[5];
		x[0] = text;
		x[1] = suma;
		x[2] = sumaPDV;
		x[3] = sumaPovracaj;
		x[4] = sumaOsobe;
		
		if (dn) {
			Calendar fr = Calendar.getInstance();
			Calendar tt = Calendar.getInstance();
			fr.setTime(from);
			tt.setTime(to);
			
			// Walks one calendar day at a time from from to to, both included. Each day gets its
			// own id bounds, so a day without sales runs its sections for the range 0..0 and shows
			// only headings and zero totals.
			while (!fr.after(tt)) {
				x[0] = (String) x[0] + "========================================\n";
				x[0] = (String) x[0] + "DATUM: " + Utils.dateFormat.format(fr.getTime()) + "\n";
				// za tekuci dan nadji prodane racune
				int[] g = vratiGraniceRacuna(fr.getTime(), fr.getTime(), user);
				// Both date strings name the same day, so the tips lines inside that day's
				// sections cover only that day.
				makeOneDay(Utils.dateFormat.format(fr.getTime()), Utils.dateFormat.format(fr.getTime()), x, g[0], g[1], cashOnly, user);
				x[0] = (String) x[0] + "========================================\n";
				
				fr.add(Calendar.DATE, 1);
			}
			
		} else
			makeOneDay(Utils.dateFormat.format(from), Utils.dateFormat.format(to), x, sliderFrom, sliderTo, cashOnly, user);
		
		
		
		// Reads the accumulated results back; from here on text continues from the accumulated
		// string, and suma holds only what the sections counted.
		text = (String) x[0];
		suma = (BigDecimal) x[1];
		sumaPDV = (BigDecimal) x[2];
		sumaPovracaj = (BigDecimal) x[3];
		sumaOsobe = (HashMap<String, BigDecimal>) x[4];
		
		// Per-user tips summary: the inner query totals tips by user and payment type code, and
		// the outer one builds one text per user with the overall total followed by the per-code
		// sums, labelled as cards for 1, cash for 2, other for 3 and transfer for 4. Tips are
		// chosen by date only, not by user or sale id.
		String sqlUserPoNacinuPlacanja = 
				"SELECT \n" +
				"    user_full_name,\n" +
				"    CONCAT(\n" +
				"        'uk: ', \n" +
				"        COALESCE(SUM(ukupan_iznos_tips), 0),\n" +
				"        '\\n\\tKartice: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 1 THEN ukupan_iznos_tips END), 0),\n" +
				"        '\\n\\tGotovina: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 2 THEN ukupan_iznos_tips END), 0),\n" +
				"        '\\n\\tOstalo: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 3 THEN ukupan_iznos_tips END), 0),\n" +
				"        '\\n\\tVirman: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 4 THEN ukupan_iznos_tips END), 0)\n" +
				"    ) AS rezultat\n" +
				"FROM (\n" +
				"    SELECT \n" +
				"        u.full_name AS user_full_name, \n" +
				"        p.type, \n" +
				"        SUM(t.iznos) AS ukupan_iznos_tips\n" +
				"    FROM \n" +
				"        users u\n" +
				"    JOIN \n" +
				"        tips t ON u.id = t.user_id\n" +
				"    JOIN \n" +
				"        payment_types p ON t.payment_type_id = p.id\n" +
				"    WHERE \n" +
				"        DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(from)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(to)) + "' \n" +
				"    GROUP BY \n" +
				"        u.id, p.type\n" +
				") AS subquery GROUP BY user_full_name;";
		List<Map> resultsDetaljiUser = Base.findAll(sqlUserPoNacinuPlacanja);
		String napojnicaText = "";
		napojnicaText += "Rekapitulacija napojnice-----------iznos\n";
		for (Map result : resultsDetaljiUser) {
			String fullname = (String) result.get("user_full_name");
			String rezultatByType = (String) result.get("rezultat");
			// A user whose summary text contains uk: 0.00 is left out of the listing.
			if (!sadrziUk0(rezultatByType)) {
				napojnicaText += fullname + " " + rezultatByType + "\n";
			}
		}
		// One row per payment type code with its tip total; the printed label comes from passing
		// full_name through nazivPlacanja.
		String sqlPoNacinuPlacanja = 
		    "SELECT " +
		        "p.full_name AS full_name, " +
		        "p.type, " +
		        "SUM(t.iznos) AS ukupan_iznos_tips " +
		    "FROM " +
		        "payment_types p " +
		    "JOIN " +
		        "tips t ON p.id = t.payment_type_id " +
		    "WHERE " +
		        "DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(from)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(to)) + "' " +
		    "GROUP BY " +
		        "p.type";
		
		BigDecimal ukupnoNapojnica = BigDecimal.ZERO;

		// The total of all tips in the date range is built by adding the per-user sums; a null sum
		// is skipped and leaves the total unchanged.
		String sql = "SELECT u.full_name AS full_name, u.oib, SUM(t.iznos) AS ukupan_iznos_tips FROM users u JOIN tips t ON u.id = t.user_id WHERE DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(from)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(to)) + "' GROUP BY t.user_id";

		List<Map> results = Base.findAll(sql);

		for (Map result : results) {
		    String fullname = (String) result.get("full_name");
		    String oib = (String) result.get("oib");
		    
		    BigDecimal ukupanIznosTips = (BigDecimal) result.get("ukupan_iznos_tips");
		    ukupnoNapojnica = ukupanIznosTips != null ? ukupnoNapojnica.add(ukupanIznosTips) : ukupnoNapojnica;
		}
		// The overall tip total goes on one line, with the amount right-aligned in 15 characters.
		napojnicaText += String.format("UK.IZNOS..NAP............%15.2f\n", ukupnoNapojnica);
		
		List<Map> resultsByPaymentType = Base.findAll(sqlPoNacinuPlacanja);
		for (Map result : resultsByPaymentType) {
			String nazivNacinPlacanja = (String) result.get("full_name");
			BigDecimal ukupanIznosTips = (BigDecimal) result.get("ukupan_iznos_tips");
			// Payment types whose tip sum is null print no line.
			if (ukupanIznosTips != null)
				napojnicaText += String.format("%-25s%15.2f\n", nazivPlacanja(nazivNacinPlacanja), ukupanIznosTips);
		}
		
		// ========== E-RAČUNI (F2) ==========
		String dfromEracun = AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(from));
		// The e-invoice date bounds go through the same pretvoriDatum conversion as the tips
		// queries; the query and null handling otherwise match makePayTypeReport.
		String dtoEracun = AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(to));
		String sqlEracun = "SELECT COALESCE(SUM(iznos), 0) AS suma_eracun " +
			"FROM eracun " +
			"WHERE (external_status = 'FISCALIZATION:OK' OR external_status = 'FISCALIZATION_PAYMENT_REPORT:OK') " +
			"AND (tip_poruke IS NULL OR tip_poruke != 'Kopija') " +
			"AND DATE(sent_at) >= '" + dfromEracun + "' " +
			"AND DATE(sent_at) <= '" + dtoEracun + "'";
		List<Map> eracunResult = Base.findAll(sqlEracun);
		BigDecimal sumaEracun = BigDecimal.ZERO;
		if (!eracunResult.isEmpty() && eracunResult.get(0).get("suma_eracun") != null) {
			sumaEracun = (BigDecimal) eracunResult.get(0).get("suma_eracun");
		}
		
		text += "----------------------------------------\n";
		text += "E-RAČUNI (fiskalizirani)\n";
		text += String.format("UKUPNO F2 %3s: %25.2f\n", Utils.valuta(), sumaEracun);
		text += "========================================\n";
		
		// ========== PROMET PO NAČINU PLAĆANJA I OSOBLJU ==========
		String sqlPrometPoKonobaruINacinu = "SELECT " +
			"pt.full_name AS nacin_placanja, " +
			"pt.type AS pt_type, " +
			"u.full_name AS konobar, " +
			"SUM(ri.price) AS ukupno " +
			"FROM retail_items ri " +
			"JOIN sales s ON ri.sale_id = s.id " +
			"JOIN users u ON s.user_id = u.id " +
			"JOIN payment_types pt ON s.payment_type_id = pt.id " +
			"WHERE s.id >= '" + sliderFrom + "' AND s.id <= '" + sliderTo + "' " +
			(user != null ? "AND s.user_id = " + user.getInteger("id") + " " : "") +
			"GROUP BY pt.type, u.id " +
			"ORDER BY pt.type, u.full_name";
		
		// Per-staff turnover: retail item prices summed by payment type code and sales.user_id
		// over the report's id range, sorted by type and then name. The inner joins drop items
		// whose sale, user or payment type row is missing.
		List<Map> prometPoKonobaruResults = Base.findAll(sqlPrometPoKonobaruINacinu);
		String prometText = "";
		if (!prometPoKonobaruResults.isEmpty()) {
			prometText += "PROMET PO NAČINU PLAĆANJA I OSOBLJU\n";
			prometText += "----------------------------------------\n";
			// Rows arrive sorted by type, so a heading is written only when the mapped label
			// changes. Example: rows (GOT…, staff A), (GOT…, staff B), (KAR…, staff A) print UK.
			// GOTOVINA with two indented lines, then UK. KARTICA with one. Two codes whose names
			// map to the same label in a row share a heading.
			String currentNacin = "";
			for (Map row : prometPoKonobaruResults) {
				String nacinPlacanja = nazivPlacanja((String) row.get("nacin_placanja"));
				String konobar = (String) row.get("konobar");
				BigDecimal ukupnoRow = (BigDecimal) row.get("ukupno");
				
				if (!nacinPlacanja.equals(currentNacin)) {
					currentNacin = nacinPlacanja;
					prometText += nacinPlacanja + "\n";
				}
				if (ukupnoRow != null) {
					prometText += String.format("  %-23s%15.2f\n", konobar, ukupnoRow);
				}
			}
			prometText += "========================================\n";
		}

		// suma holds what the sections counted: cash, other and card rows, or cash only when
		// cashOnly was set.
		text += String.format("\n\nU K U P N O (G+K)  ......... %11.2f\n", suma);
		// The tax lines use sliderFrom..sliderTo and the user filter, so in dn mode they cover the
		// whole period in a single block rather than per day.
		text += porezRekapit(sliderFrom, sliderTo, user);
		text += String.format("\n\nUK POVRATNA NAKNADA ........ %11.2f\n", sumaPovracaj);	
		text += "Polog novčanica/kovanica:" + UgoConfig.readGlobal("general.polog_blagajne") + Utils.valuta() + "\n";
		text += "----------------------------------------\n";
		text += String.format("SVEUKUPNO\n");
		text += String.format("UKUPNO + UKUPNO F2 %3s %11.2f\n", Utils.valuta(), suma.add(sumaEracun));
		text += "\n\n";
		
		// Per-creator totals are printed in HashMap order, which is not sorted; zero totals are
		// left out.
		for (String tmpKey : sumaOsobe.keySet())
			if (sumaOsobe.get(tmpKey).compareTo(BigDecimal.ZERO) != 0)
				text += String.format("%-27s %11.2f\n", tmpKey + ":", sumaOsobe.get(tmpKey));
		
		text += "========================================\n";
		
		text += napojnicaText;
		
		// Dodaj promet po načinu plaćanja i osoblju
		if (!prometText.isEmpty())
			text += "\n" + prometText;
		
		text += "@@C\n";
		return text;
	}

	/**
	 * Per-article sales report for either a date range (dn true) or an id range, optionally
	 * limited to one article group and one user. isShort chooses a name, quantity, price and total
	 * list, or a long form with buy-price and margin columns. When AsciiDocMakerHR.includeERacun
	 * is set, fiscalised e-invoice lines are merged in, always chosen by date and never by user,
	 * whatever dn is.
	 */
	public static String makeArticleReport(Date date1, Date date2, int sliderFrom, int sliderTo, boolean dn, boolean isShort, ArticleGroup articleGroup, User user) {
		String text = "";
		text += commonHeaderString();
		text += "----------------------------------------\n";
		String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(date1);
		String dto = new SimpleDateFormat("yyyy-MM-dd").format(date2);
		
		BigDecimal suma = BigDecimal.ZERO;
		BigDecimal sumaNC = BigDecimal.ZERO;
		BigDecimal sumaMarza = BigDecimal.ZERO;
		
		// Groups retail items by article and unit price (line price divided by amount), so one
		// article sold at two prices yields two rows. AND 1 is always true and leaves the optional
		// filters that follow unchanged.
		String sqlRetail = "SELECT a.name as name, a.id as id, SUM(ri.amount) as amount, (ri.price/ri.amount) as price, SUM(ri.price) as total_price, ri.tax_1 as pdv, ri.price_buy as price_buyri, a.price_buy as price_buy FROM sales s, retail_items ri LEFT JOIN articles a ON ri.article_id=a.id WHERE s.id=ri.sale_id AND 1 " + 
				(dn ? "AND DATE(s.date) >='" + dfrom + "' AND DATE(s.date) <='" + dto + "' " : "AND s.id >='" + sliderFrom + "' AND s.id <='" + sliderTo + "' ") +
				(articleGroup != null ? "AND a.article_group_id=" + articleGroup.getInteger("id") + " " : "") + 
				(user != null ? "AND s.user_id=" + user.getInteger("id") + " " : "")+ 
				"GROUP BY a.id, price";
		
		String sql = sqlRetail;
		
		if (AsciiDocMakerHR.includeERacun) {
			// E-invoice lines turn the net line_extension_amount into a gross figure, net × (100 +
			// vat) / 100, with a missing vat counted as 0. Example: net 10.00 at vat 25 gives
			// 12.50. Unit price is that sum divided by the quantity; NULLIF makes a zero quantity
			// produce a null price instead of a division error. Both buy-price columns come from
			// the article, or 0.
			String sqlEracun = "UNION ALL SELECT a.name as name, a.id as id, SUM(es.quantity) as amount, " +
					"SUM(es.line_extension_amount*(100+COALESCE(es.vat_percentage,0))/100)/NULLIF(SUM(es.quantity),0) as price, " +
					"SUM(es.line_extension_amount*(100+COALESCE(es.vat_percentage,0))/100) as total_price, " +
					"COALESCE(es.vat_percentage, 0) as pdv, " +
					"COALESCE(a.price_buy, 0) as price_buyri, " +
					"COALESCE(a.price_buy, 0) as price_buy " +
					"FROM eracun_stavke es " +
					"INNER JOIN articles a ON es.article_id=a.id " +
					"INNER JOIN eracun e ON es.eracun_id=e.id " +
					"WHERE es.article_id IS NOT NULL " +
					"AND (e.tip_poruke IS NULL OR e.tip_poruke != 'Kopija') " +
					"AND DATE(e.sent_at) >='" + dfrom + "' AND DATE(e.sent_at) <='" + dto + "' " +
					"AND e.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
					(articleGroup != null ? "AND a.article_group_id=" + articleGroup.getInteger("id") + " " : "") +
					"GROUP BY a.id, es.vat_percentage, a.price_buy";
			
			// The outer query regroups the union, so a retail row and an e-invoice row that agree
			// on id, name, price, pdv and both buy prices merge into one line with summed amount
			// and total; rows that differ in any of these stay separate.
			sql = "SELECT name, id, SUM(amount) as amount, price, SUM(total_price) as total_price, pdv, price_buyri, price_buy FROM (" + sqlRetail + " " + sqlEracun + ") combined GROUP BY id, name, price, pdv, price_buyri, price_buy ORDER BY name, id";
		} else {
			// Without e-invoices the retail query only gains its ordering by name and id.
			sql = sql + " ORDER BY a.name, a.id";
		}
		
		List<Map> mapa = Base.findAll(sql);
		text += "@@H2\n";
		if (dn)
			text += "Pregled prodaje po artiklu za period " + "\n" + "od " + Utils.dateFormat.format(date1) + " do " + Utils.dateFormat.format(date2) + "\n";
		else
			text += "Brojevi racuna od " + sliderFrom + " do " + sliderTo + "\n";
		if (articleGroup != null)
			text += "Grupa: " + articleGroup.getString("name") + "\n";
		else
			text += "Grupa: " + " sve" + "\n";
		if (user != null)
			text += "Operater: " + user.getString("full_name") + "\n";
		text += "@@NL\n";
		if (isShort) {

			text += "----------------------------------------\n";
			text += "Naziv            Kolicina  Cijena  Uk   \n@@L\n";
			text += "----------------------------------------\n";

			for (Map x : mapa) {
				// Skips rows that have no name or a zero total (either one is enough), unlike the
				// tax-group sections, which need both.
				if (!(Utils.exists((String) x.get("name"))) || ((BigDecimal) x.get("total_price")).compareTo(BigDecimal.ZERO) == 0)
					continue;
				// splitInTwoLines returns a null second entry for names that fit, so Utils.exists
				// decides whether a second line is printed.
				String[] lines = { null, null };
				if (Utils.exists((String) x.get("name")))
					lines = splitInTwoLines((String) x.get("name"), 16);
				else
					lines[0] = x.get("id").toString();

				// Short layout: the first name line in 15 characters, amount with three decimals,
				// unit price and line total.
				text += String.format("%-15s%9.3f %7.2f %6.2f\n", lines[0], x.get("amount"), x.get("price"), x.get("total_price"));
				if (Utils.exists(lines[1]))
					text += String.format("%s\n", lines[1]);

				// The short form sums only the gross line totals.
				suma = suma.add((BigDecimal) x.get("total_price"));
			}
			text += "========================================\n";
			text += String.format("Ukupno %3s:  %27.2f\n\n", Utils.valuta(), suma);

		} else {
			// A zero buy price has no margin percent to divide out, so that row shows 0.
			try {

				text += "----------------------------------------\n";
				text += "Naziv           Kolicina  P.Cijena Uk   \n";
				text += "Marza%  Mar/kom Mar.Iznos N.Cijena Uk   \n@@L\n";
				text += "----------------------------------------\n";

				if (UgoConfig.readBoolGlobal("duty.free")) {

					for (Map x : mapa) {
						if (!(Utils.exists((String) x.get("name"))) || ((BigDecimal) x.get("total_price")).compareTo(BigDecimal.ZERO) == 0)
							continue;
						String[] lines = { null, null };
						if (Utils.exists((String) x.get("name")))
							lines = splitInTwoLines((String) x.get("name"), 16);
						else
							lines[0] = x.get("id").toString();

						text += String.format("%-15s%9.3f %8.2f %5.2f\n", lines[0], x.get("amount"), x.get("price"), x.get("total_price"));
						if (Utils.exists(lines[1]))
							text += String.format("%s\n", lines[1]);

						// Margin percent removes tax from the gross unit price before comparing it
						// with price_buyri: price / (1 + pdv/100) / price_buyri − 1, times 100.
						// Example: price 12.50, pdv 25, buy 8.00 gives 10.00 / 8.00 = 1.25, so
						// 25%. The divisions use DECIMAL32 (7 significant digits), so the results
						// are rounded rather than exact.
						BigDecimal marzaProc = ((BigDecimal) x.get("price_buyri")).signum() == 0 ? BigDecimal.ZERO : ((BigDecimal) x.get("price")).divide(BigDecimal.ONE.add(((BigDecimal) x.get("pdv")).divide(new BigDecimal(100))), MathContext.DECIMAL32).divide((BigDecimal) x.get("price_buyri"), MathContext.DECIMAL32)
								.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
						// markom is the net unit price minus the buy price (10.00 − 8.00 = 2.00 in
						// the example), mariznos multiplies it by the amount, and sabnc is amount
						// × buy price; the last two feed the margin and NC totals.
						BigDecimal markom = ((BigDecimal) x.get("price")).divide(BigDecimal.ONE.add(((BigDecimal) x.get("pdv")).divide(new BigDecimal(100))), MathContext.DECIMAL32)
								.subtract((BigDecimal) x.get("price_buyri"));
						BigDecimal mariznos = ((BigDecimal) x.get("amount")).multiply(markom);
						BigDecimal sabnc = ((BigDecimal) x.get("amount")).multiply((BigDecimal) x.get("price_buyri"));

						text += String.format("%6.2f%% %7.2f %9.2f %8.2f %5.2f\n", marzaProc, markom, mariznos, x.get("price_buyri"), sabnc);

						suma = suma.add((BigDecimal) x.get("total_price"));
						sumaNC = sumaNC.add(sabnc);
						sumaMarza = sumaMarza.add(mariznos);
					}
				} else {
					for (Map x : mapa) {
						if (!(Utils.exists((String) x.get("name"))) || ((BigDecimal) x.get("total_price")).compareTo(BigDecimal.ZERO) == 0)
							continue;
						String[] lines = { null, null };
						if (Utils.exists((String) x.get("name")))
							lines = splitInTwoLines((String) x.get("name"), 16);
						else
							lines[0] = x.get("id").toString();

						// Only this branch trims the first name line before printing it.
						text += String.format("%-15s%9.3f %8.2f %5.2f\n", lines[0].trim(), x.get("amount"), x.get("price"), x.get("total_price"));
						if (Utils.exists(lines[1]))
							text += String.format("%s\n", lines[1]);

						// Without duty.free the gross unit price is compared with the buy price
						// directly: 12.50 against 10.00 gives 25% and 2.50 per unit.
						BigDecimal marzaProc = ((BigDecimal) x.get("price_buyri")).signum() == 0 ? BigDecimal.ZERO : ((BigDecimal) x.get("price")).divide(((BigDecimal) x.get("price_buyri")), MathContext.DECIMAL32).subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
						BigDecimal markom = ((BigDecimal) x.get("price")).subtract(((BigDecimal) x.get("price_buyri")));
						BigDecimal mariznos = ((BigDecimal) x.get("amount")).multiply(markom);
						BigDecimal sabMars = ((BigDecimal) x.get("amount")).multiply((BigDecimal) x.get("price_buyri"));
						text += String.format("%7.2f %7.2f %9.2f %8.2f %5.2f\n", marzaProc, markom, mariznos, x.get("price_buyri"), sabMars);
						suma = suma.add((BigDecimal) x.get("total_price"));
						sumaNC = sumaNC.add(sabMars);
						sumaMarza = sumaMarza.add(mariznos);
					}
				}

				// The three totals sum buy value (NC), margin and gross sales (PC) over every
				// printed row.
				text += "========================================\n";
				text += String.format("Ukupno %3s NC:  %24.2f\n", Utils.valuta(), sumaNC);
				text += String.format("Ukupna Marza %3s:  %21.2f\n\n", Utils.valuta(), sumaMarza);
				text += String.format("Ukupno %3s PC:  %24.2f\n\n", Utils.valuta(), suma);

			} catch (ArithmeticException e) {
				// If any division throws ArithmeticException, the listing stops at that row, the
				// total lines are skipped, and the text built so far is still returned with the
				// cut marker.
				e.printStackTrace();
			}

		}

		text += "@@C\n";
		return text;
	}

	/**
	 * Wraps input into at most two lines of about fixedLength characters at spaces. Example with
	 * fixedLength 16: "SOK OD JABUKE 1.5L BOCA" (23 characters) gives "SOK OD JABUKE" and "1.5L
	 * BOCA". Input no longer than fixedLength comes back whole as [input, null]; longer input
	 * gives two strings, either of which may be empty.
	 */
	public static String[] splitInTwoLines(String input, final int fixedLength) {
		final int inputLength = input.length();
		String[] ret = new String[2];
		ret[0] = "";
		ret[1] = "";
		if (inputLength > fixedLength) {
			// Words are split on single spaces, so two spaces in a row produce an empty word,
			// which is joined like any other word.
			String[] words = input.split(" ");
			int i = 0;
			outerloop: for (int j = 0; j < 2; j++) {
				String temp;
				// Each line is filled while it is shorter than fixedLength. The length test joins
				// the next word without its separating space, so a finished line can reach exactly
				// fixedLength characters.
				while (ret[j].length() < fixedLength) {
					temp = ret[j].concat(words[i]);
					// A word that would bring the line to fixedLength or more closes the line; if
					// the very first word is that long, both lines stay empty, because the second
					// line meets the same word.
					if (temp.length() >= fixedLength)
						break;
					if (ret[j].length() == 0)
						ret[j] = ret[j].concat(words[i++]);
					else {
						ret[j] = ret[j].concat(" ");
						ret[j] = ret[j].concat(words[i++]);
					}

					// Stops once every word is placed; any words still left after the second line
					// fills are dropped.
					if (words.length == i)
						break outerloop;
				}
			}
		} else {
			ret[0] = input;
			ret[1] = null;
		}
		return ret;
	}
	
	/**
	 * Lists every article, or, for a non-zero tax_id, only those whose tax_group_id equals it,
	 * with barcode, price, amount, unit and display text, then totals price × amount. With tax_id
	 * 0, chechedTax orders by tax group and checkedABC by display text, both together by tax group
	 * then display; with a tax_id only checkedABC applies. The flags change ordering, never which
	 * articles appear.
	 */
	public static String makeArticlePriceList(int tax_id, boolean chechedTax, boolean checkedABC) {
		String text = "";
		text += commonHeaderString();
		String timeStamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
		text += "----------------------------------------\n";
		text += "Lista artikala sa cijenama i stanjem: " + "\n\n";
		text += String.format("DATUM I VRIJEME: %s \n\n", timeStamp);
		text += "Naziv                       Cijena [" + Utils.valuta() + "]\n";
		text += "----------------------------------------\n";
		List<Article> artikliZaPrikaz;
		if (tax_id == 0) {
			if (chechedTax && checkedABC)
				artikliZaPrikaz = Article.findBySQL("select * from articles order by tax_group_id, display ");
			else if (chechedTax && !checkedABC)
				artikliZaPrikaz = Article.findBySQL("select * from articles order by tax_group_id ");
			else if (!chechedTax && checkedABC)
				artikliZaPrikaz = Article.findBySQL("select * from articles order by display ");
			else
				artikliZaPrikaz = Article.findAll();
		} else {
			if (checkedABC)
				artikliZaPrikaz = Article.findBySQL("select * from articles where tax_group_id=" + tax_id + " order by display");
			else
				artikliZaPrikaz = Article.find("tax_group_id=" + tax_id);
		}
		BigDecimal sumPriceSell = BigDecimal.ZERO;
		for (Article a : artikliZaPrikaz) {
			// refresh re-reads each article's row before its values are printed.
			a.refresh();
			BigDecimal povn = BigDecimal.ZERO;
			povn = a.getBigDecimal("feedback_compensation");
			// A positive feedback_compensation is added to price_sell both on the price line and
			// in the stock total. Example: price_sell 1.00, compensation 0.10 and amount 24 add
			// 26.40.
			if (povn.compareTo(BigDecimal.ZERO) == 1) {
				text += String.format("%s - %.2f %s\n", a.getString("barcode"), a.getBigDecimal("price_sell").add(povn), Utils.valuta());
				text += String.format("%.2f %s - %s\n", a.getBigDecimal("amount"), a.getString("unit"), a.getString("display"));

				// An article with a null amount is still printed but stays out of the total.
				if (a.getBigDecimal("amount") != null)
					sumPriceSell = sumPriceSell.add(a.getBigDecimal("price_sell").add(povn).multiply(a.getBigDecimal("amount")));

			} else {
				text += String.format("%s - %.2f %s\n", a.getString("barcode"), a.getBigDecimal("price_sell"), Utils.valuta());
				text += String.format("%.2f %s - %s\n", a.getBigDecimal("amount"), a.getString("unit"), a.getString("display"));

				if (a.getBigDecimal("amount") != null)
					sumPriceSell = sumPriceSell.add(a.getBigDecimal("price_sell").multiply(a.getBigDecimal("amount")));
			}
		}
		text += "========================================\n";
		text += String.format("Ukupno stanje po PC:      %10.2f %3s \n", sumPriceSell, Utils.valuta());
		
		text += "@@C\n";
		return text;
	}

	/**
	 * Appends one tax-rate table for sales ids in [sliderFrom, sliderTo] to x[0] and adds its
	 * totals to x[1] (gross) and x[2] (tax). makeRekapit passes the same array on every call, so
	 * in its per-day loop the totals keep growing across days.
	 */
	private static void rekapitHlp(Object[] x, int sliderFrom, int sliderTo, Date dateFrom, Date dateTo) {
		// With duty.free, rows are grouped by item rate: bs_price is the base 100 × (price − fee)
		// / (100 + rate), pdv the tax part, group_price the gross without the fee and group_price1
		// the gross with it. Example: price 125.00, fee 0, rate 25 give base 100.00, tax 25.00 and
		// both totals 125.00. Without duty.free, bs_price and group_price are both the plain sum
		// of prices.
		String sql = UgoConfig.readBoolGlobal("duty.free") ? "SELECT SUM(100*(retail_items.price-retail_items.feedback_compensation)/(100+retail_items.tax_1)) as bs_price, tax_groups.name AS tgname, SUM(retail_items.price-retail_items.feedback_compensation) AS group_price, SUM(retail_items.price) AS group_price1, SUM((retail_items.price-retail_items.feedback_compensation)*retail_items.tax_1/(100+retail_items.tax_1)) as pdv FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id WHERE  sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' GROUP BY retail_items.tax_1 ORDER BY articles.tax_group_id, articles.name;" : "SELECT SUM(retail_items.price) as bs_price, tax_groups.name AS tgname, SUM(retail_items.price) AS group_price FROM retail_items LEFT JOIN sales ON retail_items.sale_id=sales.id LEFT JOIN articles ON retail_items.article_id=articles.id LEFT JOIN tax_groups ON articles.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id WHERE   sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' GROUP BY retail_items.tax_1 ORDER BY articles.tax_group_id, articles.name;;";
		List<Map> mapa = Base.findAll(sql);
		
		
		/// napojnice
		String sqlNapojnica = 
			"SELECT " +
			    "u.full_name AS full_name, " +
			    "u.oib, " +
			    "SUM(t.iznos) AS ukupan_iznos_tips " +
			"FROM " +
			    "users u " +
			"JOIN " +
			    "tips t ON u.id = t.user_id " +
			"WHERE " +
			    "DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(dateFrom)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(dateTo)) + "' " +
			"GROUP BY " +
			    "t.user_id";
		
		String sqlPoNacinuPlacanja = 
		    "SELECT " +
		        "p.full_name AS full_name, " +
		        "p.type, " +
		        "SUM(t.iznos) AS ukupan_iznos_tips " +
		    "FROM " +
		        "payment_types p " +
		    "JOIN " +
		        "tips t ON p.id = t.payment_type_id " +
		    "WHERE " +
		        "DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(dateFrom)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(dateTo)) + "' " +
		    "GROUP BY " +
		        "p.type";
		
		String sqlUserPoNacinuPlacanja = 
			"SELECT \n" +
			"    user_full_name,\n" +
			"    CONCAT(\n" +
			"        'uk: ', \n" +
			"        COALESCE(SUM(ukupan_iznos_tips), 0),\n" +
			"        '\\n\\tKartice: ', \n" +
			"        COALESCE(SUM(CASE WHEN type = 1 THEN ukupan_iznos_tips END), 0),\n" +
			"        '\\n\\tGotovina: ', \n" +
			"        COALESCE(SUM(CASE WHEN type = 2 THEN ukupan_iznos_tips END), 0),\n" +
			"        '\\n\\tOstalo: ', \n" +
			"        COALESCE(SUM(CASE WHEN type = 3 THEN ukupan_iznos_tips END), 0),\n" +
			"        '\\n\\tVirman: ', \n" +
			"        COALESCE(SUM(CASE WHEN type = 4 THEN ukupan_iznos_tips END), 0)\n" +
			"    ) AS rezultat\n" +
			"FROM (\n" +
			"    SELECT \n" +
			"        u.full_name AS user_full_name, \n" +
			"        p.type, \n" +
			"        SUM(t.iznos) AS ukupan_iznos_tips\n" +
			"    FROM \n" +
			"        users u\n" +
			"    JOIN \n" +
			"        tips t ON u.id = t.user_id\n" +
			"    JOIN \n" +
			"        payment_types p ON t.payment_type_id = p.id\n" +
			"    WHERE \n" +
			"        DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(dateFrom)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(dateTo)) + "' \n" +
			"    GROUP BY \n" +
			"        u.id, p.type\n" +
			") AS subquery GROUP BY user_full_name;";
		

		BigDecimal suma = BigDecimal.ZERO;
		BigDecimal sumaBezPn = BigDecimal.ZERO;
		BigDecimal sumaPDV = BigDecimal.ZERO;

		
		// For an empty range nothing is appended, but the zero totals are still added below.
		if (!mapa.isEmpty())
			if (UgoConfig.readBoolGlobal("duty.free")) {
				x[0] = (String) x[0] + "Naziv             Osnovica  PDV   Ukupno\n";
				x[0] = (String) x[0] + "----------------------------------------\n";
				for (Map m : mapa) {
					// A rate row is skipped only when its group has no name and a zero total.
					if (!Utils.exists((String) m.get("tgname")) && ((BigDecimal) m.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					x[0] = (String) x[0] + String.format("%-15s %8.2f %6.2f %8.2f\n",
							m.get("tgname"),
							m.get("bs_price"),
							m.get("pdv"),
							m.get("group_price")

					);
					// suma takes group_price1, which includes feedback_compensation, while the
					// printed Ukupno line uses sumaBezPn, which leaves it out; x[1] therefore
					// carries the higher figure.
					suma = suma.add((BigDecimal) m.get("group_price1"));
					sumaBezPn = sumaBezPn.add((BigDecimal) m.get("group_price"));
					// A null pdv is skipped so the tax total stays a number.
					if (m.get("pdv") != null)
						sumaPDV = sumaPDV.add((BigDecimal) m.get("pdv"));

				}
				x[0] = (String) x[0] + "----------------------------------------\n";
				// The total line puts sumaPDV under the PDV column and sumaBezPn under Ukupno; no
				// base total is printed.
				x[0] = (String) x[0] + String.format("Ukupno %3s: %19.2f %8.2f\n", Utils.valuta(), sumaPDV, sumaBezPn);
			} else {
				x[0] = (String) x[0] + "Naziv                             Ukupno\n";
				x[0] = (String) x[0] + "----------------------------------------\n";
				for (Map m : mapa) {
					if (!Utils.exists((String) m.get("tgname")) && ((BigDecimal) m.get("group_price")).compareTo(BigDecimal.ZERO) == 0)
						continue;
					x[0] = (String) x[0] + String.format("%-20s %19.2f\n",
							m.get("tgname"),
							m.get("group_price")
					);
					// Without duty.free the gross sum is both printed and handed back in x[1], and
					// no tax is added to x[2].
					suma = suma.add((BigDecimal) m.get("group_price"));

				}
				x[0] = (String) x[0] + "----------------------------------------\n";
				x[0] = (String) x[0] + String.format("Ukupno %3s:         %20.2f\n", Utils.valuta(), suma);
			}

		x[1] = ((BigDecimal) x[1]).add(suma);
		x[2] = ((BigDecimal) x[2]).add(sumaPDV);
	}

	/**
	 * Tax recapitulation for a date range: id bounds come from vratiGraniceRacuna without a user,
	 * then either one table per day (sum false) or one table for the whole range (sum true),
	 * followed by e-invoice, tax and grand totals, tips and per-staff turnover. The date range
	 * decides the tips and e-invoice parts; the id bounds decide everything else.
	 */
	public static String makeRekapit(Date date1, Date date2, boolean sum) {
		String text = "";
		text += commonHeaderString();
		text += "----------------------------------------\n";
		BigDecimal suma = BigDecimal.ZERO;
		BigDecimal sumaPDV = BigDecimal.ZERO;
		int[] gg = vratiGraniceRacuna(date1, date2, null);
		int sliderFrom = gg[0];
		int sliderTo = gg[1];
		
		text += "Rekapitulacija prometa" + "\n" + Utils.dateFormat.format(date1) + " - " + Utils.dateFormat.format(date2) + "\n";
		text += "Brojevi računa od " + sliderFrom + " do " + sliderTo + "\n";
		
		// Three-slot accumulator for rekapitHlp: text, gross total and tax total.
		Object[] x = new Object[3];
		x[0] = text;
		x[1] = suma;
		x[2] = sumaPDV;

		Calendar start = Calendar.getInstance();
		start.setTime(date1);
		Calendar end = Calendar.getInstance();
		end.setTime(date2);

		if (!sum)
			while (!start.after(end)) {
				x[0] = (String) x[0] + "========================================\n";
				x[0] = (String) x[0] + "DATUM: " + Utils.dateFormat.format(start.getTime()) + "\n";
				x[0] = (String) x[0] + "----------------------------------------\n";
				// Each day uses its own id bounds, so a day with no sales runs for the range 0..0
				// and adds only its table heading.
				int[] g = vratiGraniceRacuna(start.getTime(), start.getTime(), null);
				rekapitHlp(x, g[0], g[1], date1, date2);
				start.add(Calendar.DATE, 1);
			}
		else {
			x[0] = (String) x[0] + "========================================\n";
			// In sum mode one table covers the whole id range found for the period.
			rekapitHlp(x, sliderFrom, sliderTo, date1, date2);
		}
		text = (String) x[0];
		suma = (BigDecimal) x[1];
		sumaPDV = (BigDecimal) x[2];
		// Per-staff turnover over the whole id range without a user filter, grouped and printed as
		// in makeDailyReport.
		String sqlPrometPoKonobaruINacinu = "SELECT " +
				"pt.full_name AS nacin_placanja, " +
				"pt.type AS pt_type, " +
				"u.full_name AS konobar, " +
				"SUM(ri.price) AS ukupno " +
				"FROM retail_items ri " +
				"JOIN sales s ON ri.sale_id = s.id " +
				"JOIN users u ON s.user_id = u.id " +
				"JOIN payment_types pt ON s.payment_type_id = pt.id " +
				"WHERE s.id >= '" + sliderFrom + "' AND s.id <= '" + sliderTo + "' " +
				"GROUP BY pt.type, u.id " +
				"ORDER BY pt.type, u.full_name";
		
		List<Map> prometPoKonobaruResults = Base.findAll(sqlPrometPoKonobaruINacinu);
		String prometText = "";
		if (!prometPoKonobaruResults.isEmpty()) {
			prometText += "PROMET PO NAČINU PLAĆANJA I OSOBLJU\n";
			prometText += "----------------------------------------\n";
			String currentNacin = "";
			for (Map row : prometPoKonobaruResults) {
				String nacinPlacanja = nazivPlacanja((String) row.get("nacin_placanja"));
				String konobar = (String) row.get("konobar");
				BigDecimal ukupnoRow = (BigDecimal) row.get("ukupno");
				
				if (!nacinPlacanja.equals(currentNacin)) {
					currentNacin = nacinPlacanja;
					prometText += nacinPlacanja + "\n";
				}
				if (ukupnoRow != null) {
					prometText += String.format("  %-23s%15.2f\n", konobar, ukupnoRow);
				}
			}
			prometText += "========================================\n";
		}
		
		String sqlNapojnica = 
				"SELECT " +
				    "u.full_name AS full_name, " +
				    "u.oib, " +
				    "SUM(t.iznos) AS ukupan_iznos_tips " +
				"FROM " +
				    "users u " +
				"JOIN " +
				    "tips t ON u.id = t.user_id " +
				"WHERE " +
				    "DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date1)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date2)) + "' " +
				"GROUP BY " +
				    "t.user_id";
			
			String sqlPoNacinuPlacanja = 
			    "SELECT " +
			        "p.full_name AS full_name, " +
			        "p.type, " +
			        "SUM(t.iznos) AS ukupan_iznos_tips " +
			    "FROM " +
			        "payment_types p " +
			    "JOIN " +
			        "tips t ON p.id = t.payment_type_id " +
			    "WHERE " +
			        "DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date1)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date2)) + "' " +
			    "GROUP BY " +
			        "p.type";
			
			String sqlUserPoNacinuPlacanja = 
				"SELECT \n" +
				"    user_full_name,\n" +
				"    CONCAT(\n" +
				"        'uk: ', \n" +
				"        COALESCE(SUM(ukupan_iznos_tips), 0),\n" +
				"        '\\n\\tKartice: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 1 THEN ukupan_iznos_tips END), 0),\n" +
				"        '\\n\\tGotovina: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 2 THEN ukupan_iznos_tips END), 0),\n" +
				"        '\\n\\tOstalo: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 3 THEN ukupan_iznos_tips END), 0),\n" +
				"        '\\n\\tVirman: ', \n" +
				"        COALESCE(SUM(CASE WHEN type = 4 THEN ukupan_iznos_tips END), 0)\n" +
				"    ) AS rezultat\n" +
				"FROM (\n" +
				"    SELECT \n" +
				"        u.full_name AS user_full_name, \n" +
				"        p.type, \n" +
				"        SUM(t.iznos) AS ukupan_iznos_tips\n" +
				"    FROM \n" +
				"        users u\n" +
				"    JOIN \n" +
				"        tips t ON u.id = t.user_id\n" +
				"    JOIN \n" +
				"        payment_types p ON t.payment_type_id = p.id\n" +
				"    WHERE \n" +
				"        DATE(t.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date1)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date2)) + "' \n" +
				"    GROUP BY \n" +
				"        u.id, p.type\n" +
				") AS subquery GROUP BY user_full_name;";
			// The per-user tips summary is built as in makeDailyReport, dropping users whose text
			// contains uk: 0.00.
			List<Map> resultsDetaljiUser = Base.findAll(sqlUserPoNacinuPlacanja);
			String napojnicaText = "";
			napojnicaText += "Rekapitulacija napojnice-----------iznos\n";
			for (Map result : resultsDetaljiUser) {
				String fullname = (String) result.get("user_full_name");
				String rezultatByType = (String) result.get("rezultat");
				if (!sadrziUk0(rezultatByType)) {
					napojnicaText += fullname + " " + rezultatByType + "\n";
				}
			}

		// SUM without GROUP BY returns one row; when there are no tips its value is null and the
		// total stays at zero.
		String queryUkupnoNapojnica = "SELECT SUM(iznos) AS ukupno FROM Tips WHERE iznos IS NOT NULL AND DATE(tips.date) BETWEEN '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date1)) + "' AND '" + AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date2))  + "'";
		List<Map> ukupanIznosTips = Base.findAll(queryUkupnoNapojnica);
		BigDecimal ukupanIznosNap = BigDecimal.ZERO;
		
		for (Map ukp : ukupanIznosTips) {
			if (ukp.get("ukupno") != null)
				ukupanIznosNap = (BigDecimal) ukp.get("ukupno");
		}
		// The tip total is appended through BigDecimal.toString instead of a format, so its scale
		// is whatever the database returned and it is not column-aligned.
		napojnicaText += "UK. NAPOJNICA:                  " + ukupanIznosNap + "\n";

		List<Map> resultsByPaymentType = Base.findAll(sqlPoNacinuPlacanja);
		for (Map result : resultsByPaymentType) {
			String nazivNacinPlacanja = (String) result.get("full_name");
			BigDecimal ukIznosTips = (BigDecimal) result.get("ukupan_iznos_tips");
			if (ukIznosTips != null)
				napojnicaText += String.format("%-25s%15.2f\n", nazivPlacanja(nazivNacinPlacanja), ukIznosTips) ;
		}
		
		// ========== E-RAČUNI (F2) ==========
		String dfromEracun = AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date1));
		String dtoEracun = AsciiDocMakerHR.pretvoriDatum(Utils.dateFormat.format(date2));
		String sqlEracun = "SELECT COALESCE(SUM(iznos), 0) AS suma_eracun " +
			"FROM eracun " +
			"WHERE (external_status = 'FISCALIZATION:OK' OR external_status = 'FISCALIZATION_PAYMENT_REPORT:OK') " +
			"AND (tip_poruke IS NULL OR tip_poruke != 'Kopija') " +
			"AND DATE(sent_at) >= '" + dfromEracun + "' " +
			"AND DATE(sent_at) <= '" + dtoEracun + "'";
		// The e-invoice total uses the same status, Kopija and whole-day date rules as in
		// makeDailyReport.
		List<Map> eracunResult = Base.findAll(sqlEracun);
		BigDecimal sumaEracun = BigDecimal.ZERO;
		if (!eracunResult.isEmpty() && eracunResult.get(0).get("suma_eracun") != null) {
			sumaEracun = (BigDecimal) eracunResult.get(0).get("suma_eracun");
		}
		
		text += "----------------------------------------\n";
		text += "E-RAČUNI (fiskalizirani)\n";
		text += String.format("UKUPNO F2 %3s: %25.2f\n", Utils.valuta(), sumaEracun);
		text += "----------------------------------------\n";
		
		// suma is the gross total accumulated by rekapitHlp; porezRekapit then adds the per-rate
		// tax lines for the whole id range in one block, whatever sum was.
		text += String.format("U K U P N O ................     %7.2f\n", suma);
		text += porezRekapit(sliderFrom, sliderTo);
		text += "----------------------------------------\n";
		text += "SVEUKUPNO\n";
		// The grand total adds the e-invoice sum to the retail gross total.
		text += String.format("UKUPNO + UKUPNO F2 %3s %11.2f\n", Utils.valuta(), suma.add(sumaEracun));

		text += "========================================\n";
		text += napojnicaText;
		
		// Dodaj promet po načinu plaćanja i osoblju
		if (!prometText.isEmpty())
			text += "\n" + prometText;
		
		text += "@@C\n";
		return text;	
	}

	/**
	 * Prints a copy of every receipt whose sale date falls on the given day, each followed by a
	 * star rule, with a single cut marker at the end. The upper bound is the date plus 86,400,000
	 * ms cut to a day and compared with <, so only sales on the day itself match. getCheckString
	 * is called with dontCut true, so the receipts are joined without cuts between them.
	 */
	public static String printDayChecks(Date date) throws ParseException {
		String text = new String();
		
		String forDate = new SimpleDateFormat("yyyy-MM-dd").format(date).toString();
		String forDateTO = new SimpleDateFormat("yyyy-MM-dd").format(new java.sql.Date(date.getTime() + (1000*60*60*24))).toString();

		List<Sale> sales = Sale.findBySQL("SELECT * FROM sales where DATE(`sales`.`date`) >='" + forDate + "' AND DATE(`sales`.`date`) <'" + forDateTO + "' ");
		for (Sale s: sales) {
			text += AsciiDocMakerRetail.getCheckString(s.getInteger("id"), true, true);
			text += "\n****************************************\n";
		}

		text += "\n" + "@@C\n";
		return text;
		
	}
	
	/**
	 * Builds one receipt for sale sellId: header, date, number (as a copy when kopija is set),
	 * optional customer block, item lines, totals, tax table, feedback compensation, payment, tip,
	 * operator, ZKI and JIR codes, an optional QR line and the footer. dontCut leaves out the
	 * closing cut marker so callers can join several receipts.
	 */
	public static String getCheckString(long sellId, boolean kopija, boolean dontCut) {
		
		int cols = UgoConfig.readInt("printer.columns");
		// The configured column count is overwritten with 40, so every rule and header below is 40
		// characters wide.
		cols = 40;
    
		// prave linije od minusa i dupli linije od =
		String singleLine = StringUtils.repeat("-", cols) + "\n";
		String doubleLine = StringUtils.repeat("=", cols) + "\n";
		
		// Header widths follow cols: at 40 columns the product header pads Artikl to 20 characters
		// before the 20-character column titles.
		String headerProducts = String.format("%-" + (cols - 20) + "sKol.  Cijena  Iznos \n", "Artikl");
		String headerPDV      = String.format("%-" + (cols - 24) + "sOsnovica     PDV     PNP\n", "Porez");
		String headerPDVfree  = String.format("%-" + (cols - 20) + "sOsnovica         PNP\n", "Porez");
		
        Sale sale = Sale.findById(sellId);
		List<RetailItem> orders = RetailItem.where("sale_id=" + sellId).include(Article.class);
		BigDecimal sumaOsnovica = BigDecimal.ZERO;
		BigDecimal sumaIznos = BigDecimal.ZERO;
		
		// getInteger gives null for a sale without a customer, and the customer block below is
		// then skipped.
		Integer customerId = (Integer)sale.getInteger("customer_id");
	    Customer customer = null;
	    if (customerId != null) {
	        customer = Customer.findById((Integer)customerId);
	    }

	    String text = commonHeaderString();
	    text += singleLine;

		HashMap<String, BigDecimal> porez = new HashMap<String, BigDecimal>();
		
		text += "Datum i vrijeme: " + new SimpleDateFormat("dd.MM.yyyy").format(sale.getDate("date")) + " " + new SimpleDateFormat("HH:mm:ss").format(sale.getDate("date")) + "\n";
		
		String number = (String)sale.getString("number");
		// With no stored number the sale id is used, and the format's trailing newline leaves a
		// blank line after that header line.
		if (number == null)
			number = String.format("%d\n", sellId);
		
		if (kopija)	
			text += "Kopija računa br:" + number + "\n";
		else
			text += "Račun br: " + number + "\n";
		
		if (customer != null) {
			text += "Mjesto i datum isporuke: " + UgoConfig.readGlobal("general.resort") + "\n" + new SimpleDateFormat("dd.MM.yyyy.").format(sale.getDate("date")) + "\n\n";
			
			// The R2 note needs general.R to equal 2 and duty.free to be on, and it appears only
			// on receipts that have a customer.
			if (UgoConfig.readGlobal("general.R").compareTo("2") == 0 && UgoConfig.readBoolGlobal("duty.free")) {
				text += singleLine;
				text += "R2 - Obracun prema naplacenoj naknadi.\n";
				text += singleLine;
			}	
	
			
			text += "KUPAC:\n";
			text += Utils.notNull(customer.getString("name")) + "\n";
			text += "OIB:" + Utils.notNull(customer.getString("oib")) + "\n";
			text += Utils.notNull(customer.getString("address")) + ", " + Utils.notNull(customer.getString("phone")) + "\n";
			text += Utils.notNull(customer.getString("zip")) + " " + Utils.notNull(customer.getString("city")) + "\n";
		}
		
		// A deliverer line is printed only for a positive deliverer_id.
		if (sale.getLong("deliverer_id") != null && sale.getLong("deliverer_id") > 0)
			text += "Dostava: " + Deliverer.findById(sale.getLong("deliverer_id")).getString("name") + "\n";
		
		if (Utils.exists(sale.getString("note")))
			text += sale.getString("note") + "\n\n";
		
		if (Utils.exists(sale.getString("paragon")))
			text += "Veza PARAGON BROJ: " + sale.getString("paragon") + "\n\n";
		
		// For a sale that refers to a storno sale, that sale's number is looked up and printed.
		if (sale.getInteger("sale_id_storno") != null) {
			String numS = Sale.findById(sale.getInteger("sale_id_storno")).getString("number");
			text += "Veza storno račun br: " + numS + "\n\n";
		}
		
        text += headerProducts;
        text += doubleLine;
        
        BigDecimal sto = new BigDecimal(100);
        
        // povn adds up quantities per distinct base_feedback_compensation value, and items with
        // zero compensation are not counted. Example: lines of 6 and 4 units at 0.10 give {0.10:
        // 10}. BigDecimal keys also compare scale, so 0.10 and 0.1 would be separate entries.
        HashMap<BigDecimal, BigDecimal> povn = new HashMap<BigDecimal, BigDecimal>();
        
        // The exchange rate is parsed from general.euro_exchange_rate on every receipt; a
        // non-numeric setting makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal euroExchangeRate = new BigDecimal(UgoConfig.readGlobal("general.euro_exchange_rate"));
		for (RetailItem oi : orders) {
			Article ar = Article.findById(oi.getInteger("article_id"));
			if (BigDecimal.ZERO.compareTo(oi.getBigDecimal("base_feedback_compensation")) != 0)
	            if (povn.get(oi.getBigDecimal("base_feedback_compensation")) != null) {
	                BigDecimal numpovn = povn.get(oi.getBigDecimal("base_feedback_compensation")).add(oi.getBigDecimal("amount"));
	                povn.put(oi.getBigDecimal("base_feedback_compensation"), numpovn);
	            } else
	                povn.put(oi.getBigDecimal("base_feedback_compensation"), oi.getBigDecimal("amount"));
			
			String kolicinaFormat = "%6.2f";
			// With general.kolicina_3_decimale the quantity is shown with three decimals instead
			// of two.
			if (UgoConfig.readBoolGlobal("general.kolicina_3_decimale"))
				kolicinaFormat = "%5.3f";

			BigDecimal basePrice = oi.getBigDecimal("base_price");
			// When discounts are not shown separately, the printed unit price is already reduced:
			// base_price × (100 − discount_percent) / 100. Example: 10.00 at 20% prints 8.00. The
			// compensation is added on top when the line is printed.
			if (!UgoConfig.readBoolGlobal("general.mp_show_discount"))
				basePrice = basePrice.multiply(
						(new BigDecimal(100).subtract(oi.getBigDecimal("discount_percent"))).divide(new BigDecimal(100))
				);

			// Two-line mode prints the first 40 characters of display padded to 39, then
			// characters 40 to 53 in a 15-wide column before amount, unit price plus compensation,
			// and line price.
			if (UgoConfig.readBoolGlobal("general.naziv_na_racun_2_reda")) {
				String display = (String)ar.getString("display");
				text += String.format("%-39s\n", display.substring(0, Math.min(40, display.length())));
				text += String.format("%-15s   " + kolicinaFormat + "%8.2f%8.2f\n",
						(display.length() > 39 ?
								display.substring(40, Math.min(54, display.length())) :
								"")
				, oi.getBigDecimal("amount"), (basePrice.add(
                        (oi.getBigDecimal("base_feedback_compensation")))), oi.getBigDecimal("price"));
			} else {
				// One-line mode pads or cuts display to exactly 17 characters; the unit price
				// again includes base_feedback_compensation.
				text += String.format("%-17.17s " + kolicinaFormat + "%8.2f%8.2f\n", ar.getString("display"), oi.getBigDecimal("amount"),
						(basePrice.add((oi.getBigDecimal("base_feedback_compensation")))), oi.getBigDecimal("price"));

			}
			//ako se uz kolicinu stavlja i 2 kolicine (npr. 5.40 x 2.00 L)
			if (UgoConfig.readBoolGlobal("dialog_kolicina_dva_reda")) {

					// Shows the amount as units × divider: amount / amount_divider at scale 4
					// half-up, then the divider. Example: amount 10.80 with divider 2.00 prints
					// 5.40x2.00.
					String tmpAxB = String.format("%6.2fx%-6.2f",
							oi.getBigDecimal("amount").divide(oi.getBigDecimal("amount_divider"),4, RoundingMode.HALF_UP), oi.getBigDecimal("amount_divider"));
					if (UgoConfig.readBoolGlobal("general.kolicina_3_decimale"))
						tmpAxB = String.format("%5.3fx%-5.3f",
								oi.getBigDecimal("amount").divide(oi.getBigDecimal("amount_divider"),4, RoundingMode.HALF_UP), oi.getBigDecimal("amount_divider"));
					text += String.format("AxB %13s=" + kolicinaFormat + "%16s\n", tmpAxB.trim(), oi.getBigDecimal("amount"),"");
			}

			//ako je aktivna opcija iskazivanja popusta na račun
			if (UgoConfig.readBoolGlobal("general.mp_show_discount") && oi.getBigDecimal("discount_percent") != null && BigDecimal.ZERO.compareTo(oi.getBigDecimal("discount_percent")) != 0) {
				if (oi.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 1)
					text += String.format(" - uracunat rabat %5.2f%%(-%6.2f)=%6.2f\n",
							oi.getBigDecimal("discount_percent"),
							(oi.getBigDecimal("base_price").multiply(oi.getBigDecimal("amount"))).multiply(oi.getBigDecimal("discount_percent")).divide(sto),
							(oi.getBigDecimal("base_price").multiply(oi.getBigDecimal("amount"))).multiply(sto.subtract(oi.getBigDecimal("discount_percent"))).divide(sto)
					);
				else
					text += String.format(" - uracunat rabat %5.2f%%( %6.2f)=%6.2f\n",
							oi.getBigDecimal("discount_percent"),
							(oi.getBigDecimal("base_price").multiply(oi.getBigDecimal("amount"))).multiply(oi.getBigDecimal("discount_percent")).divide(sto),
							(oi.getBigDecimal("base_price").multiply(oi.getBigDecimal("amount"))).multiply(sto.subtract(oi.getBigDecimal("discount_percent"))).divide(sto)
					);
			}
			
			// Tax groups are keyed by the text of tax_1 and sum line price minus
			// feedback_compensation. BigDecimal.toString keeps the scale, so 25 and 25.00 would
			// form separate keys; they merge again in sporez, whose key is the rounded percentage.
			String node = oi.getBigDecimal("tax_1").toString();
			
			if (porez.get(node) != null) {
				BigDecimal b = porez.get(node).add((oi.getBigDecimal("price").subtract(oi.getBigDecimal("feedback_compensation"))));
				porez.put(node, b);
			}
			else
				porez.put(node, oi.getBigDecimal("price").subtract((oi.getBigDecimal("feedback_compensation"))));
		}

		text += singleLine;
		
		text += "@@H1\n";

		Iterator itPov = povn.entrySet().iterator();
		
		BigDecimal sumaSvihPovn = BigDecimal.ZERO;
		while (itPov.hasNext()) {
	        Map.Entry pairs = (Map.Entry) itPov.next();
	        // sumaSvihPovn is the sum of compensation × quantity; {0.10: 10} gives 1.00.
	        sumaSvihPovn = sumaSvihPovn.add(((BigDecimal)pairs.getKey()).multiply((BigDecimal)pairs.getValue()));
	    }
		
		// The total printed is the price stored on the sale, not a sum of the item lines.
		text += String.format("UKUPNO %3s: %8.2f\n", Utils.valuta(), sale.getBigDecimal("price"));
		
		// The EUR total and the rate line appear only while the system clock's current year is not
		// past the year in the condition; the receipt date plays no part.
		if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
			text += String.format("Total EUR: %9.2f\n", sale.getBigDecimal("price").divide(euroExchangeRate, 2, RoundingMode.HALF_UP));
		}
		
		if (UgoConfig.readBoolGlobal("general.euro")) {
			text += "@@H2\n";

			if (Calendar.getInstance().get(Calendar.YEAR) <= 2022)
				text += String.format("1EUR = %s kn\n", UgoConfig.EURO_RATE);
			
		}

		text += "@@N\n";
		text +="\n";

		HashMap<String, BigDecimal[]> sporez = new HashMap<String, BigDecimal[]>();
		
		Iterator pit = porez.entrySet().iterator();

        while (pit.hasNext()) {
            Map.Entry pairs = (Map.Entry) pit.next();
            // Commas are stripped from the key before parsing. Without duty.free the rate is
            // forced to zero, so no tax rows are built and sporez stays empty.
            BigDecimal tax1 = new BigDecimal(((String) pairs.getKey()).replaceAll(",", ""));
			if (!UgoConfig.readBoolGlobal("duty.free"))
				tax1 = BigDecimal.ZERO;

			if (BigDecimal.ZERO.compareTo(tax1) != 0) {
				// The base is taken out of the gross: amount / (1 + rate/100), both divisions at
				// scale 4 half-up, and the tax is base × rate / 100. Example: 125.00 at rate 25
				// gives 125.00 / 1.2500 = 100.0000 and tax 25.000000.
				BigDecimal base = ((BigDecimal) pairs.getValue()).divide(tax1.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP).add(
						new BigDecimal(1)), 4, RoundingMode.HALF_UP);

				BigDecimal pdv = base.multiply(tax1.divide(new BigDecimal(100)));

				String key = null;

				// Keys show the rate without decimals, e.g. PDV 25%, so rates that round to the
				// same whole number are merged into one row.
				if (BigDecimal.ZERO.compareTo(tax1) != 0)
					key = String.format("PDV %2.0f%%", tax1);

				if (sporez.get(key) == null) {
					BigDecimal temp[] = new BigDecimal[3];
					temp[0] = base;
					temp[1] = (BigDecimal.ZERO.compareTo(tax1) != 0 ? pdv : null);
					sporez.put(key, temp);
				} else {
					BigDecimal temp[] = sporez.get(key);
					temp[0] = temp[0].add(base);
					if (temp[1] != null)
						temp[1] = temp[1].add(pdv);
				}
			}
            pit.remove(); // brisanje preko iteratora, izbjegava ConcurrentModificationException
			
		}

		// sporez is a HashMap, so tax rows print in no fixed order.
		if (!sporez.isEmpty()) {
			if (UgoConfig.readBoolGlobal("duty.free")) {
				text += "PDV         Osnovica     Iznos    Ukupno\n";
				text += "========================================\n";
			}
			Iterator it = sporez.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String key = (String) pairs.getKey();
				BigDecimal temp[] = (BigDecimal[]) pairs.getValue();
				if (UgoConfig.readBoolGlobal("duty.free")) {

					// Each row shows the key padded by Utils.poravnaj, then base, tax and base
					// plus tax, and adds to the totals printed under the rule.
					text += Utils.poravnaj(key, 8);
					text += String.format("   %9.2f", temp[0]);
					sumaOsnovica = sumaOsnovica.add(temp[0]);

					if (temp[1] != null) {
						text += String.format("  %8.2f", temp[1]);
						sumaIznos = sumaIznos.add(temp[1]);
						text += String.format("  %8.2f", temp[0].add(temp[1]));

					} else
						text += "\n";
				}

				text += "\n";
				it.remove(); // avoids a ConcurrentModificationException
			}
		}
		
		// Without duty.free the configured duty.comment text stands in place of the tax table.
		if (!UgoConfig.readBoolGlobal("duty.free"))
			text += "\n" + UgoConfig.readGlobal("duty.comment") + "\n";
			
		text += singleLine;

		if (UgoConfig.readBoolGlobal("duty.free"))
			text += String.format("           %9.2f  %8.2f  %8.2f", sumaOsnovica, sumaIznos, (sumaOsnovica.add(sumaIznos)));

		Iterator itPovn = povn.entrySet().iterator();

		
		// The first compensation entry shares the 18-character UKLJUC.POV.NAKNADA label line;
		// later entries are indented 18 characters to line up under it. Each shows quantity,
		// compensation and their product, and the combined total follows only when there is more
		// than one distinct compensation value.
		if (!povn.isEmpty()) {
			text += "\n\nUKLJUC.POV.NAKNADA";
		
			Map.Entry ppairs = (Map.Entry) itPovn.next();
			text += String.format("%6.2f %6.2f %8.2f\n", (BigDecimal)ppairs.getValue(), (BigDecimal)ppairs.getKey(), ((BigDecimal)ppairs.getKey()).multiply(((BigDecimal)ppairs.getValue())));
			while (itPovn.hasNext()) {
				ppairs = (Map.Entry) itPovn.next();
				text += String.format("%17s %6.2f %6.2f %8.2f\n", "", (BigDecimal)ppairs.getValue(), (BigDecimal)ppairs.getKey(), ((BigDecimal)ppairs.getKey()).multiply(((BigDecimal)ppairs.getValue())));
		    }
			
		    if (povn.size() > 1) {
		    	text += "----------------------------------------\n";
				text += String.format("%40.2f\n\n", sumaSvihPovn);
		    }
		}
		
		// ispisati i napomenu racuna
		String generalNote = (String)sale.getString("general_note");
		// The general note is printed only when it has non-blank text, and it is trimmed first.
		if (generalNote != null && !generalNote.trim().isEmpty())
			text += "\nNapomena: " + generalNote.trim() + "\n";
		
		
		// The payment line shows the sale price right-aligned in 24 characters, then the payment
		// type's full_name on its own line.
		PaymentType pt = PaymentType.findById((Integer)sale.getInteger("payment_type_id"));
		String nacinPlacanja = pt.getString("full_name");
		
		text += "\nNač.plac.: " + String.format("%24.2f", sale.getBigDecimal("price")) + "\n";
		
		text += nacinPlacanja + "\n";
	// napojnica na računu
	BigDecimal iznosNapojnice = pronadjiIznosNapojnice(Integer.parseInt(sale.getString("id")));
	// Only a positive tip from pronadjiIznosNapojnice is printed; a null or zero result adds
	// nothing.
	if (iznosNapojnice != null && iznosNapojnice.compareTo(BigDecimal.ZERO) > 0)
		text += "Napojnica EUR: " + iznosNapojnice.toString() + "\n";
	
	String konobar = null;
	// The operator line appears only when created_by has text.
	if (Utils.exists((String)sale.getString("created_by")))
		konobar = (String)sale.getString("created_by");
	if (konobar != null)							// podatak da li se osoblje pamti
		text += "Operater:" + konobar + "\n";
	
	// linija za potpis kupca
	if (customer != null)
		text += "Potpis kupca:_________________________\n";
	
	// The ZKI and JIR lines are printed only when the sale holds a value for each.
	if (sale.getString("kod") != null)
		text += "ZKI:" + (String)sale.getString("kod") + "\n";
	if (sale.getString("jir") != null)
		text += "JIR:" + (String)sale.getString("jir") + "\n";
	text += "\n";

        /*
         * Generiramo i ispisujemo QR kod
         *
         */

        String _kod = (String)sale.getString("kod");
        // No QR line is written when kod is null or a single dash; that branch is deliberately
        // empty.
        if (_kod == null || "-".equals(_kod)) {
        } else {
            // The amount is formatted with a comma decimal separator and no grouping, then the
            // comma is removed, which leaves the amount in hundredths without a separator.
            // Example: 12.50 becomes 12,50 and then 1250. The time part is written as
            // yyyyMMdd_HHmm.
            DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance();
            decimalSymbols.setDecimalSeparator(',');

            // Make a DecimalFormat with pattern as needed,
            // and the DecimalFormatSymbols instance.
            DecimalFormat decimalFormat = new DecimalFormat("####0.00", decimalSymbols);

            String qrCodeURL = "https://porezna.gov.hr/rn?zki=" + _kod +
                    "&datv=" + new SimpleDateFormat("yyyyMMdd_HHmm").format(sale.getDate("date")) +
                    "&izn=" + decimalFormat.format(sale.getBigDecimal("price")).replace(",", "");

                        text += "   \n";
                        text += "@@QR" + qrCodeURL;
                        text += "\n";
        }

        text += commonFooterString();
        
        text += "\n\n\n\n\n" ;
		// A cut marker is added only when dontCut is false: @@CO when kasa.ladica is set, @@C
		// otherwise.
		if (!dontCut)  {
		
		    if (UgoConfig.readBoolGlobal("kasa.ladica"))
		            text += "@@CO"+ "\n";
		            else
		            text += "@@C"+ "\n";
		}
		
		return text;
	
	}
	
	private static String commonHeaderString() {
	    String text = "";
		text += "@@H1" + "\n";
		text += UgoConfig.readGlobal("general.name") + "\n";
		
		text += "@@N\n";
		text += UgoConfig.readGlobal("invoice.header") + "\n";
		
		return text;
	}
	
	/**
	 * Footer text from the invoice.footer setting; only getCheckString uses it.
	 */
	private static String commonFooterString() {
	    String text = "";
        text += UgoConfig.readGlobal("invoice.footer") + "\n";
        return text;
    }

	
    /**
     * Prints offer id: header, time of printing, the offer number when there is one, offer date
     * and customer name, or nepoznat when there is no customer. Each item shows its article name,
     * an optional note, then amount, discount, price_buy, price_sell and price_sell × amount. The
     * discount column is printed but not applied to the line value or the total.
     */
    public static String makeOffer(Integer id) {
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        
        String timeStamp = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss").format(Calendar.getInstance().getTime());
        text += String.format("DATUM I VRIJEME: %s \n", timeStamp);
        text += "----------------------------------------\n";
        
        Offer offer = Offer.findById(id);
        if (offer.getString("number")!=null)
            text += String.format("Ponuda broj:  %s\n", (String)offer.getString("number"));
        text += String.format("Datum ponude: %s\n", new SimpleDateFormat("dd.MM.yyyy.").format(offer.getDate("date")));
        
        String ime = null;
        if (offer.getInteger("customer_id") != null)
            ime = Customer.findById(offer.getInteger("customer_id")).getString("name");
        else
            ime = "nepoznat";
        text += String.format("Kupac:        %s\n", ime);
        text += "========================================\n\n";
        text += "Artikal  Kol.  Pop.   KC    PC    Ukupno \n";
        text += "----------------------------------------\n";

        BigDecimal sveUkupno = BigDecimal.ZERO;
        BigDecimal sto = new BigDecimal(100);
    
        List<OfferItem> offerItems = OfferItem.find("offer_id=?", offer.getId());
        for (int i = 0; i < offerItems.size(); i++) {
            OfferItem item = offerItems.get(i);
            String articleName = Article.findById(item.getInteger("article_id")).getString("name");
            text += articleName + "\n";
            // A note made only of spaces is not printed.
            if (item.getString("napomena") != null && !item.getString("napomena").trim().isEmpty())
            text += "  " + item.getString("napomena")+"\n";
            
            text += String.format("  88-  %5.2f %5.2f %5.2f %6.2f %7.2f\n",
                   
                    item.getBigDecimal("amount"),
                    item.getBigDecimal("discount"),
                    item.getBigDecimal("price_buy"),
                    item.getBigDecimal("price_sell"),
                    item.getBigDecimal("price_sell").multiply(item.getBigDecimal("amount"))
               ); 
            // The offer total sums price_sell × amount over all items.
            sveUkupno = sveUkupno.add(item.getBigDecimal("price_sell").multiply(item.getBigDecimal("amount")));
        }
        text += "========================================\n";
        text += String.format("%40.2f\n", sveUkupno);
        text += "\n";        
        text += "@@C\n";
        return text;
    }
	
	/**
	 * Short printout of receiving r: document type and internal number picked by type code 0 to 4,
	 * supplier name wrapped at 28, document date and id, then each item with its discounted buy
	 * price and line total, followed by NC, PC and margin totals. A type outside 0 to 4 leaves
	 * both the type text and the internal number empty.
	 */
	public static String makeReceivingLabelsMini(Receiving r) {
		String text = "";
		
        text += commonHeaderString();
        text += "----------------------------------------\n";
        
        String type = new String();
		String internalNumber = new String();
		switch (r.getInteger("type")) {
		case 0:	type = Language.get("Primka");
				internalNumber = r.getString("broj_primka");
				break;
		case 1:	type = Language.get("Otpis");
				internalNumber = r.getString("broj_otpis");
				break;
		case 2: type = Language.get("Povratnica");
				internalNumber = r.getString("broj_povratnica");
				break;
		case 3: type = Language.get("Medjuskl.");
				internalNumber = r.getString("broj_medjuskladisnica");
				break;
		case 4: type = Language.get("Inventura");
				internalNumber = r.getString("broj_inventura");
				break;
		}

		text += "@@H2\n";
		text += type + " " + Language.get("kalkulacija broj") + ": " + (Utils.exists((r.getString("number"))) ? r.getString("number") : " ") + "\n";
		text += type + " " + Language.get("interni broj") + ": " + (Utils.exists(internalNumber) ? internalNumber : " ") + "\n";
		if (r.getInteger("supplier_id") != null) {
			text += Language.get("Dobavljač") + ": ";
		}
		String supplier_name = null;
		// The supplier name is looked up only when the receiving has a supplier_id.
		if (r.getInteger("supplier_id") != null)
			supplier_name = Supplier.findFirst("id=" + r.getInteger("supplier_id")).getString("name");
		String[] lines = { null, null };
			
		if (Utils.exists(supplier_name)) {
			lines = splitInTwoLines(supplier_name, 28);			
			text += lines[0] + "\n";
			if (Utils.exists(lines[1]))
				text += lines[1] + "\n";
		}
		text += Language.get("Datum dokumenta") + ": " + (r.getDate("document_date") != null ? new SimpleDateFormat("dd.MM.yyyy.").format(r.getDate("document_date")) : " ") + "\n";

		text += Language.get("Int.br.") + ": " + r.getInteger("id") + "\n\n";
		
		text += "@@N\n";
		text += "Naziv              Kol     NC     UK_NC \n";
		text += "----------------------------------------\n";
		BigDecimal marza = BigDecimal.ZERO;
		List<ReceivingItem> recItems = ReceivingItem.find("receiving_id=" + r.getInteger("id"));
		BigDecimal correctsum = BigDecimal.ZERO;
		for (ReceivingItem ri: recItems) {
			Article a = Article.findById(ri.getInteger("article_id"));
			BigDecimal sto = new BigDecimal(100);
			// Discounted buy price: (100 − discount) / 100 at scale 4 half-up, times price_buy.
			// Example: 20.00 at 10% gives 0.9000 × 20.00 = 18.000000.
			BigDecimal popusteno = ((sto.subtract(ri.getBigDecimal("discount"))).divide(sto, 4, RoundingMode.HALF_UP)).multiply(ri.getBigDecimal("price_buy"));
			// The margin total adds the stored marza_per_receiving of each item, while UK PC below
			// takes the receiving's own price_sell rather than a sum of the items.
			marza = marza.add(ri.getBigDecimal("marza_per_receiving"));
			text += String.format("%16s %6.2f %6.2f %8.2f\n",
			    Utils.poravnaj(a.getString("name"), 16),
				ri.getBigDecimal("amount"),
				popusteno,
				(popusteno).multiply(ri.getBigDecimal("amount"))
			);
			correctsum = correctsum.add((popusteno).multiply(ri.getBigDecimal("amount")));
		}
		text += "========================================\n";
		text += "UK NC : " + String.format("%.2f", correctsum) + " " + Utils.valuta() + " \n";
		text += "UK PC : " + String.format("%.2f", r.getBigDecimal("price_sell")) + " " + Utils.valuta() + " \n";
		text += "UK Marze: " + String.format("%.2f", marza) + " " + Utils.valuta() + " \n";
		text += "\n@@C\n";
		
		return text;
	}

    /**
     * One label per item of receiving r, with upper-cased name wrapped at 41, selling price plus
     * any feedback compensation, barcode, document numbers and an optional note. With ispisNaDan
     * set, only articles whose checkbox_labela is true get a label, and those also get the
     * price-of-day line. A non-null num replaces the receiving's own number on every label.
     */
    public static String makeReceivingsLabels(Receiving r, String num, boolean ispisNaDan) {
		String text = new String();
		List<ReceivingItem> recItems = ReceivingItem.find("receiving_id=" + r.getInteger("id"));
		for (ReceivingItem ri: recItems) {
            Article ar = Article.findById(ri.getInteger("article_id"));
			// ako je uklj. "samo na dan" i flag za ispis na dan nije podignut
			if (ispisNaDan && !ar.getBoolean("checkbox_labela"))
				continue;
				
			text += "@@H2\n";
			String article_name = ar.getString("name").toUpperCase();
			String[] lines = { null, null };
			if (Utils.exists(article_name)) {
				lines = splitInTwoLines(article_name, 41);
				text += lines[0] + "\n";
				if (Utils.exists(lines[1]))
					text += lines[1] + "\n";
			}
			text += "@@H1\n";
	
			// The compensation is added when present; the price is printed through
			// BigDecimal.toString, keeping the scale stored in the database.
			BigDecimal povrNak = (BigDecimal) ar.getBigDecimal("feedback_compensation");
			if (povrNak == null)
				text += ri.getBigDecimal("price_sell") + " " + Utils.valuta() + "\n";
			else
				text += ri.getBigDecimal("price_sell").add(povrNak) + " " + Utils.valuta() +"\n";
			
			text += "@@N\n";
			if (ar.getString("barcode") != null)
				text += "sifra : " + ar.getString("barcode") + "\n";
			String type = new String();
			String internalNumber = new String();
			switch (r.getInteger("type")) {
			case 0:	type = "PRIMKA";
					internalNumber = r.getString("broj_primka");
					break;
			case 1:	type = "OTPIS";
					internalNumber = r.getString("broj_otpis");
					break;
			case 2: type = "POVRATNICA";
					internalNumber = r.getString("broj_povratnica");
					break;
			case 3: type = "MEDJUSKLAD.";
					internalNumber = r.getString("broj_medjuskladisnica");
					break;
			case 4: type = "INVENTURA";
					internalNumber = r.getString("broj_inventura");
					break;
			}
            if (num != null)
		text += "kalkulacija br: " + num + "\n";
            else
		text += "kalkulacija br: " + (r.getString("number") != null ? r.getString("number") : " ") + "\n";
			// The internal number line is printed only when the type's number field has text.
			if (Utils.exists(internalNumber))
				text += "interni br: " + internalNumber + "\n";


			//ispis napomene ((vrijednosti moraju biti jednake TRUE/FALSE))
			if (ar.getBoolean("print_note"))
				{
					text += "Napomena:";
					text += ar.getString("note");
					text += "\n";
				}

			// za sirovine s opcijom ispisa na dan
			if (ar.getBoolean("checkbox_labela") && ispisNaDan) {
				// Price-of-day line, with a dash for a missing date or price. Its condition equals
				// ispisNaDan alone, since with ispisNaDan set the skip at the top already dropped
				// unflagged articles.
				java.text.SimpleDateFormat dateFmt = new java.text.SimpleDateFormat("dd.MM.yyyy");
				java.text.DecimalFormat numFmt = new java.text.DecimalFormat("#0.00");
				java.util.Date dbDate = ar.getDate("datum_cijene");
				BigDecimal cijena = ar.getBigDecimal("cijena_na_dan");
				String dateStr = (dbDate != null) ? dateFmt.format(dbDate) : "–";
				String priceStr = (cijena != null ? numFmt.format(cijena) : "–");

				text += "Cijena na " + dateStr + ": " + priceStr + " EUR\n";
			}
									
			text += "----------------------------------------\n";
		}
		text += "\n@@C\n";
		return text;
    }
	
	/**
	 * Finds the distinct articles sold in the date or id range, with the same optional group and
	 * user filters as makeArticleReport, and joins one makeArticleLabels(Article) label for each,
	 * ordered by name and id.
	 */
	public static String makeArticleLabels(Date date1, Date date2, int sliderFrom, int sliderTo, boolean dn, boolean isShort, ArticleGroup articleGroup, User user) {
		String text = "";
		
		String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(date1);
		String dto = new SimpleDateFormat("yyyy-MM-dd").format(date2);
		
		String sql = "select a.id as id from sales s, retail_items ri left join articles a on ri.article_id=a.id where s.id=ri.sale_id and 1 " + 
					(dn ? "AND DATE(s.date) >='" + dfrom + "' AND DATE(s.date) <='" + dto + "' "
					: "AND s.id >='" + sliderFrom + "' AND s.id <='" + sliderTo + "' ") +
					(articleGroup != null ? "and a.article_group_id=" + articleGroup.getInteger("id") + " " : "") +
					(user != null ? " and s.user_id=" + user.getInteger("id") + " " : "") +
					"group by a.id order by a.name, a.id ";
		List<Map> mapa = Base.findAll(sql);
		
		for (Map a : mapa) {
			text += AsciiDocMakerRetail.makeArticleLabels((Article) Article.findById(a.get("id")));
		}
		return text;
	}
	
	/**
	 * Builds one label for article ar, taking the document number from its newest receiving,
	 * meaning the highest receivings.id that contains the article.
	 */
	public static String makeArticleLabels(Article ar) {
		String text = new String();
		String sql = "select * from receivings  " +
					"LEFT JOIN receiving_items ON receiving_items.receiving_id=receivings.id " +
					" LEFT JOIN articles ON articles.id=receiving_items.article_id " +
					" where articles.id = '" + ar.getInteger("id") + "' " +
					" order by receivings.id desc ";
		List<Receiving> receivings = Receiving.findBySQL(sql);
		
		// Only the document number line depends on a receiving being found; the name, price and
		// other lines are always written.
		if (!receivings.isEmpty())
			text += "Broj dokumenta: " + (receivings.get(0).getString("number") != null ? receivings.get(0).getString("number") : " - ") + "\n";
			text += "@@H2\n";
			String article_name = ar.getString("display").toUpperCase();
			String[] lines = { null, null };
			if (Utils.exists(article_name)) {
				lines = splitInTwoLines(article_name, 41);
				text += lines[0] + "\n";
				if (Utils.exists(lines[1]))
					text += lines[1] + "\n";
		}
		text += "@@H1\n";
	    
		// A non-null compensation is added to price_sell before printing.
		BigDecimal povrNak = (BigDecimal) ar.getBigDecimal("feedback_compensation");
		if (povrNak == null)
	    	text += ar.getBigDecimal("price_sell") + " " + Utils.valuta() + "\n";
		else
	    	text += ar.getBigDecimal("price_sell").add(povrNak) + " " + Utils.valuta() +"\n";
		
		text += "@@N\n";
		// The EUR line depends on the system clock's current year, as on receipts, and divides by
		// the configured rate to 2 decimals, half-up.
		if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
			BigDecimal euroRate = new BigDecimal(UgoConfig.readGlobal("general.euro_exchange_rate"));
			if (povrNak == null)
		    	text += ar.getBigDecimal("price_sell").divide(euroRate, 2, RoundingMode.HALF_UP) + " EUR\n";
			else
		    	text += ar.getBigDecimal("price_sell").add(povrNak).divide(euroRate, 2, RoundingMode.HALF_UP) + " EUR\n";
		}
		if (ar.getString("barcode") != null)
		    text += "sifra : " + ar.getString("barcode") + "\n";
		
		//ispis napomene ((vrijednosti moraju biti jednake TRUE/FALSE))
		if (ar.getBoolean("print_note")) 
	        {
				text += "Napomena:";
	        	text += ar.getString("note");
	        	text += "\n";
	        }
		
		
		// The price-of-day line is always printed here, with a dash for a missing date or price.
		java.text.SimpleDateFormat dateFmt = new java.text.SimpleDateFormat("dd.MM.yyyy");
		java.text.DecimalFormat numFmt     = new java.text.DecimalFormat("#0.00");
		java.util.Date dbDate = ar.getDate("datum_cijene");
		BigDecimal cijena = ar.getBigDecimal("cijena_na_dan");
		String dateStr = (dbDate != null) ? dateFmt.format(dbDate) : "–";
		String priceStr = (cijena != null ? numFmt.format(cijena) : "–");
		text += "Cijena na " + dateStr + ": " + priceStr + " EUR\n";
	    
		text += "----------------------------------------\n";
		text += "\n@@C\n";
		
		
		
		return text;
	}

	/**
	 * Same label as makeArticleLabels(Article), except that the newest receiving's number comes
	 * after the note, labelled kalkulacija, and is left out when the article has no receiving.
	 */
	public static String makeArticleSLabelsCijenaNaDan(Article ar) {
		String text = new String();
		String sql = "select * from receivings  " +
					"LEFT JOIN receiving_items ON receiving_items.receiving_id=receivings.id " +
					" LEFT JOIN articles ON articles.id=receiving_items.article_id " +
					" where articles.id = '" + ar.getInteger("id") + "' " +
					" order by receivings.id desc ";
		List<Receiving> receivings = Receiving.findBySQL(sql);
		
			text += "@@H2\n";
			String article_name = ar.getString("display").toUpperCase();
			String[] lines = { null, null };
			if (Utils.exists(article_name)) {
				lines = splitInTwoLines(article_name, 41);
				text += lines[0] + "\n";
				if (Utils.exists(lines[1]))
					text += lines[1] + "\n";
		}
		text += "@@H1\n";
	    
		BigDecimal povrNak = (BigDecimal) ar.getBigDecimal("feedback_compensation");
		if (povrNak == null)
	    	text += ar.getBigDecimal("price_sell") + " " + Utils.valuta() + "\n";
		else
	    	text += ar.getBigDecimal("price_sell").add(povrNak) + " " + Utils.valuta() +"\n";
		
		text += "@@N\n";
		if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
			BigDecimal euroRate = new BigDecimal(UgoConfig.readGlobal("general.euro_exchange_rate"));
			if (povrNak == null)
		    	text += ar.getBigDecimal("price_sell").divide(euroRate, 2, RoundingMode.HALF_UP) + " EUR\n";
			else
		    	text += ar.getBigDecimal("price_sell").add(povrNak).divide(euroRate, 2, RoundingMode.HALF_UP) + " EUR\n";
		}
		if (ar.getString("barcode") != null)
		    text += "sifra : " + ar.getString("barcode") + "\n";
		
		//ispis napomene ((vrijednosti moraju biti jednake TRUE/FALSE))
		if (ar.getBoolean("print_note")) 
	        {
				text += "Napomena:";
	        	text += ar.getString("note");
	        	text += "\n";
	        }
		
		// Only this line depends on a receiving being found.
		if (!receivings.isEmpty())
		text += "kalkulacija: " + (receivings.get(0).getString("number") != null ? receivings.get(0).getString("number") : " - ") + "\n";
		
		    java.text.SimpleDateFormat dateFmt = new java.text.SimpleDateFormat("dd.MM.yyyy");
			java.text.DecimalFormat numFmt     = new java.text.DecimalFormat("#0.00");
			java.util.Date dbDate = ar.getDate("datum_cijene");
			BigDecimal cijena = ar.getBigDecimal("cijena_na_dan");
			String dateStr = (dbDate != null) ? dateFmt.format(dbDate) : "–";
			String priceStr = (cijena != null ? numFmt.format(cijena) : "–");
			text += "Cijena na " + dateStr + ": " + priceStr + " EUR\n";
		text += "----------------------------------------\n";
		text += "\n@@C\n";
	
	
		
		return text;
	}
	
	/**
	 * Metoda koja pronalazi iznos napojnice iz tabele tips za zadati SaleId
	 * po uslovu: napojnica je kreirana istog dana kao i racun
	 * 
	 * @param saleId ID racuna za koji se traži napojnica
	 * @return Iznos napojnice ako postoji, null ako ne postoji
	 */
	private static BigDecimal pronadjiIznosNapojnice(int saleId) {
		// Ovaj upit će:
		// 1. Pronaći najnoviji zapis iz tabele tips za dati sale_id
		// 2. Gdje je datum kreiranja napojnice jednak datumu kreiranja racuna
	
		String query = "SELECT t.iznos FROM tips t JOIN sales s ON s.id = t.sale_id WHERE t.sale_id = ? AND t.iznos IS NOT NULL AND DATE(t.created) = DATE(s.created) ORDER BY t.id DESC LIMIT 1";
	
		// The sale id is bound as a parameter. An empty result and a null amount both return null,
		// so callers must check for null before comparing.
		List<Map> result = Base.findAll(query, saleId);
	
		if (!result.isEmpty()) {
			Object val = result.get(0).get("iznos");
			if (val == null)
				return null;
			if (val instanceof BigDecimal)
				return (BigDecimal) val;
			// Fallback: try to convert other numeric types to BigDecimal
			return new BigDecimal(val.toString());
		}
	
		return null;
	}
	/**
	 * True when the text contains uk: 0.00 anywhere; the per-user summaries begin with that label,
	 * so a zero overall total matches.
	 */
	private static boolean sadrziUk0(String rezultatBytype) {
		return rezultatBytype.contains("uk: 0.00");
	}
}
