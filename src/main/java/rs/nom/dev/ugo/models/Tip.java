package rs.nom.dev.ugo.models;

import java.util.List;

import javax.swing.JProgressBar;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.nom.dev.ugo.util.Signer;
import rs.nom.dev.ugo.util.Utils;

/**
 * A tip (napojnica) given with a receipt. A negative iznos cancels a tip. fiskalizirana is set
 * once the tip is reported to the tax authority.
 */
public class Tip extends Model {

    /** The tip of a receipt may be reported up to 48 hours after the receipt was issued. */
    private static final long ROK_MS = 48L * 3600 * 1000;

    /** Tips not yet reported to the tax authority, oldest first. */
    public static List<Tip> getNonFiscalizedTips() {
        return Tip.<Tip>where("fiskalizirana = 0").orderBy("date ASC, id ASC");
    }

    /**
     * Reports the given user's unreported tips, advancing the bar. Tips whose receipt is older
     * than 48 hours can no longer be reported: their receipt numbers go to skipped. Returns
     * {found, fiscalized} of the others.
     */
    public static int[] naknadnoFiskalizujNapojnicaSve(JProgressBar bar, int userId, List<String> skipped) {
        List<Tip> tips = Tip.<Tip>where("fiskalizirana = 0 AND user_id = ?", userId).orderBy("date ASC, id ASC");
        bar.setMinimum(0);
        bar.setMaximum(tips.size());
        int found = 0;
        int fiscalized = 0;
        for (int i = 0; i < tips.size(); i++) {
            Tip tip = tips.get(i);
            if (tip.rokIstekao()) {
                skipped.add(Sale.findById(tip.get("sale_id")).getString("number"));
            } else {
                found++;
                if (tip.fiskalizuj()) {
                    fiscalized++;
                }
            }
            bar.setValue(i + 1);
        }
        return new int[] { found, fiscalized };
    }

    /** True when the tip's receipt was issued more than 48 hours ago. */
    public boolean rokIstekao() {
        Sale sale = Sale.findById(get("sale_id"));
        return System.currentTimeMillis() - sale.getTimestamp("date").getTime() > ROK_MS;
    }

    /**
     * Reports this tip with the data of its receipt, which must have its JIR and be at most 48
     * hours old. True when the tax authority accepted it.
     */
    public boolean fiskalizuj() {
        Sale sale = Sale.findById(get("sale_id"));
        if (!Utils.exists(sale.getString("jir")) || rokIstekao()) {
            return false;
        }
        try {
            Document zahtjev = Signer.newRequest("NapojnicaZahtjev");
            Element racun = sale.racun(zahtjev, SaleItem.<SaleItem>where("sale_id = ?", sale.getId()).orderBy("id"),
                    RetailItem.<RetailItem>where("sale_id = ?", sale.getId()).orderBy("id"), false);
            Element napojnica = Signer.add(racun, "Napojnica", null);
            Signer.add(napojnica, "IznosNapojnice", Signer.amount(getBigDecimal("iznos")));
            PaymentType paymentType = PaymentType.findById(get("payment_type_id"));
            Signer.add(napojnica, "NacinPlacanjaNapojnice",
                    NacinPlacanjaHelper.mapIntegerToNacinPlacanjaType(paymentType.getInteger("type")).value());
            if (Signer.jir(Signer.send(Signer.sign(zahtjev))) == null) {
                return false;
            }
            Base.openTransaction();
            setBoolean("fiskalizirana", true);
            saveIt();
            Base.commitTransaction();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
