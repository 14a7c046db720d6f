/*
 * Static helpers that write the order dispatch log (nar_dnevnik) and the order headers
 * (nar_narudzba) through Base on the caller's open connection. Each method catches database
 * errors, prints them to stderr, and returns zero or nothing, so callers never see a failure. The
 * device number is held per thread: callers set it with postaviUredjaj before upisiOtpremu and
 * remove it with ocistiUredjaj, otherwise a reused thread keeps the old value. The FOR UPDATE lock
 * in zakljucajNarudzbu lasts only until the current transaction ends.
 */
package rs.nom.dev.ugo.services;

import java.math.BigDecimal;
import java.util.Date;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;

/**
 * Upis u dnevnik narudzbi (nar_dnevnik) i zaglavlja narudzbi (nar_narudzba).
 */
public class NarDnevnikService {

  private NarDnevnikService() {
  }

  // Broj uredjaja vezan za trenutnu nit; postavlja ga pozivatelj.
  private static final ThreadLocal<Integer> UREDJAJ_CTX = new ThreadLocal<Integer>();

  public static void postaviUredjaj(Integer uredjajBroj){
    UREDJAJ_CTX.set(uredjajBroj);
  }

  public static void ocistiUredjaj(){
    UREDJAJ_CTX.remove();
  }

  /**
   * Returns the quantity already dispatched for one sale item. Log rows for a different product
   * than the item's current one, or older than the item's date, are not counted. A null id or any
   * query error gives zero.
   */
  public static BigDecimal vecPoslano(Integer stavkaId){
    if (stavkaId == null) return BigDecimal.ZERO;
    try {
      // zbroj vec poslanih kolicina za stavku, za njen proizvod i od njenog datuma
      Object o = Base.firstCell("SELECT COALESCE(SUM(d.kolicina),0) " +
        "FROM nar_dnevnik d JOIN sale_items si ON si.id = d.stavka_id " +
        "WHERE d.stavka_id=? " +
        "  AND d.proizvod_id = si.product_id " +
        "  AND d.vrijeme >= si.date", stavkaId);
      if (o == null) return BigDecimal.ZERO;
      if (o instanceof BigDecimal) return (BigDecimal) o;
      // The driver may return another numeric type; its text form is parsed, so a Long 3 becomes
      // 3.
      return new BigDecimal(o.toString());
    } catch (Exception e) {
      System.err.println("v491 vecPoslano fail: " + e.getMessage());
      return BigDecimal.ZERO;
    }
  }

  // FOR UPDATE zakljucava red narudzbe.
  public static void zakljucajNarudzbu(Integer narudzbaId){
    if (narudzbaId == null) return;
    try {
      // Locks the orders row so concurrent dispatches of the same order wait; under autocommit the
      // lock is released as soon as the statement finishes.
      Base.firstCell("SELECT id FROM orders WHERE id=? FOR UPDATE", narudzbaId);
    } catch (Exception e) {
      System.err.println("v491 zakljucajNarudzbu fail: " + e.getMessage());
    }
  }

  // Kreira otvoreno zaglavlje narudzbe ako jos ne postoji.
  public static void osiguraZaglavlje(Integer narudzbaId){
    if (narudzbaId == null) return;
    try {
      // INSERT IGNORE means a repeated call adds nothing when the row would conflict on a unique
      // key, and the existing header keeps its state and open time.
      Base.exec("INSERT IGNORE INTO nar_narudzba (narudzba_id, stanje, otvorena_kad) " +
        "VALUES (?, 'OTVORENA', ?)", narudzbaId, new Date());
    } catch (Exception e) {
      System.err.println("v491 osiguraZaglavlje fail: " + e.getMessage());
    }
  }

  // Upisuje otpremu u dnevnik; nepotpuni unosi i nepozitivne kolicine se preskacu.
  public static void upisiOtpremu(String paketId, Integer narudzbaId,
                                  SaleItem si, BigDecimal kolicina,
                                  String tipOtpreme, Integer printerId, User u){
    if (paketId == null || si == null || kolicina == null) return;
    // Zero or negative quantities are not logged; for example, -1 returns here.
    if (kolicina.compareTo(BigDecimal.ZERO) <= 0) return;
    Integer kasaBroj = null;
    // If comp.broj cannot be read, kasaBroj stays null and the row is still written.
    try { kasaBroj = UgoConfig.readInt("comp.broj"); } catch (Exception e) {}
    Integer korisnikId = null;
    try {
      if (u != null && u.getId() != null) korisnikId = ((Number) u.getId()).intValue();
    } catch (Exception e) {}
    Integer uredjajBroj = UREDJAJ_CTX.get();
    try {
      Base.exec("INSERT INTO nar_dnevnik (paket_id, narudzba_id, stavka_id, " +
        "proizvod_id, kolicina, tip_otpreme, kasa_broj, uredjaj_broj, " +
        "korisnik_id, printer_id, ispisano_ok, vrijeme) " +
        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
        paketId, narudzbaId, si.getInteger("id"), si.getInteger("product_id"),
        kolicina, tipOtpreme, kasaBroj, uredjajBroj, korisnikId, printerId, 1,
        new Date());
    } catch (Exception e) {
      System.err.println("v491 upisiOtpremu fail: " + e.getMessage());
    }
  }

  public static void zatvoriNarudzbu(Integer narudzbaId, Integer racunId){
    if (narudzbaId == null) return;
    try {
      // Closes the header regardless of its current state; if no header exists for the order, zero
      // rows are updated.
      Base.exec("UPDATE nar_narudzba SET stanje='ZATVORENA', racun_id=?, " +
        "zatvorena_kad=? WHERE narudzba_id=?", racunId, new Date(), narudzbaId);
    } catch (Exception e) {
      System.err.println("v491 zatvoriNarudzbu fail: " + e.getMessage());
    }
  }
}
