/*
 * Writes audit rows into log_actions, and kitchen rows into kitchen, through ActiveJDBC's Base on
 * whatever connection is open on the calling thread. Most entry points funnel into log(ACTION,
 * String, User), which returns without writing when general.log_actions is off. logStanjeSkladista
 * and logERacun insert directly and ignore that flag, while napojnica checks it itself. Class
 * initialisation runs Table.findAll and Product.findAll, so the first use of Log needs an open
 * connection; those lists are then kept for id-to-name lookups. clear deletes rows older than
 * three days and commits.
 */
package rs.nom.dev.ugo.services;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.javalite.activejdbc.Base;
import org.json.JSONObject;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.UgoDesktopView;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.umodels.UTable;

public class Log {

  /**
   * Read once when the class loads; later config changes do not affect it.
   */
  private static boolean doLog = UgoConfig.readBoolGlobal("general.log_actions");
  private static List<Table> stolovi = Table.findAll();
  private static List<Product> products = Product.findAll();
  
  public enum ACTION {
      LOGIN, DELETE, NORMATIV_NA_STOL, PREBACIVANJE_STAVKA, KOLICINA, RACUN, ODABIR_STOLA, NN, NS, NS_STORNO, PRODAJA, ALL_ORDER, IZDATNICE_BRISANJE, STANJE_SKLADISTA,
      // e-Racuni
      ERACUN_DASHBOARD_OPEN, ERACUN_REFRESH, ERACUN_DETALJI, ERACUN_V6_STATUS,
      ERACUN_OZNACI_PLACENO, ERACUN_STORNO, ERACUN_PRIHVATI, ERACUN_ODBIJ, ERACUN_IZVEZI_XML,
      ERACUN_STAVKE_OPEN, ERACUN_STAVKE_EDIT, ERACUN_STAVKE_DELETE,
	  NAPOJNICA;
  }
  
  /** Logira stanje skladista kao SYSTEM korisnik; ne zavisi od `doLog`.
   */
  public static void logStanjeSkladista(String poruka) {
      try {
          // Inventory entries use user id 0 and the name SYSTEM instead of the logged-in user.
          Base.exec("INSERT INTO log_actions (user_id, name, compbroj, `date`, action, description) VALUES (?,?,?,?,?,?)",
                  0, "SYSTEM", UgoConfig.readInt("comp.broj"), new Date(), ACTION.STANJE_SKLADISTA.toString(), poruka);
      } catch (Exception e) {
          System.err.println("Log stanje skladista error: " + e.getMessage());
      }
  }

  /** Logira akcije e-Racun dashboarda za trenutnog korisnika.
   * Ne zavisi od `doLog`.
   */
  public static void logERacun(ACTION akcija, String poruke) {
      try {
          User u = UgoDesktopView.getUser();
          // With no logged-in user the row is still written, with id 0 and the name UNKNOWN.
          int userId = (u != null ? u.getInteger("id") : 0);
          String userName = (u != null ? u.getString("full_name") : "UNKNOWN");
          Base.exec("INSERT INTO log_actions (user_id, name, compbroj, `date`, action, description) VALUES (?,?,?,?,?,?)",
                  userId, userName, UgoConfig.readInt("comp.broj"), new Date(), akcija.toString(), poruke);
      } catch (Exception e) {
          System.err.println("Log E-RAČUNI error: " + e.getMessage());
      }
  }

      public static void napojnica(String poruka, rs.nom.dev.ugo.models.User u) {
     try {
         // The flag is checked inside the try, so when logging is off nothing is read from the
         // user.
         if(!doLog)return;
         int userId = u != null?((Integer) u.getId()).intValue():0;
     	 String userName = u != null?u.getString("full_name"):"UNKNOWN";
         Base.exec("INSERT INTO log_actions (user_id, name, compbroj, `date`, action, description) VALUES (?,?,?,?,?,?)",
           userId, userName, UgoConfig.readInt("comp.broj"), new Date(), ACTION.NAPOJNICA.toString(), poruka);
     }catch(Exception e){
        System.err.println("Log NAPOJNICA error: "+e.getMessage());
     }
    }

    public static void napojnica(String poruka){
         napojnica(poruka, UgoDesktopView.getUser());
     }

  
  /**
   * Walks the current call stack and keeps only frames from rs.nom.dev.ugo classes other than Log,
   * with that prefix removed; for example, a frame rs.nom.dev.ugo.gui.X.run(X.java:10) becomes
   * gui.X.run(X.java:10). Frames are joined with newlines, innermost first.
   */
  private static String getStackTrace(){
        List<String> trace = new ArrayList<>();
        for(StackTraceElement ste:new Throwable().getStackTrace()){
		if("rs.nom.dev.ugo.services.Log".equals(ste.getClassName()))continue;
	    if(!ste.getClassName().startsWith("rs.nom.dev.ugo"))continue;
		trace.add(ste.toString().replace("rs.nom.dev.ugo.", ""));
	    }
  	return StringUtils.join(trace, "\n");
  }
	public static void prodaja(String stoText, long id){
		String trace = getStackTrace();
		String tip = "";
		// The payment type comes from the first caller class found in the trace, with Cash tested
		// before Checkout and R1; if none of them appears, tip stays an empty string.
		if(trace.contains("TableActionCash"))tip = "Gotovina";
		else if(trace.contains("TableActionCheckout"))tip = "Kartica";
		else if(trace.contains("TableActionR1"))tip = "R1";
		log(ACTION.PRODAJA, "Stol "+stoText+", Prodaja: "+tip+", SaleID: "+id);
	}
  public static void login(User u) {
    log(ACTION.LOGIN, "", u);
  }
  
  public static void izdatnice(User u) {
    log(ACTION.IZDATNICE_BRISANJE, "Brisanje stavki izdanice", u);
  }
  
  /**
   * Adds readable names to obj in place before logging it. Each lookup has its own try, so one
   * failure does not stop the others. The selected_row lookup runs last, so its NORMATIV
   * overwrites the one found from product_id.
   */
  public static void allOrder(String trace, JSONObject obj, Kasa k){
      try{
	if(obj.has("table_id")){
	  for(Table stoo:stolovi){
	   if(!stoo.getId().equals(obj.optInt("table_id")))continue;
	   try{
		obj.put("STOL", stoo.getString("name"));
		}catch(Exception ex){
			
		}
	   break;
	  }
	}
    }catch(Exception ex){ex.printStackTrace();}
	
	try{
	if(obj.has("product_id")){
	  for(Product prod:products){
	   if(!prod.getId().equals(obj.optInt("product_id")))continue;
	   try{
		obj.put("NORMATIV", prod.getString("name_long"));
		}catch(Exception ex){
			
		}
	   break;
	  }
	}
    }catch(Exception ex){ex.printStackTrace();}
	
	try{
	if(obj.has("selected_row")){
	  // Needs k.selectedTable and the row's sale item; if either is missing, the exception is
	  // printed and only this enrichment is skipped.
	  Long productID = k.selectedTable.getSaleItem(obj.optInt("selected_row")).getLong("product_id");
	  for(Product prod:products){
	   if(!prod.getLongId().equals(productID))continue;
	   try{
		obj.put("NORMATIV", prod.getString("name_long"));
		}catch(Exception ex){
			
		}
	   break;
	  }
	}
    }catch(Exception ex){ex.printStackTrace();}

	log(ACTION.ALL_ORDER, trace+"\n"+obj.toString());
  }
  
  /**
   * imeKolKomCena must have at least six entries: index 0 is stored as the product name, and
   * indexes 1 and 5 must parse as BigDecimal amount and price. A parse failure propagates to the
   * caller, because this method catches nothing.
   */
  public static void kitchen(SaleItem si, String[] imeKolKomCena, User u){
    String sql = "INSERT INTO kitchen (user_id, user_name, product_id, product_name, amount, price, date, sale_item_id) VALUES (?,?,?,?,?,?,?,?)";
      Base.exec(sql, u.getId(), u.getString("full_name"), si.getInteger("product_id"), imeKolKomCena[0], new BigDecimal(imeKolKomCena[1]), new BigDecimal(imeKolKomCena[5]), new Date(), si.getId());
  }
	public static void kitchenPriceDoc(SaleItem si){
		try{
			String sql = "UPDATE kitchen SET price_doc=? WHERE sale_item_id=?";
			// Matches the kitchen row written by kitchen() through sale_item_id; errors are
			// printed and ignored.
			Base.exec(sql, si.getBigDecimal("price"), si.getLongId());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
  /**
   * Linear scan of the list loaded at class initialisation; returns null when no product has that
   * id, and concatenation then prints "null".
   */
  private static Product findProduct(Long prodID){
    for(Product prod:products){
      if(!prod.getLongId().equals(prodID))continue;
      return prod;
    }
    return null;
  }
  public static void log(ACTION action, String description, Product p, UTable stol){
    log(action, "Stol: "+stol.toString()+"; Normativ"+findProduct(p.getLongId())+"; "+description);
  }
  public static void log(ACTION action, String description, SaleItem si, UTable stol){
    log(action, "Stol: "+stol.toString()+"; Normativ: "+findProduct(si.getLong("product_id"))+"; "+description+"; sale_items.id:"+si.getLongId());
  }
  public static void log(ACTION action, String description){
    User u = UgoDesktopView.getUser();
    log(action, description, u);
  }

  /**
   * When logging is on, u must not be null, because getId is called on it without a check.
   */
  public static void log(ACTION action, String description, User u) {
    if(!doLog)return;
    Base.exec("INSERT INTO log_actions (user_id, name, compbroj, `date`, action, description) VALUES (?,?,?,?,?,?)",
        u.getId(), u.getString("full_name"), UgoConfig.readInt("comp.broj"), new Date(), action.toString(), description);
  }
  
  public static void clear() {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, -3); //3 dana unazad se loguje
    try{
      Base.exec("DELETE FROM log_actions WHERE `date`<?", c.getTime());
      // Commits the delete; through the pool's connection proxy, this commit also switches
      // autocommit back on.
      Base.commitTransaction();
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
