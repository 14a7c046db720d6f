/*
 * Picks the selling price for a product or article at the current moment. A stored per-deliverer
 * price is used first. Otherwise the choice is between the base price and time-windowed
 * alternative prices. The windows are PriceEdit rows cached in one shared instance, and
 * updatePriceTimes must be called after those rows change.
 */
package rs.nom.dev.ugo.services;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.DelivererPrice;
import rs.nom.dev.ugo.models.PriceEdit;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.util.Utils;

public class PricesService {

	public static final PricesService INSTANCE = new PricesService();

	private List<PriceEdit> priceTimes = PriceEdit.findAll();

	private PricesService() {
		priceTimes = PriceEdit.findAll();
	}

	public void updatePriceTimes() {
		priceTimes = PriceEdit.findAll();
	}

	/**
	 * True only when the window is not the "dan" entry, lists today's weekday, covers today's date
	 * and covers the current clock time.
	 */
	public boolean isSecondaryPriceActive(PriceEdit pe) {

		Calendar calCurrent = Calendar.getInstance();

		// is current day of the week ok
		SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.ENGLISH);
		String today = formatter.format(calCurrent.getTime());

		// uvijek vrati false ako je u pitanju Dan cijena
		if (pe.getString("naziv").equalsIgnoreCase("dan")) {
			return false;
		}

		boolean validForToday = false;

		String dani = pe.getString("dani");
		if (dani == null) {
			return false;
		}
		// "dani" is a space-separated list compared case-insensitively: for "Mon Fri" on a Friday,
		// the formatted "Fri" matches.
		for (String s : dani.split(" ")) {
			if (s.equalsIgnoreCase(today)) {
				validForToday = true;
				break;
			}
		}

		if (!validForToday) {
			return false;
		}

		Calendar calFrom = Calendar.getInstance();
		calFrom.setTime(pe.getDate("datum_od"));
		
		// Widening to whole days makes both ends inclusive, from midnight of datum_od to 23:59:59
		// of datum_do.
		calFrom.set(Calendar.HOUR_OF_DAY, 0);
		calFrom.set(Calendar.MINUTE, 0);
		calFrom.set(Calendar.SECOND, 0);

		Calendar calTo = Calendar.getInstance();		
		calTo.setTime(pe.getDate("datum_do"));
		calTo.set(Calendar.HOUR_OF_DAY, 23);
		calTo.set(Calendar.MINUTE, 59);
		calTo.set(Calendar.SECOND, 59);
		

		if (Utils.isDateBetweenTwoDates(calFrom, calTo, calCurrent)) {
			try {
				if(Utils.isTimeBetweenTwoTime(
						pe.getString("od_h"), 
						pe.getString("do_h"), 
						(new SimpleDateFormat("HH:mm:ss")).format(calCurrent.getTime())
						)) {
	
				return true;
				}
			} catch(Exception ex) {
				System.out.println(ex.getMessage());
			}
		} 
		return false;
	}

	private BigDecimal getPrice(Product product) {

	

		HashMap<String, String> tmpPriceNames = new HashMap<>();
		tmpPriceNames.put("Dan", "price");
		tmpPriceNames.put("Happy Hour 1", "price_1");
		tmpPriceNames.put("Happy Hour 2", "price_2");
		tmpPriceNames.put("Happy Hour 3", "price_3");
	

		BigDecimal result = product.getBigDecimal("price");
		BigDecimal tmpRes = null;
		// Active windows are applied in list order, so when several overlap, the last one with a
		// non-null price wins; a window whose column is null keeps the earlier result.
		for(PriceEdit pe : priceTimes) {
			if(this.isSecondaryPriceActive(pe)) {
				tmpRes = product.getBigDecimal((tmpPriceNames.get(pe.toString())));
				if(tmpRes != null) {
					result = tmpRes;
				}
			}
		}
		return result;

	}

	/**
	 * A positive deliverer id with a matching DelivererPrice row overrides every time-based price;
	 * null, zero or negative ids skip the lookup.
	 */
	public BigDecimal getPrice(Product product, Integer delivererID) {

		if (delivererID != null && delivererID > 0) {
			DelivererPrice dp = DelivererPrice.findFirst("product_id=? AND deliverer_id=?",
					product.getId(), delivererID);
			if (dp != null) {
				return dp.getBigDecimal("price");
			}
		}

		return this.getPrice(product);
	}

	public BigDecimal getPrice(Article artikl, Integer delivererID) {

		if (delivererID != null && delivererID > 0) {
			DelivererPrice dp = DelivererPrice.findFirst("product_id=? AND deliverer_id=?",
					artikl.getId(), delivererID);
			if (dp != null) {
				return dp.getBigDecimal("price");
			}
		}
		// Articles have no time windows; without a deliverer price they use price_sell.
		return artikl.getBigDecimal("price_sell");

	}

	public boolean isAnySecondaryPriceActive() {

		for (PriceEdit pe : priceTimes) {
			if (this.isSecondaryPriceActive(pe)) {
				return true;
			}
		}
		return false;
	}
}
