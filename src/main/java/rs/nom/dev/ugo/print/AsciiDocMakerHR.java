/*
 * Builds the printable text for a point-of-sale system: fiscal receipts, order slips, daily,
 * payment-type, normative, article, tax and recap reports, stock lists, receiving documents and
 * issue notes. Each is returned as one string that mixes formatted rows with @@ control lines.
 * Most builders run raw SQL through ActiveJDBC's Base on the connection bound to the calling
 * thread, so a connection must be open before any method runs. They sum the BigDecimal columns and
 * append fixed-width rows, mostly 40 characters wide. The daily report and the recap share an
 * Object[4] accumulator (text, gross total, PDV sum, PNP sum) that makeOneDay, makeDailyReportHlp
 * and rekapitHlp extend in place, and vratiGraniceRacuna turns a time window into the sales id
 * range that the range queries filter on. The duty.free setting, read at each use, decides whether
 * tax_1 is split out and shown as PDV next to tax_2 as PNP.
 */
package rs.nom.dev.ugo.print;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.Article;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.ControlNsDetails;
import rs.nom.dev.ugo.models.Customer;
import rs.nom.dev.ugo.models.Deliverer;
import rs.nom.dev.ugo.models.Order;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductItem;
import rs.nom.dev.ugo.models.Receiving;
import rs.nom.dev.ugo.models.ReceivingItem;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Setting;
import rs.nom.dev.ugo.models.Slijed;
import rs.nom.dev.ugo.models.Supplier;
import rs.nom.dev.ugo.models.Table;
import rs.nom.dev.ugo.models.TaxGroup;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Utils;

public class AsciiDocMakerHR implements IDocMaker {

    /**
     * Read by makeNormativReport and makeArticleReport: when true, each row's name is prefixed
     * with the product or article id padded to four characters. The field is static, so setting it
     * changes every later report in the process, not just one instance.
     */
    public static boolean isPrikaziId = false;
    /**
     * When true, makeArticleReport and makePNP add e-invoice lines (eracun_stavke joined to
     * eracun) to the sales figures through UNION ALL; when false, only sale_items feed those
     * reports. The field is static and shared by all instances.
     */
    public static boolean includeERacun = true;

    /**
     * Tax recap over every user; delegates with a null user, so no user filter is added to the
     * queries.
     */
    private static String porezRekapit(int currentSale, int lastSale) {
        return porezRekapit(currentSale, lastSale, null);
    }

    /**
     * Builds the tax recap text for sales whose id lies in [currentSale, lastSale], both ends
     * inclusive, optionally for one user. Prices are stored gross, so each tax part is taken back
     * out of the price by dividing by 100 plus the rates. The result is empty text when no rate
     * has a non-zero tax, so callers can append it unconditionally.
     */
    private static String porezRekapit(int currentSale, int lastSale, User user) {

        String text = "";
        // The user id is bound as a statement parameter; with no user, the parameter array is
        // empty, which matches the SQL having no placeholder. The same pair is reused by every
        // query below, so each of them must contain the filter exactly once.
        String userFilter = user != null ? "AND sales.user_id=? " : "";
        Object[] userParams = user != null ? new Object[] {user.getId()} : new Object[0];

        // With duty.free set, prices carry both tax_1 (printed as PDV) and tax_2 (printed as PNP).
        // Otherwise only tax_2 is split out and tax_1 plays no part in the recap.
        if (UgoConfig.readBoolGlobal("duty.free")) {

            // Total PDV per PDV rate. Worked case: an item at 128.00 with tax_1 25 and tax_2 3
            // gives 128 × 25 / 128 = 25.00 PDV; the remaining 103.00 holds base 100.00 and PNP
            // 3.00.
            String sql = "SELECT sale_items.tax_1 as pdv, SUM(sale_items.price*(sale_items.tax_1)/(100+sale_items.tax_1+sale_items.tax_2)) as tax FROM sale_items " +
                    "LEFT JOIN sales ON sale_items.sale_id=sales.id " +
                    "LEFT JOIN products ON sale_items.product_id=products.id " +
                    "WHERE sales.id >='" + currentSale + "' AND sales.id <='" + lastSale + "' " + userFilter +
                    "GROUP BY sale_items.tax_1 ORDER BY products.tax_group_id, products.name;";

            List<Map> por = Base.findAll(sql, userParams);
            for (Map p : por) {
                // A rate whose PDV sums to zero, such as a 0% group, produces neither a line nor a
                // sub-table. compareTo treats 0 and 0.00 as equal whatever their scale.
                if (BigDecimal.ZERO.compareTo((BigDecimal) p.get("tax")) != 0) {
                    text += String.format("PDV %5.2f%%:  %-20.2f\n", p.get("pdv"), p.get("tax"));

                    // For the current PDV rate, builds a sub-table of base, PDV and PNP per PNP
                    // rate. The rate is copied into the SQL from the first query's row, so only
                    // items with exactly that tax_1 are summed. Continuing the 128.00 example, the
                    // row reads 100.00, 25.00 and 3.00.
                    sql = "SELECT " +
                            "SUM(sale_items.price*100/(100+sale_items.tax_1+sale_items.tax_2)) as base, " +
                            "SUM(sale_items.price*(sale_items.tax_2)/(100+sale_items.tax_1+sale_items.tax_2)) as pnp," +
                            "SUM(sale_items.price*(sale_items.tax_1)/(100+sale_items.tax_1+sale_items.tax_2)) as pdv " +
                            "FROM sale_items LEFT JOIN sales ON sale_items.sale_id=sales.id LEFT JOIN products ON sale_items.product_id=products.id " +
                            "WHERE sales.id >='" + currentSale + "' AND sales.id <='" + lastSale + "' " + userFilter +
                            "AND sale_items.tax_1=" + p.get("pdv") + " " +
                            "GROUP BY sale_items.tax_2 ORDER BY products.tax_group_id, products.name;";

                    List<Map> pp = Base.findAll(sql, userParams);

                    text += "Osnovica     PDV         PNP\n";
                    for (Map r : pp) {
                        text += String.format("%-13.2f%-12.2f%-12.2f\n", r.get("base"), r.get("pdv"), r.get("pnp"));
                    }
                }
            }

            // Second block: the PNP total per PNP rate across all PDV rates, again skipping zero
            // sums, so a 0% PNP rate never prints.
            sql = "SELECT sale_items.tax_2 as pnp, SUM(sale_items.price*(sale_items.tax_2)/(100+sale_items.tax_1+sale_items.tax_2)) as tax FROM sale_items " +
                    "LEFT JOIN sales ON sale_items.sale_id=sales.id " +
                    "LEFT JOIN products ON sale_items.product_id=products.id " +
                    "WHERE sales.id >='" + currentSale + "' AND sales.id <='" + lastSale + "' " + userFilter +
                    "GROUP BY sale_items.tax_2 ORDER BY products.tax_group_id, products.name;";

            por = Base.findAll(sql, userParams);
            for (Map p : por) {
                if (BigDecimal.ZERO.compareTo((BigDecimal) p.get("tax")) != 0) {
                    text += String.format("PNP %5.2f%%:  %-20.2f\n", p.get("pnp"), p.get("tax"));
                }
            }


        } else {

            // Without duty free, the price is split over tax_2 alone: an item at 103.00 with tax_2
            // 3 yields 103 × 3 / 103 = 3.00 PNP.
            String sql = "SELECT sale_items.tax_2 as pnp, SUM(sale_items.price*(sale_items.tax_2)/(100+sale_items.tax_2)) as tax FROM sale_items " +
                    "LEFT JOIN sales ON sale_items.sale_id=sales.id " +
                    "LEFT JOIN products ON sale_items.product_id=products.id " +
                    "WHERE sales.id >='" + currentSale + "' AND sales.id <='" + lastSale + "' " + userFilter +
                    "GROUP BY sale_items.tax_2 ORDER BY products.tax_group_id, products.name;";

            List<Map> por = Base.findAll(sql, userParams);
            for (Map p : por) {
                if (BigDecimal.ZERO.compareTo((BigDecimal) p.get("tax")) != 0) {
                    text += String.format("PNP %5.2f%%: %28.2f\n", p.get("pnp"), p.get("tax"));
                }
            }

        }

        return text;
    }


    /**
     * Builds one block of the daily report for the sales id range [sliderFrom, sliderTo] and an
     * optional user, split into four payment sections. It returns Object[4] = {text, total of the
     * printed sections, PDV sum, PNP sum}. With cashOnly only the cash section is built, so the
     * returned total then covers cash alone. The from/to strings feed only the tips queries and
     * must be in dd.MM.yyyy form for pretvoriDatum.
     */
    private static Object[] makeDailyReportHlp(String from, String to, User user, int sliderFrom, int sliderTo, boolean cashOnly) {


        String text = "";


        BigDecimal sumaGotovina = BigDecimal.ZERO;
        BigDecimal sumaKartice = BigDecimal.ZERO;
        BigDecimal sumaVirmanski = BigDecimal.ZERO;
        BigDecimal sumaOstalo = BigDecimal.ZERO;

        BigDecimal suma = BigDecimal.ZERO;
        BigDecimal sumaPDV = BigDecimal.ZERO;
        BigDecimal sumaPNP = BigDecimal.ZERO;


        // One grouped query, run once per payment type code: each row is one payment type and tax
        // group, with group_price as the gross sum and pdv/pnp as the parts taken out of it. Only
        // the duty-free variant returns a pdv column, which is why the PDV sum stays zero on the
        // other path.
        String sql = UgoConfig.readBoolGlobal("duty.free") ?
                "SELECT payment_types.name,tax_groups.name AS tgname, SUM(sale_items.price) AS group_price, SUM(sale_items.price*sale_items.tax_1/(100+sale_items.tax_1+sale_items.tax_2)) as pdv,SUM(sale_items.price*sale_items.tax_2/(100+sale_items.tax_1+sale_items.tax_2)) as pnp " +
                        "FROM sale_items LEFT JOIN sales ON sale_items.sale_id=sales.id LEFT JOIN products ON sale_items.product_id=products.id LEFT JOIN tax_groups ON products.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id " +
                        "WHERE payment_types.type=?  " +
                        "AND sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' " + (user != null ? "AND sales.user_id=" + user.getInteger("id") + " " : "") +
                        "GROUP BY payment_types.id,products.tax_group_id ORDER BY products.tax_group_id, products.name;"

                : "SELECT payment_types.name,tax_groups.name AS tgname, SUM(sale_items.price) AS group_price,SUM(sale_items.price*sale_items.tax_2/(100+sale_items.tax_2)) as pnp " +
                "FROM sale_items LEFT JOIN sales ON sale_items.sale_id=sales.id LEFT JOIN products ON sale_items.product_id=products.id LEFT JOIN tax_groups ON products.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id " +
                "WHERE payment_types.type=?  " +
                "AND sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' " + (user != null ? "AND sales.user_id=" + user.getInteger("id") + " " : "") +
                "GROUP BY payment_types.id,products.tax_group_id ORDER BY products.tax_group_id, products.name;;";

        // Tips for one payment type over whole calendar days from–to. The LEFT JOIN can return a
        // payment-type row with a null amount when there are no tips; the summing loops count such
        // rows as zero. With a user, only that user's tips are counted.
        String sqlNapojnica = "SELECT " +
                "payment_types.id, " +
                "       payment_types.name, " +
                "       tips.iznos  AS napojnica " +
                "FROM   payment_types " +
                "LEFT JOIN tips ON payment_types.id = tips.payment_type_id " +
                "where payment_types.type = ? "
                + (user != null ? "AND tips.user_id=" + user.getInteger("id") + " " : "") + " " +
                "AND DATE(tips.date) BETWEEN '" + pretvoriDatum(from) + "' AND '" + pretvoriDatum(to) + "'";


        // The type codes map to sections by the headings printed below: 2 cash, 4 Virmanski
        // transfer, 1 card, 3 Ostalo. The same codes are used by the per-user tips CONCAT in the
        // callers.
        List<Map> got = Base.findAll(sql, 2);
        List<Map> vir = Base.findAll(sql, 4);
        List<Map> kar = Base.findAll(sql, 1);
        List<Map> ostalo = Base.findAll(sql, 3);

        // Tips lists use the same four codes in the same order as the sales lists above, so each
        // section's tips total matches its payment type.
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

        // Each section prints a header, one line per tax group, its own subtotal and then the tips
        // total for the same payment type. Line widths add up to 40: 10+1+9+1+8+1+10 in the
        // duty-free layout and 22+1+8+1+8 in the other.
        text += "========================================\n";

        text += "----------------------------------------\n";
        text += "@@H2\nGotovinski promet (novčanice/kovanice)\n@@N\n";
        if (UgoConfig.readBoolGlobal("duty.free")) {

            text += "Opis           PDV       PNP      Ukupno\n";

            text += "----------------------------------------\n";

            for (Map x : got) {
                text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                // Every group's gross price goes into both the section subtotal and the overall
                // suma. The PDV and PNP sums are not printed here; they travel back to the caller
                // through the returned array.
                suma = suma.add((BigDecimal) x.get("group_price"));

                sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));
                sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));
            }

            text += "----------------------------------------\n";

            // The subtotal line is 7 + 3 + 2 + 28 = 40 characters, matching the separator lines.
            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);
                for (Map napGot : napojnicaGotovina) {
                    // A tips row with a null amount adds 0, so a payment type without tips still
                    // prints a total of 0.00.
                    sumaNapojnicaGotovina = sumaNapojnicaGotovina.add((BigDecimal) napGot.get("napojnica") != null ? (BigDecimal) napGot.get("napojnica") : new BigDecimal(0));
                }
                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaGotovina );
        } else {
            text += "Opis                        PNP   Ukupno\n";
            text += "----------------------------------------\n";

            for (Map x : got) {
                text += String.format("%-22.10s %8.2f %8.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));

                sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);

                for (Map napGot : napojnicaGotovina) {
                    sumaNapojnicaGotovina = sumaNapojnicaGotovina.add((BigDecimal) napGot.get("napojnica") != null ? (BigDecimal) napGot.get("napojnica") : new BigDecimal(0));
                }

                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(),  sumaNapojnicaGotovina);

        }

        // Skipping these three sections also keeps their amounts out of suma, sumaPDV and sumaPNP,
        // which makeDailyReport later prints as the report total.
        if (!cashOnly) {
            text += "----------------------------------------\n";
            text += "@@H2\nVirmanski Transakcijski račun\n@@N\n";
            if (UgoConfig.readBoolGlobal("duty.free")) {

                text += "Opis           PDV       PNP      Ukupno\n";

                text += "----------------------------------------\n";

                for (Map x : vir) {
                    text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                    suma = suma.add((BigDecimal) x.get("group_price"));

                    sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));
                    sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                    sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

                }

                text += "----------------------------------------\n";

                text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);
                  for (Map napVir : napojnicaVirman) {
                    sumaNapojnicaVirmanski = sumaNapojnicaVirmanski.add((BigDecimal) napVir.get("napojnica") != null ? (BigDecimal) napVir.get("napojnica") : new BigDecimal(0));
                }
                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaVirmanski);
            } else {
                text += "Opis                        PNP   Ukupno\n";
                text += "----------------------------------------\n";

                for (Map x : vir) {
                    text += String.format("%-22.10s %8.2f %8.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                    suma = suma.add((BigDecimal) x.get("group_price"));
                    sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));

                    sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

                }

                text += "----------------------------------------\n";

                text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);

                for (Map napVir : napojnicaVirman) {
                    sumaNapojnicaVirmanski = sumaNapojnicaVirmanski.add((BigDecimal) napVir.get("napojnica") != null ? (BigDecimal) napVir.get("napojnica") : new BigDecimal(0));
                }

                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaVirmanski);
            }

            text += "----------------------------------------\n";
            text += "@@H2\nGotovinski (Kartično)\n@@N\n";

            if (UgoConfig.readBoolGlobal("duty.free")) {

                text += "Opis           PDV       PNP      Ukupno\n";

                text += "----------------------------------------\n";

                for (Map x : kar) {
                    text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                    suma = suma.add((BigDecimal) x.get("group_price"));

                    sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));
                    sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                    sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

                }

                text += "----------------------------------------\n";

                text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);
                 for (Map napKart : napojnicaKartice) {
                    sumaNapojnicaKartice = sumaNapojnicaKartice.add((BigDecimal) napKart.get("napojnica") != null ? (BigDecimal) napKart.get("napojnica") : new BigDecimal(0));
                }

                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaKartice);
                }
                else {
                text += "Opis                        PNP   Ukupno\n";
                text += "----------------------------------------\n";

                for (Map x : kar) {
                    text += String.format("%-22.10s %8.2f %8.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                    suma = suma.add((BigDecimal) x.get("group_price"));

                    sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));
                    sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

                }

                text += "----------------------------------------\n";

                text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);
                for (Map napKart : napojnicaKartice) {
                    sumaNapojnicaKartice = sumaNapojnicaKartice.add((BigDecimal) napKart.get("napojnica") != null ? (BigDecimal) napKart.get("napojnica") : new BigDecimal(0));
                }

                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaKartice);
            }

            text += "----------------------------------------\n";
            text += "@@H2\nOstalo\n@@N\n";


            if (UgoConfig.readBoolGlobal("duty.free")) {
                text += "Opis           PDV       PNP      Ukupno\n";
                text += "----------------------------------------\n";

                for (Map x : ostalo) {
                    text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                    suma = suma.add((BigDecimal) x.get("group_price"));
                    sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));
                    sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                    sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));
                }

                text += "----------------------------------------\n";
                text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);

                for (Map napOstalo : napojnicaOstalo) {
                    sumaNapojnicaOstalo = sumaNapojnicaOstalo.add((BigDecimal) napOstalo.get("napojnica") != null ? (BigDecimal) napOstalo.get("napojnica") : new BigDecimal(0));
                }
                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaOstalo);
            } else {
                text += "Opis                        PNP   Ukupno\n";
                text += "----------------------------------------\n";

                for (Map x : ostalo) {
                    text += String.format("%-22.10s %8.2f %8.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                    suma = suma.add((BigDecimal) x.get("group_price"));
                    
                    sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));
                    sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));
                }

                text += "----------------------------------------\n";

                text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);

                for (Map napOstalo : napojnicaOstalo) {
                    sumaNapojnicaOstalo = sumaNapojnicaOstalo.add((BigDecimal) napOstalo.get("napojnica") != null ? (BigDecimal) napOstalo.get("napojnica") : new BigDecimal(0));
                }

                text += String.format("Ukupno napojnica %3s: %4.2f\n\n", Utils.valuta(), sumaNapojnicaOstalo);


            }
        }

        // This index layout is shared with makeOneDay and makeDailyReport: 0 text, 1 gross total,
        // 2 PDV sum, 3 PNP sum.
        Object[] x = new Object[4];
        x[0] = text;
        x[1] = suma;
        x[2] = sumaPDV;
        x[3] = sumaPNP;
        return x;

    }

    /**
     * Returns {lowest, highest} sales.id with a date in [from, to], both bounds inclusive to the
     * second, optionally for one user. When no sale falls in the window, MIN and MAX come back
     * null and the array stays {0, 0}.
     */
    private static int[] vratiGraniceRacuna(Date from, Date to, User user) {
        String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
        String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);

        dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(from);
        dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(to);

        int[] ret = new int[2];
        // The query always yields exactly one row, even for an empty window, so get(0) is
        // available. Its values are null in that case.
        List<Map> mp = Base.findAll("select min(sales.id) as minr,max(sales.id) as maxr FROM sales where `sales`.`date` >='" + dfrom + "' AND `sales`.`date` <='" + dto + "' " + (user != null ? "AND sales.user_id=" + user.getInteger("id") + " " : ""));

        Object mm = mp.get(0).get("minr");
        Object MM = mp.get(0).get("maxr");

        // The JDBC driver may return MIN/MAX as Integer or Long depending on the column type; both
        // are narrowed to int. Any other type leaves the slot at 0.
        if (mm instanceof Integer) ret[0] = (Integer) mm;
        else if (mm instanceof Long) ret[0] = ((Long) mm).intValue();

        if (MM instanceof Integer) ret[1] = (Integer) MM;
        else if (MM instanceof Long) ret[1] = ((Long) MM).intValue();


        return ret;
    }

    /**
     * Appends one day's or one range's daily figures into the shared accumulator y in place,
     * following the Object[4] layout of makeDailyReportHlp. y must already hold a String and three
     * BigDecimals; nothing is returned.
     */
    private static void makeOneDay(String from, String to, Object[] y, User user, boolean waiterGroupChecked, int sliderFrom, int sliderTo, boolean cashOnly) {
        if (waiterGroupChecked) {

            // Waiter grouping: one block per user, each headed by the user's full name, with its
            // totals added into y. The user argument is ignored on this path.
            List<User> allUsers = User.findAll();
            for (User u : allUsers) {
                Object[] x = makeDailyReportHlp(from, to, u, sliderFrom, sliderTo, cashOnly);
                BigDecimal tmp = ((BigDecimal) x[1]);
                // A user whose gross total is zero is left out entirely, so neither the heading
                // nor the empty sections with their tips lines appear.
                if (tmp.compareTo(BigDecimal.ZERO) != 0) {
                    y[1] = ((BigDecimal) y[1]).add(tmp);
                    // The user's name heading is placed in front of that user's block, so each
                    // block reads as name, then cash, transfer, card and other sections.
                    y[0] = (String) y[0] + "@@H2\n" + u.getString("full_name") + "\n@@N\n" + ((String) x[0]);
                    y[2] = ((BigDecimal) y[2]).add(((BigDecimal) x[2]));
                    y[3] = ((BigDecimal) y[3]).add(((BigDecimal) x[3]));
                }
            }

        } else {
            Object[] x = makeDailyReportHlp(from, to, user, sliderFrom, sliderTo, cashOnly);
            // A heading is written only for a specific user; with null, the block covers all users
            // and has no name line.
            if (user != null) y[0] = (String) y[0] + "@@H2\n" + user.getString("full_name") + "\n@@N\n";
            y[0] = (String) y[0] + (String) x[0];

            y[1] = ((BigDecimal) y[1]).add(((BigDecimal) x[1]));
            y[2] = ((BigDecimal) y[2]).add(((BigDecimal) x[2]));
            y[3] = ((BigDecimal) y[3]).add(((BigDecimal) x[3]));

        }
    }

    /**
     * Builds the X or Z daily report. It prints a header with the place id and the covered sales
     * id range, then payment blocks per day (dn true) or for one range via makeOneDay, then
     * e-invoice totals, grand totals, tax recap, tips recap and turnover per payment type and
     * waiter. With dn true the dates decide the range and the slider arguments are overwritten;
     * with dn false the given id range is used as is.
     */
    @Override
    public String makeDailyReport(Date from, Date to, User user, boolean waiterGroupChecked, int sliderFrom, int sliderTo, //brojevi racuna
                                  boolean dn, int x_z, boolean cashOnly) {
        
    	BigDecimal suma = BigDecimal.ZERO;
        BigDecimal sumaPDV = BigDecimal.ZERO;
        BigDecimal sumaPNP = BigDecimal.ZERO;

        // Scans all settings for general.placeid; the loop breaks on the first match, leaving temp
        // on that setting.
        List<Setting> list = Setting.findAll();
        ListIterator iterator = list.listIterator();

        Setting temp = new Setting();
        String genName = "general.placeid";

        while (iterator.hasNext()) {
            temp = (Setting) iterator.next();

            if (temp.getString("name").equals(genName)) break;

        }

        // The place id is printed as the setting's raw value text.
        String placeid = temp.get("value").toString();

        String text = commonHeaderString();

        text += "Poslovnica: " + placeid + "\n";

        text += "----------------------------------------\n";

        text += "@@H2\n";
        // x_z 0 labels the report X and any other value labels it Z; only the title differs, the
        // figures are the same.
        if (x_z == 0)
            text += "Dnevni promet (X)\n";
        else text += "Dnevni promet (Z)\n";
        if (dn) {
            if (!from.equals(to))
                text += "Period \nod " + Utils.dateFormat.format(from) + " do " + Utils.dateFormat.format(to) + "\n";


            // With dn, the printed range is replaced by the lowest and highest sales id in the
            // date window. These overwritten values are also what the waiter-turnover and tax
            // recap queries further down filter on.
            int[] g = vratiGraniceRacuna(from, to, user);
            sliderFrom = g[0];
            sliderTo = g[1];
        }

        // With dn false, this line prints the slider values exactly as passed in.
        text += "Brojevi računa od " + sliderFrom + " do " + sliderTo + "\n";

        text += "@@NL\n";

        // This is the accumulator that makeOneDay fills in: it appends text and adds to the three
        // sums. It starts from the header text built so far.
        Object[] xx = new Object[4];
        xx[0] = text;
        xx[1] = suma;
        xx[2] = sumaPDV;
        xx[3] = sumaPNP;

        if (dn) {
            Calendar fr = Calendar.getInstance();
            Calendar tt = Calendar.getInstance();
            fr.setTime(from);
            tt.setTime(to);

            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(from);
            Date tmpCalFrom = null;
            Date tmpCalTill = null;

            // Same calendar day (time of day ignored): one block whose id range is recomputed from
            // the exact from/to instants.
            if (DateUtils.isSameDay(fr, tt)) {
                xx[0] += "========================================\n";
                xx[0] += "DATUM: " + Utils.dateFormat.format(fr.getTime()) + "\n";
                int[] g = vratiGraniceRacuna(fr.getTime(), tt.getTime(), user);
                // The tips queries receive whole-day date strings, while the sales id range comes
                // from the exact instants, so tips can cover more of the day than the sales do.
                makeOneDay(Utils.dateFormat.format(from), Utils.dateFormat.format(to), xx, user, waiterGroupChecked, g[0], g[1], cashOnly);
                xx[0] += "========================================\n";

            } else {

                // Several days: each pass covers one calendar day clipped to the requested window.
                // Worked case: from day 1 14:00 to day 3 09:00 gives the windows 14:00–23:59:59,
                // 00:00–23:59:59 and 00:00–09:00. The third pass ends the loop because the next
                // midnight is after the end.
                boolean running = true;
                Date noviDatumOdDo = from;


                while (running) {

                    // The first window starts at the requested time rather than at midnight when
                    // from lies after the start of its day.
                    if (DateUtils.truncate(tmpCal, Calendar.DATE).before(fr)) tmpCalFrom = fr.getTime();
                    else tmpCalFrom = DateUtils.truncate(tmpCal, Calendar.DATE).getTime();

                    // When the next midnight reaches or passes the end, this is the last day and
                    // the window ends at to. Otherwise it ends one second before midnight, so
                    // consecutive days do not overlap.
                    if (DateUtils.ceiling(tmpCal, Calendar.DATE).after(tt) || DateUtils.ceiling(tmpCal, Calendar.DATE).equals(tt)) {
                        tmpCalTill = tt.getTime();
                        running = false;
                    } else tmpCalTill = DateUtils.addSeconds(DateUtils.ceiling(tmpCal, Calendar.DATE).getTime(), -1);


                    xx[0] += "========================================\n";
                    xx[0] += "DATUM: " + Utils.dateFormat.format(tmpCalFrom.getTime()) + "\n";


                    // Each day gets its own id range from its window, so a day without sales
                    // yields {0, 0} and only its date heading and zero totals.
                    int[] g = vratiGraniceRacuna(tmpCalFrom, tmpCalTill, user);
                    // The tips queries get a single day, with noviDatumOdDo as both from and to,
                    // and it advances one day per pass in step with tmpCal. Each day's block
                    // therefore shows only that day's tips.
                    makeOneDay(Utils.dateFormat.format(noviDatumOdDo), Utils.dateFormat.format(noviDatumOdDo), xx, user, waiterGroupChecked, g[0], g[1], cashOnly);
                    noviDatumOdDo = getNextDay(noviDatumOdDo);
                    xx[0] += "========================================\n";

                    // Moves tmpCal to the next day. Its time of day is kept, but truncate and
                    // ceiling above only use the date part.
                    tmpCal.setTime(DateUtils.addDays(tmpCal.getTime(), 1));

                }
            }
        } else {

            // Without dn, the whole given id range is one block, and the tips queries cover the
            // whole from–to date span.
            makeOneDay(Utils.dateFormat.format(from), Utils.dateFormat.format(to), xx, user, waiterGroupChecked, sliderFrom, sliderTo, cashOnly);
        }

        // Reads the accumulated text and sums back out; the header text is already included
        // because the accumulator started from it.
        text = (String) xx[0];
        suma = (BigDecimal) xx[1];
        sumaPDV = (BigDecimal) xx[2];
        sumaPNP = (BigDecimal) xx[3];

        

        
        
        // rekapitulacija napojnica po korisniku i nacinu placanja
        String sqlUserPoNacinuPlacanja = "SELECT \n" +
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
        "        DATE(t.date) BETWEEN '" + pretvoriDatum(Utils.dateFormat.format(from)) + "' AND '" + pretvoriDatum(Utils.dateFormat.format(to)) + "' \n" +
        "    GROUP BY \n" +
        "        u.id, p.type\n" +
        ") AS subquery GROUP BY user_full_name;";

        // Per-user tips recap over whole days from–to, for all users regardless of the user
        // argument. The inner query sums per user and payment type; the outer one folds these into
        // one text per user: uk: total, then the Kartice, Gotovina, Ostalo and Virman amounts on
        // tab-indented lines, through the newline and tab escapes in the SQL literal.
        List<Map> resultsDetaljiUser = Base.findAll(sqlUserPoNacinuPlacanja);

        String napojnicaText = "";
        // The dashes pad the heading to 40 characters, so the amount column of the lines below
        // lines up under iznos.
        napojnicaText += "Rekapitulacija napojnice-----------iznos\n";
       
        for (Map result : resultsDetaljiUser) {
            String fullname = (String) result.get("user_full_name");
            String rezultatByType = (String) result.get("rezultat");
            // konobar kojem je ukupna napojnica nula se ne ispisuje
            if (!sadrziUk0(rezultatByType)) {
                napojnicaText += fullname + " " + rezultatByType + "\n";
            }
        }

        // Tips summed per payment type code over the same days, printed further down under the
        // labels from nazivPlacanja.
        String sqlPoNacinuPlacanja = "SELECT p.full_name AS full_name, p.type, SUM(t.iznos) AS ukupan_iznos_tips " +
                "FROM payment_types p " +
                "JOIN tips t ON p.id = t.payment_type_id " +
                "WHERE DATE(t.date) BETWEEN '" + pretvoriDatum(Utils.dateFormat.format(from)) + "' AND '" + pretvoriDatum(Utils.dateFormat.format(to)) + "' " +
                "GROUP BY p.type";


        BigDecimal ukupnoNapojnica = BigDecimal.ZERO;
        // Per-user tips totals; only their sum is used, to give the UK.IZNOS..NAP line. Rows with
        // a null sum are skipped so the addition never sees null.
        String sql = "SELECT u.full_name AS full_name, u.oib, SUM(t.iznos) AS ukupan_iznos_tips " +
                "FROM users u " +
                "JOIN tips t ON u.id = t.user_id " +
                "WHERE DATE(t.date) BETWEEN '" + pretvoriDatum(Utils.dateFormat.format(from)) + "' AND '" + pretvoriDatum(Utils.dateFormat.format(to)) + "' " +
                "GROUP BY t.user_id";

        List<Map> results = Base.findAll(sql);
        
        for (Map result : results) {
            String fullname = (String) result.get("full_name");
            String oib = (String) result.get("oib");
            BigDecimal ukupanIznosTips = (BigDecimal) result.get("ukupan_iznos_tips");

            ukupnoNapojnica = ukupanIznosTips != null ? ukupnoNapojnica.add(ukupanIznosTips) : ukupnoNapojnica;
        }

        // The label and the %15.2f field together take 40 characters, ending in the same column as
        // the per-type lines that follow.
        napojnicaText += String.format("UK.IZNOS..NAP............%15.2f\n", ukupnoNapojnica);

        List<Map> resultsByPaymentType = Base.findAll(sqlPoNacinuPlacanja);

        for (Map result : resultsByPaymentType) {
            String nazivNacinPlacanja = (String) result.get("full_name");
            BigDecimal ukupanIznosTips = (BigDecimal) result.get("ukupan_iznos_tips");

            if (ukupanIznosTips != null) {
            	// nazivPlacanja keys on the first three letters of the payment type's full_name;
            	// an unrecognised name prints as Greska.
            	napojnicaText += String.format("%-25s%15.2f\n", nazivPlacanja(nazivNacinPlacanja), ukupanIznosTips);
            }
        }
        
        
        String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
        String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);

        // Sums fiscalized e-invoices sent on days from–to inclusive, counting only the two OK
        // statuses and excluding rows marked Kopija. COALESCE makes an empty set sum to 0, and the
        // guard below keeps zero if the row or value is missing.
        String sqlEracun = "SELECT COALESCE(SUM(iznos), 0) AS suma_eracun FROM eracun WHERE (external_status = 'FISCALIZATION:OK' OR external_status = 'FISCALIZATION_PAYMENT_REPORT:OK') AND (tip_poruke IS NULL OR tip_poruke != 'Kopija') AND DATE(sent_at) >= '" + dfrom + "' AND DATE(sent_at) <= '" + dto + "'";
        List<Map> eracunResult = Base.findAll(sqlEracun);
        BigDecimal sumaEracun = BigDecimal.ZERO;
        if (!eracunResult.isEmpty() && eracunResult.get(0).get("suma_eracun") != null) {
            sumaEracun = (BigDecimal) eracunResult.get(0).get("suma_eracun");
        }
        text += "----------------------------------------\n";
        text += "E-RAČUNI (fiskalizirani)\n";
        // F2 stands as its own total; it is added to the sales total only in the SVEUKUPNO line.
        text += String.format("UKUPNO F2 %3s: %25.2f\n", Utils.valuta(), sumaEracun);
        text += "========================================\n";
        
        // Query 1: Promet po načinu plaćanja i konobaru
        String sqlPrometPoKonobaruINacinu = "SELECT pt.full_name AS nacin_placanja, pt.type AS pt_type, u.full_name AS konobar, SUM(si.price) AS ukupno " +
                "FROM sale_items si " +
                "JOIN sales s ON si.sale_id = s.id " +
                "JOIN users u ON s.user_id = u.id " +
                "JOIN payment_types pt ON s.payment_type_id = pt.id " +
                "WHERE s.id >= '" + sliderFrom + "' AND s.id <= '" + sliderTo + "' " +
                (user != null ? "AND s.user_id = " + user.getInteger("id") + " " : "") +
                "GROUP BY pt.type, u.id " +
                "ORDER BY pt.type, u.full_name";

        // Gross turnover per payment type and waiter, within the same sales id range as the blocks
        // above and for the user when one is given. Rows are ordered by type, so rows with the
        // same label arrive together.
        List<Map> prometPoKonobaruResults = Base.findAll(sqlPrometPoKonobaruINacinu);
        String prometText = "";
        
        if (!prometPoKonobaruResults.isEmpty()) {
            prometText += "PROMET PO NAČINU PLAĆANJA I KONOBARU\n";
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
                
                // A row whose total is null keeps its payment heading but prints no waiter line.
                if (ukupnoRow != null) {
                    prometText += String.format("  %-23s%15.2f\n", konobar, ukupnoRow); 
                }
            }
            prometText += "========================================\n";
        }

        // suma is the gross total of every section printed above; with cashOnly it covers cash
        // only.
        text += String.format("\n\nU K U P N O ................ %11.2f\n", suma);
        // Waiter grouping already spans all users, so the tax recap is unfiltered in that case.
        // Otherwise it follows the user argument, where null also means all users.
        text += porezRekapit(sliderFrom, sliderTo, waiterGroupChecked ? null : user);

        // The float amount is read from general.polog_blagajne and printed as stored, without
        // number formatting.
        text += "Polog novčanica/kovanica:" + UgoConfig.readGlobal("general.polog_blagajne") + Utils.valuta() + "\n";
        text += "----------------------------------------\n";
        text += "SVEUKUPNO\n";
        // The grand total adds the fiscalized e-invoice sum to the sales total: 1250.00 in sales
        // and 300.00 in e-invoices print 1550.00.
        text += String.format("UKUPNO + UKUPNO F2 %3s %11.2f\n", Utils.valuta(), suma.add(sumaEracun));
        text += "========================================\n";
        // The tips recap comes after the totals and is not part of any sum printed above it.
        text += napojnicaText;
        
        // Dodaj promet po načinu plaćanja i konobaru ako postoji
        if (!prometText.isEmpty()) {
            text += "\n" + prometText;
        }
        
        // Each report ends with @@C, the same closing marker used by the other report builders
        // here.
        text += "@@C\n";

        return text;
    }

    /**
     * Returns the same instant one calendar day later in the default time zone. The time of day is
     * kept, and month and year rollovers are handled by Calendar.
     */
    public static Date getNextDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    /**
     * Payment-type overview by calendar date rather than sales id. It has the same four sections
     * as the daily report (cash 2, transfer 4, card 1, other 3) but no tips, followed by
     * e-invoices, totals with PDV and PNP, the float and the grand total.
     */
    @Override
    public String makePayTypeReport(Date from, Date to) {
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        text += "PREGLED PO NAČUNU PLAĆANJA\n";
        text += "Od " + Utils.dateFormat.format(from) + " do " + Utils.dateFormat.format(to) + "\n";


        BigDecimal sumaGotovina = BigDecimal.ZERO;
        BigDecimal sumaKartice = BigDecimal.ZERO;
        BigDecimal sumaVirmanski = BigDecimal.ZERO;
        BigDecimal sumaOstalo = BigDecimal.ZERO;

        BigDecimal suma = BigDecimal.ZERO;
        BigDecimal sumaPDV = BigDecimal.ZERO;
        BigDecimal sumaPNP = BigDecimal.ZERO;


        String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
        String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);


        // Dates compare on DATE(sales.date), so from and to are whole days inclusive whatever
        // their time of day.
        String sql = UgoConfig.readBoolGlobal("duty.free") ?
                "SELECT payment_types.name,tax_groups.name AS tgname, sales.date AS sdate, SUM(sale_items.price) AS group_price, SUM(sale_items.price*sale_items.tax_1/(100+sale_items.tax_1+sale_items.tax_2)) as pdv,SUM(sale_items.price*sale_items.tax_2/(100+sale_items.tax_1+sale_items.tax_2)) as pnp " +
                        "FROM sale_items LEFT JOIN sales ON sale_items.sale_id=sales.id LEFT JOIN products ON sale_items.product_id=products.id LEFT JOIN tax_groups ON products.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id " +
                        "WHERE payment_types.type=? AND DATE(`sales`.`date`) >='" + dfrom + "' AND DATE(`sales`.`date`) <='" + dto + "' " +
                        "GROUP BY payment_types.id,products.tax_group_id ORDER BY products.tax_group_id, products.name;"

                : "SELECT payment_types.name,tax_groups.name AS tgname, sales.date AS sdate, SUM(sale_items.price) AS group_price,SUM(sale_items.price*sale_items.tax_2/(100+sale_items.tax_2)) as pnp " +
                "FROM sale_items LEFT JOIN sales ON sale_items.sale_id=sales.id LEFT JOIN products ON sale_items.product_id=products.id LEFT JOIN tax_groups ON products.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id " +
                "WHERE payment_types.type=? AND DATE(`sales`.`date`) >='" + dfrom + "' AND DATE(`sales`.`date`) <='" + dto + "' " +
                "GROUP BY payment_types.id,products.tax_group_id ORDER BY products.tax_group_id, products.name;;";


        // The same query runs once per payment type code; each list fills only its own section
        // below.
        List<Map> got = Base.findAll(sql, 2);
        List<Map> vir = Base.findAll(sql, 4);
        List<Map> kar = Base.findAll(sql, 1);
        List<Map> ostalo = Base.findAll(sql, 3);

        text += "@@H2\nGotovinski promet (novčanice/kovanice)\n@@N\n";
        if (UgoConfig.readBoolGlobal("duty.free")) {

            text += "Opis           PDV       PNP      Ukupno\n";

            text += "----------------------------------------\n";

            for (Map x : got) {
                text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));

                sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));
                sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));
            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);
        } else {
            // The non-duty-free layout here differs from the daily report: a 10-character group
            // name, PNP in a 15-wide column with grouping separators and the gross in 13, still 40
            // characters in all.
            text += "Opis           PNP                Ukupno\n";
            text += "----------------------------------------\n";

            for (Map x : got) {
                text += String.format("%-10.10s %,15.2f %13.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));

                sumaGotovina = sumaGotovina.add((BigDecimal) x.get("group_price"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaGotovina);
        }


        text += "========================================\n";
        text += "@@H2\nVirmanski  Transakcijski račun\n@@N\n";



        if (UgoConfig.readBoolGlobal("duty.free")) {

            text += "Opis           PDV       PNP      Ukupno\n";

            text += "----------------------------------------\n";

            for (Map x : vir) {
                text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));

                sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));
                sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);
        } else {
            text += "Opis           PNP                Ukupno\n";
            text += "----------------------------------------\n";

            for (Map x : vir) {
                text += String.format("%-10.10s %,15.2f %13.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));
                sumaVirmanski = sumaVirmanski.add((BigDecimal) x.get("group_price"));

                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaVirmanski);
        }

        text += "========================================\n";
        text += "@@H2\nGotovinski (Kartično)\n@@N\n";

        if (UgoConfig.readBoolGlobal("duty.free")) {

            text += "Opis           PDV       PNP      Ukupno\n";

            text += "----------------------------------------\n";

            for (Map x : kar) {
                text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));

                sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));
                sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);
        } else {
            text += "Opis           PNP                Ukupno\n";
            text += "----------------------------------------\n";

            for (Map x : kar) {
                text += String.format("%-10.10s %,15.2f %13.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));

                sumaKartice = sumaKartice.add((BigDecimal) x.get("group_price"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaKartice);
        }

        text += "========================================\n";
        text += "@@H2\nOstalo\n@@N\n";


        if (UgoConfig.readBoolGlobal("duty.free")) {
            text += "Opis           PDV       PNP      Ukupno\n";
            text += "----------------------------------------\n";

            for (Map x : ostalo) {
                text += String.format("%-10.10s %,9.2f %,8.2f %,10.2f\n", x.get("tgname"), x.get("pdv"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));
                sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));
                sumaPDV = sumaPDV.add((BigDecimal) x.get("pdv"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));
            }

            text += "----------------------------------------\n";

            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);
        } else {
            text += "Opis           PNP                Ukupno\n";
            text += "----------------------------------------\n";

            for (Map x : ostalo) {
                text += String.format("%-10.10s %,15.2f %13.2f\n", x.get("tgname"), x.get("pnp"), x.get("group_price"));
                suma = suma.add((BigDecimal) x.get("group_price"));
                sumaOstalo = sumaOstalo.add((BigDecimal) x.get("group_price"));
                sumaPNP = sumaPNP.add((BigDecimal) x.get("pnp"));

            }

            text += "----------------------------------------\n";
            text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), sumaOstalo);
        }
        text += "========================================\n";
        
        // The e-invoice total uses the same date strings and status filter as makeDailyReport, so
        // both reports agree on F2 for the same days.
        text += "@@H2\nE-RAČUNI (fiskalizirani)\n@@N\n";
        String sqlEracun = "SELECT COALESCE(SUM(iznos), 0) AS suma_eracun FROM eracun WHERE (external_status = 'FISCALIZATION:OK' OR external_status = 'FISCALIZATION_PAYMENT_REPORT:OK') AND (tip_poruke IS NULL OR tip_poruke != 'Kopija') AND DATE(sent_at) >= '" + dfrom + "' AND DATE(sent_at) <= '" + dto + "'";
        List<Map> eracunResult = Base.findAll(sqlEracun);
        BigDecimal sumaEracun = BigDecimal.ZERO;
        if (!eracunResult.isEmpty() && eracunResult.get(0).get("suma_eracun") != null) {
            sumaEracun = (BigDecimal) eracunResult.get(0).get("suma_eracun");
        }
        text += "----------------------------------------\n";
        text += String.format("UKUPNO F2 %3s: %25.2f\n\n", Utils.valuta(), sumaEracun);
        text += "========================================\n";
        
        // Totals cover all four sections; sumaPDV stays 0.00 unless duty.free is set, because only
        // that query returns a pdv column.
        text += String.format("\n\nU K U P N O ................ %11.2f\n", suma);
        text += String.format("Ukupno PDV  ................ %11.2f\n", sumaPDV);
        text += String.format("Ukupno PNP  ................ %11.2f\n", sumaPNP);

        text += "Polog novčanica/kovanica:" + UgoConfig.readGlobal("general.polog_blagajne") + Utils.valuta() + "\n";
        text += "----------------------------------------\n";
        text += "SVEUKUPNO\n";
        text += String.format("UKUPNO + UKUPNO F2 %3s %11.2f\n", Utils.valuta(), suma.add(sumaEracun));
        text += "@@C\n";

        return text;

    }

    /**
     * Normative sales report: quantity, average unit price and total per product, either over a
     * time window to the second (dn true) or over a sales id range, optionally for one user and
     * only for delivery items. filter both narrows the tax groups and picks the ordering.
     */
    @Override
    public String makeNormativReport(Date date1, Date date2, User user, int sliderFrom, int sliderTo, boolean dn, boolean sortByTaxGroup, boolean deliveryOnly, int filter) {

        String text = commonHeaderString();
        text += "----------------------------------------\n";

        String dfrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date1);
        String dto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date2);

        BigDecimal suma = BigDecimal.ZERO;
        String filterStr = "";

        // filter 5, 6 and 7 restrict the report to fixed tax group ids; 0–4 add no restriction and
        // only select the ordering below. 5–7 and any unknown value fall to the default order by
        // name.
        switch (filter) {
            case 5: filterStr =" AND t.id IN (1,25) "; break;
            case 6: filterStr =" AND t.id IN (2,3,4,5,6,7) "; break;
            case 7: filterStr =" AND t.id=8 "; break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            default: break;
        }

        // Rows are grouped per product and effective discounted unit price, so the same product
        // sold at different discounts gets separate rows. price is the total divided by the
        // quantity: 3 sold for 27.00 in all gives 9.00.
        String sql = "SELECT p.id, p.name, SUM(si.amount) as amount, SUM(si.price)/SUM(si.amount) as price, SUM(si.price) as total_price  " +
                "FROM sale_items si " +
                "INNER JOIN products p on si.product_id=p.id " +
                "INNER JOIN tax_groups t on p.tax_group_id=t.id " +
                "INNER JOIN sales s on si.sale_id=s.id " +
                " WHERE 1 "

                + ((deliveryOnly ? " AND si.delivery=1 " : "")) +

                (dn ?
                        "AND s.date >='" + dfrom + "' AND s.date <='" + dto + "' " +
                                (user != null ? "and s.user_id=" + user.getInteger("id") + " " : "")
                        : "AND s.id >='" + sliderFrom + "' AND s.id <='" + sliderTo + "' " + (user != null ? "and s.user_id=" + user.getInteger("id") + " " : "")
                )

                + filterStr

                + " GROUP BY p.id,si.base_price*(100-si.discount_percent) ";

        // 3 and 4 rank by quantity or by value, largest first. 0 and 1 order by tax group and name
        // in opposite priority, and 2 orders by product group.
        switch (filter) {
            case 0: sql += " ORDER BY t.id, p.name"; break;
            case 1: sql += " ORDER BY p.name, t.id"; break;
            case 2: sql += " ORDER BY p.product_group_id, p.name"; break;
            case 3: sql += " ORDER BY amount DESC"; break;
            case 4: sql += " ORDER BY total_price DESC"; break;
            default: sql += " ORDER BY p.name"; break;
        }

        
        List<Map> mapa = Base.findAll(sql);

        text += "@@H2\n";

        if (dn) {
            text += "Pregled prodaje po normativu za period \nod " + Utils.dateFormat.format(date1) + " do " + Utils.dateFormat.format(date2) + "\n";
        } else {
            text += "Brojevi računa od " + sliderFrom + " do " + sliderTo + "\n";
        }
        if (user != null)
            text += "----------------------------------------\n" + "Operater: " + user.getString("full_name") + "\n";

        text += "@@NL\n";
        text += "----------------------------------------\n";
        text += "Naziv           Količina  Cijena  Uk  \n" + "@@L\n";

        // The static flag is copied once, so the whole report uses one setting even if it changes
        // while rows are formatted.
        boolean prikaziID = isPrikaziId;

        for (Map x : mapa) {

            // A row whose average price comes back null is skipped entirely and does not count
            // toward the total.
            BigDecimal pom = (BigDecimal) x.get("price");
            if (pom == null) continue;
            // The name is aligned to 15 characters, so the %-16s column leaves one space before
            // the numbers.
            String naziv = Utils.poravnaj(x.get("name").toString(), 15);
            if (prikaziID) {
                naziv = String.format("%-4s", x.get("id")) + naziv;
            }

            // Three 8-wide numeric columns follow the 16-wide name, 40 characters in all.
            text += String.format("%-16s%8.2f%8.2f%8.2f\n", naziv, x.get("amount"), pom, x.get("total_price"));
            suma = suma.add((BigDecimal) x.get("total_price"));
        }
        text += "========================================\n";
        text += String.format("Ukupno %3s: %28.2f\n\n", Utils.valuta(), suma);


        text += "@@C\n";


        return text;
    }

    /**
     * Article consumption report: each sold product is broken into its articles through
     * product_items and valued at the article's purchase price (price_buy).
     */
    @Override
    public String makeArticleReport(Date date1, Date date2, User user, int sliderFrom, int sliderTo, boolean dn) {
        String text = commonHeaderString();
        text += "----------------------------------------\n";

        // Date-only strings: with dn, sales and e-invoices match by calendar day, inclusive at
        // both ends.
        String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(date1);
        String dto = new SimpleDateFormat("yyyy-MM-dd").format(date2);
        BigDecimal suma = BigDecimal.ZERO;


        // Inner part: quantity is items sold × the article amount per product, so 4 sold of a
        // product using 0.25 of an article gives 1.00; the total is that quantity × price_buy.
        // With includeERacun, e-invoice lines in the listed statuses and not marked Kopija are
        // added by UNION ALL on their sent date, and the outer query merges both sources per
        // article and price. The e-invoice part always filters by date, even when dn selects a
        // sales id range.
        String sql = "SELECT id, name, price, unit, SUM(amount) as amount, SUM(total_price) as total_price FROM (" +
                "SELECT a.id, a.name, SUM(si.amount*pi.amount) as amount, a.price_buy as price, a.unit as unit, SUM(a.price_buy*si.amount*pi.amount) as total_price " +
                "FROM sale_items si " +
                "INNER JOIN products p on si.product_id=p.id " +
                "INNER JOIN tax_groups t on p.tax_group_id=t.id " +
                "INNER JOIN sales s on si.sale_id=s.id " +
                "INNER JOIN product_items pi on pi.product_id=p.id " +
                "INNER JOIN articles a on pi.article_id=a.id " +
                "WHERE 1 " +
                (dn ?
                        "AND DATE(s.date) >='" + dfrom + "' AND DATE(s.date) <='" + dto + "' "
                        : "AND s.id >='" + sliderFrom + "' AND s.id <='" + sliderTo + "' "
                ) +
                (user != null ? "AND s.user_id=" + user.getInteger("id") + " " : "") +
                "GROUP BY a.id, a.price_buy " +
                (includeERacun ?
                        "UNION ALL " +
                        "SELECT a.id, a.name, SUM(es.quantity*pi.amount) as amount, a.price_buy as price, a.unit as unit, SUM(a.price_buy*es.quantity*pi.amount) as total_price " +
                        "FROM eracun_stavke es " +
                        "INNER JOIN product_items pi ON pi.product_id=es.product_id " +
                        "INNER JOIN articles a ON pi.article_id=a.id " +
                        "INNER JOIN eracun e ON es.eracun_id=e.id " +
                        "WHERE es.product_id IS NOT NULL AND (e.tip_poruke IS NULL OR e.tip_poruke != 'Kopija') AND DATE(e.sent_at) >='" + dfrom + "' AND DATE(e.sent_at) <='" + dto + "' AND e.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') " +
                        "GROUP BY a.id, a.price_buy"
                        : ""
                ) +
                ") combined " +
                "GROUP BY id, name, price, unit " +
                "ORDER BY name, id";

        List<Map> mapa = Base.findAll(sql);


        text += "@@H2\n";
        if (dn) {
            text += "Pregled prodaje po artiklu za period \nod " + Utils.dateFormat.format(date1) + " do " + Utils.dateFormat.format(date2) + "\n";
        } else {
            text += "Brojevi računa od " + sliderFrom + " do " + sliderTo + "\n";
        }

        text += "@@NL\n";

        text += "Naziv               Kol.  Cijena  Ukupno\n" + "@@L\n";
        text += "----------------------------------------\n";


        // Rows arrive ordered by article name, then id; an article bought at two purchase prices
        // appears twice.
        for (Map x : mapa) {
            String naziv = Utils.poravnaj(x.get("name").toString(), 15);
            boolean prikaziID = isPrikaziId;
            if (prikaziID) {
                naziv = String.format("%-4s", x.get("id")) + naziv;
            }

            text += String.format("%-16s%8.2f%8.2f%8.2f\n", naziv, x.get("amount"), x.get("price"), x.get("total_price"));
            suma = suma.add((BigDecimal) x.get("total_price"));
        }
        text += "========================================\n";
        // The total is at purchase price (po NC) and sums every printed row.
        text += String.format("Ukupno po NC %3s: %22.2f\n\n", Utils.valuta(), suma);

        text += "@@C\n";

        return text;
    }

    /**
     * Appends a per-tax-group recap for sales ids [sliderFrom, sliderTo] to x[0] and adds its
     * gross, PDV and PNP sums into x[1..3]; x must follow the Object[4] layout. bs_price is the
     * base: 128.00 at rates 25 and 3 gives 100.00.
     */
    private static void rekapitHlp(Object[] x, int sliderFrom, int sliderTo) {


        // Unlike the daily report, there is no payment-type or user filter: every sale in the
        // range counts.
        String sql = UgoConfig.readBoolGlobal("duty.free") ?
                "SELECT SUM(100*sale_items.price/(100+sale_items.tax_1+sale_items.tax_2)) as bs_price,tax_groups.name AS tgname, SUM(sale_items.price) AS group_price, SUM(sale_items.price*sale_items.tax_1/(100+sale_items.tax_1+sale_items.tax_2)) as pdv,SUM(sale_items.price*sale_items.tax_2/(100+sale_items.tax_1+sale_items.tax_2)) as pnp " +
                        "FROM sale_items LEFT JOIN sales ON sale_items.sale_id=sales.id LEFT JOIN products ON sale_items.product_id=products.id LEFT JOIN tax_groups ON products.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id " +
                        "WHERE  sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' " +
                        "GROUP BY products.tax_group_id ORDER BY products.tax_group_id, products.name;"

                : "SELECT SUM(100*sale_items.price/(100+sale_items.tax_2)) as bs_price,tax_groups.name AS tgname, SUM(sale_items.price) AS group_price,SUM(sale_items.price*sale_items.tax_2/(100+sale_items.tax_2)) as pnp " +
                "FROM sale_items LEFT JOIN sales ON sale_items.sale_id=sales.id LEFT JOIN products ON sale_items.product_id=products.id LEFT JOIN tax_groups ON products.tax_group_id=tax_groups.id LEFT JOIN payment_types ON sales.payment_type_id=payment_types.id " +
                "WHERE   sales.id >='" + sliderFrom + "' AND sales.id <='" + sliderTo + "' " +
                "GROUP BY products.tax_group_id ORDER BY products.tax_group_id, products.name;;";

        List<Map> mapa = Base.findAll(sql);
        BigDecimal suma = BigDecimal.ZERO;
        BigDecimal sumaPDV = BigDecimal.ZERO;
        BigDecimal sumaPNP = BigDecimal.ZERO;


        // An empty range adds no table and no headings, and the zeros added below leave the sums
        // unchanged.
        if (!mapa.isEmpty()) {

            if (UgoConfig.readBoolGlobal("duty.free")) {
                x[0] = (String) x[0] + "Naziv      Osnovica               Ukupno\n";
                x[0] = (String) x[0] + "            PDV        PNP              \n";
            } else {
                x[0] = (String) x[0] + "Naziv    Osnovica    PNP          Ukupno\n";
            }
            x[0] = (String) x[0] + "----------------------------------------\n";


            for (Map m : mapa) {

                if (UgoConfig.readBoolGlobal("duty.free")) {
                    // Duty-free rows take two lines: group, base and gross on the first, PDV and
                    // PNP beneath it.
                    String tmp = String.format("%-10s %-12.2f     %12.2f\n", Utils.poravnaj((String) m.get("tgname"), 10), m.get("bs_price"), m.get("group_price"));
                    tmp += String.format("            %-10.2f %-10.2f       \n", m.get("pdv"), m.get("pnp"));
                    x[0] = (String) x[0] + tmp;
                    suma = suma.add((BigDecimal) m.get("group_price"));
                    sumaPDV = sumaPDV.add((BigDecimal) m.get("pdv"));
                    sumaPNP = sumaPNP.add((BigDecimal) m.get("pnp"));
                } else {
                    x[0] = (String) x[0] + String.format("%-8s %-12.2f%-7.2f%12.2f\n", Utils.poravnaj((String) m.get("tgname"), 8), m.get("bs_price"), m.get("pnp"), m.get("group_price"));
                    suma = suma.add((BigDecimal) m.get("group_price"));
                    sumaPNP = sumaPNP.add((BigDecimal) m.get("pnp"));
                }
            }
            x[0] = (String) x[0] + "----------------------------------------\n";
            if (UgoConfig.readBoolGlobal("duty.free")) {
                x[0] = (String) x[0] + String.format("Ukupno %3s: %-9.2f  %-7.2f %10.2f\n", Utils.valuta(), sumaPDV, sumaPNP, suma);
            } else {
                x[0] = (String) x[0] + String.format("Ukupno %3s:          %-7.2f%12.2f\n", Utils.valuta(), sumaPNP, suma);
            }
        }

        // The sums are added even when the table is empty, so a day without sales contributes
        // zeros to the accumulator.
        x[1] = ((BigDecimal) x[1]).add(suma);
        x[2] = ((BigDecimal) x[2]).add(sumaPDV);
        x[3] = ((BigDecimal) x[3]).add(sumaPNP);


    }

    /**
     * Turnover recap for a date window: one recap table per day (sum false) or a single table for
     * the whole range (sum true). Then come e-invoices, totals, the tax recap, the tips recap and
     * turnover per payment type and waiter. The sales id range of the whole window drives the
     * single table and all the later sections.
     */
    @Override
    public String makeRekapit(Date date1, Date date2, boolean sum) {
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        BigDecimal suma = BigDecimal.ZERO;
        BigDecimal sumaPDV = BigDecimal.ZERO;
        BigDecimal sumaPNP = BigDecimal.ZERO;

        // No user is passed, so the range spans all users' sales.
        int[] gg = vratiGraniceRacuna(date1, date2, null);
        int sliderFrom = gg[0];
        int sliderTo = gg[1];

        text += "Rekapitulacija prometa za razdoblje\nod " + Utils.dateFormat.format(date1) + "\ndo " + Utils.dateFormat.format(date2) + "\n";
        text += "Brojevi računa od " + sliderFrom + " do " + sliderTo + "\n";

        Object[] xx = new Object[4];
        xx[0] = text;
        xx[1] = suma;
        xx[2] = sumaPDV;
        xx[3] = sumaPNP;


        Calendar start = Calendar.getInstance();
        start.setTime(date1);
        Calendar end = Calendar.getInstance();
        end.setTime(date2);

        Calendar tmpCal = Calendar.getInstance();
        if (!sum) {
            // Each day window starts at start's time of day and ends one second before the same
            // time on the next day; with a date1 at midnight that is a full calendar day. The loop
            // runs while start is not after end, so a window also starts on the end date.
            while (!start.after(end)) {
                tmpCal.setTime(start.getTime());
                tmpCal.add(Calendar.DATE, 1);
                tmpCal.add(Calendar.SECOND, -1);
                xx[0] += "========================================\n";
                xx[0] += "DATUM: " + Utils.dateFormat.format(start.getTime()) + "\n";
                xx[0] += "----------------------------------------\n";
                // A day without sales gets {0, 0}, which rekapitHlp turns into no table, leaving
                // only the date heading.
                int[] g = vratiGraniceRacuna(start.getTime(), tmpCal.getTime(), null);
                rekapitHlp(xx, g[0], g[1]);
                start.add(Calendar.DATE, 1);
            }
        } else {
            // One combined table: rekapitHlp groups the whole id range by tax group without
            // per-day headings.
            xx[0] += "========================================\n";
            rekapitHlp(xx, sliderFrom, sliderTo);
        }


        text = (String) xx[0];
        suma = (BigDecimal) xx[1];
        sumaPDV = (BigDecimal) xx[2];
        sumaPNP = (BigDecimal) xx[3];
        
        
     // Query 1: Promet po načinu plaćanja i konobaru
        String sqlPrometPoKonobaruINacinu = "SELECT pt.full_name AS nacin_placanja, pt.type AS pt_type, u.full_name AS konobar, SUM(si.price) AS ukupno " +
                "FROM sale_items si " +
                "JOIN sales s ON si.sale_id = s.id " +
                "JOIN users u ON s.user_id = u.id " +
                "JOIN payment_types pt ON s.payment_type_id = pt.id " +
                "WHERE s.id >= '" + sliderFrom + "' AND s.id <= '" + sliderTo + "' " +
                "GROUP BY pt.type, u.id " +
                "ORDER BY pt.type, u.full_name";

        // The same turnover-per-waiter listing as in the daily report, but over all users of the
        // window's id range.
        List<Map> prometPoKonobaruResults = Base.findAll(sqlPrometPoKonobaruINacinu);
        String prometText = "";
        
        if (!prometPoKonobaruResults.isEmpty()) {
            prometText += "PROMET PO NAČINU PLAĆANJA I KONOBARU\n";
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

     // Query 2: ukupna napojnica po korisniku
        String sql = "SELECT u.full_name AS full_name, u.oib, SUM(t.iznos) AS ukupan_iznos_tips FROM users u JOIN tips t ON u.id = t.user_id WHERE DATE(t.date) BETWEEN '" + pretvoriDatum(Utils.dateFormat.format(date1)) + "' AND '" + pretvoriDatum(Utils.dateFormat.format(date2)) + "' GROUP BY t.user_id";

        // Query 3: Get ukupan iznos tips po nacinu placanja 
        String sqlPoNacinuPlacanja = "SELECT p.full_name AS full_name, p.type, SUM(t.iznos) AS ukupan_iznos_tips FROM payment_types p JOIN tips t ON p.id = t.payment_type_id WHERE DATE(t.date) BETWEEN '" + pretvoriDatum(Utils.dateFormat.format(date1)) + "' AND '" + pretvoriDatum(Utils.dateFormat.format(date2)) + "' GROUP BY p.type";

        String sqlUserPoNacinuPlacanja = "SELECT \n" +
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
                "        DATE(t.date) BETWEEN '" + pretvoriDatum(Utils.dateFormat.format(date1)) + "' AND '" + pretvoriDatum(Utils.dateFormat.format(date2)) + "' \n" +
                "    GROUP BY \n" +
                "        u.id, p.type\n" +
                ") AS subquery GROUP BY user_full_name;";
        
        
       
        
        // dio koda rekapitulacija napojnice na osnovi korisnika i ukupno obracunate napojnice
        String napojnicaText = "";
        napojnicaText += "Rekapitulacija napojnice-----------iznos\n";
        
       
        // The same per-user tips summary as in the daily report, over whole days date1–date2.
        List<Map> resultsDetaljiUser = Base.findAll(sqlUserPoNacinuPlacanja);

        for (Map result : resultsDetaljiUser) {
            String fullname = (String) result.get("user_full_name");
            String rezultatByType = (String) result.get("rezultat");

            // konobar kojem je ukupna napojnica nula se ne ispisuje
            if (!sadrziUk0(rezultatByType)) {
                napojnicaText += fullname + " " + rezultatByType + "\n";
            }
        }

        // Per-user totals only feed the overall tips sum; names and OIB values are read but not
        // printed.
        List<Map> results = Base.findAll(sql);
        BigDecimal ukupnoNapojnica = BigDecimal.ZERO;
        for (Map result : results) {
            String fullname = (String) result.get("full_name");
            String oib = (String) result.get("oib");
            BigDecimal ukupanIznosTips = (BigDecimal) result.get("ukupan_iznos_tips");

            ukupnoNapojnica = ukupanIznosTips != null ? ukupnoNapojnica.add(ukupanIznosTips) : ukupnoNapojnica;
        }

        // ovdje se ispisuje ukupna obracunata napojnica
        napojnicaText += String.format("UK.IZNOS..NAP............%15.2f\n", ukupnoNapojnica);

        // Execute the third query
        List<Map> resultsByPaymentType = Base.findAll(sqlPoNacinuPlacanja);

        for (Map result : resultsByPaymentType) {
            String nazivNacinPlacanja = (String) result.get("full_name");
            BigDecimal ukupanIznosTips = (BigDecimal) result.get("ukupan_iznos_tips");

            if (ukupanIznosTips != null) {
            	napojnicaText += String.format("%-25s%15.2f\n", nazivPlacanja(nazivNacinPlacanja), ukupanIznosTips);
            }
        }
        
        // Dohvati sumu E-RAČUNA sa external_status = 'FISCALIZATION:OK' ili 'FISCALIZATION_PAYMENT_REPORT:OK'
        String dfromEracun = new SimpleDateFormat("yyyy-MM-dd").format(date1);
        String dtoEracun = new SimpleDateFormat("yyyy-MM-dd").format(date2);
        // The same fiscalized e-invoice filter as in the daily and payment-type reports, over
        // whole days.
        String sqlEracun = "SELECT COALESCE(SUM(iznos), 0) AS suma_eracun FROM eracun WHERE (external_status = 'FISCALIZATION:OK' OR external_status = 'FISCALIZATION_PAYMENT_REPORT:OK') AND (tip_poruke IS NULL OR tip_poruke != 'Kopija') AND DATE(sent_at) >= '" + dfromEracun + "' AND DATE(sent_at) <= '" + dtoEracun + "'";
        List<Map> eracunResult = Base.findAll(sqlEracun);
        BigDecimal sumaEracun = BigDecimal.ZERO;
        if (!eracunResult.isEmpty() && eracunResult.get(0).get("suma_eracun") != null) {
            sumaEracun = (BigDecimal) eracunResult.get(0).get("suma_eracun");
        }
        text += "----------------------------------------\n";
        text += "E-RAČUNI (fiskalizirani)\n";
        text += String.format("UKUPNO F2 %3s: %25.2f\n", Utils.valuta(), sumaEracun);

        text += "----------------------------------------\n";
        text += String.format("U K U P N O .............%15.2f\n", suma);
        text += porezRekapit(sliderFrom, sliderTo);
        text += "----------------------------------------\n";
        text += "SVEUKUPNO\n";
        // SVEUKUPNO is the sales gross total plus the fiscalized e-invoices; tips are shown
        // separately below and are not included.
        text += String.format("UKUPNO + UKUPNO F2 %3s %11.2f\n", Utils.valuta(), suma.add(sumaEracun));
        text += "========================================\n";
        text += napojnicaText;
        
        // Dodaj promet po načinu plaćanja i konobaru ako postoji
        if (!prometText.isEmpty()) {
            text += "\n" + prometText;
        }
        
        text += "@@C\n";
        return text;
    }

    /**
     * Maps a payment type's full name to a fixed label by its first three characters,
     * case-sensitive: GOT, KAR, Tra and Ost; any other prefix gives Greska. type must be at least
     * three characters long, since a shorter string makes substring throw.
     */
    private String nazivPlacanja(String type){
    	String ret = "Greska";
    	switch (type.substring(0, 3)) {
        case "GOT":
            ret = "UK. GOTOVINA";
            break;
        case "KAR":
        	ret = "UK. KARTICA";
            break;
        case "Tra":
        	ret = "UK. VIRMAN";
            break;
        case "Ost":
        	ret = "UK. OSTALO";
            break;
        default:
        	ret = "Greska";
            break;
    }
    	return ret;
    }
    
    /**
     * Converts dd.MM.yyyy text to yyyy-MM-dd for SQL date comparison. Any other shape, or a date
     * that does not exist, makes LocalDate.parse throw DateTimeParseException, which propagates to
     * the report caller.
     */
    public static String pretvoriDatum(String stariFormat) {
        // Kreiraj DateTimeFormatter za stari i novi format datuma
        DateTimeFormatter stariFormater = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        LocalDate datum = LocalDate.parse(stariFormat, stariFormater);
        DateTimeFormatter noviFormater = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // Vraćanje datuma u novom formatu
        return datum.format(noviFormater);
    }

    /**
     * PNP report for the days from–to: base and PNP per tax group from sales with a non-zero
     * tax_2, plus e-invoice lines when includeERacun is set. Groups whose name contains Alkoholno
     * are shown indented and get one subtotal.
     */
    @Override
    public String makePNP(Date from, Date to) {
        // user is fixed at null, so the user-filter parts of the queries below never apply.
        User user = null;
        String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
        String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);

        String text = commonHeaderString();
        text += "----------------------------------------\n";
        text += "Porez na potrošnju za period od " + Utils.dateFormat.format(from) + " do " + Utils.dateFormat.format(to) + "\n";

        // E-invoice lines are treated as amounts that include PNP: line_extension_amount 103.00
        // with tax_2 3 splits into base 100.00 and PNP 3.00. They merge with the sales rows
        // through the outer GROUP BY id, name, tax.
        String eracunPart = includeERacun ? "UNION ALL SELECT t.id as id,t.name as name,t.tax_2 as tax,SUM(es.line_extension_amount*100/(100+t.tax_2)) as base,SUM(es.line_extension_amount*t.tax_2/(100+t.tax_2)) as pnp " +
                "FROM eracun_stavke es INNER JOIN products p ON es.product_id=p.id INNER JOIN tax_groups t ON p.tax_group_id=t.id INNER JOIN eracun e ON es.eracun_id=e.id " +
                "WHERE es.product_id IS NOT NULL AND t.tax_2>0 AND (e.tip_poruke IS NULL OR e.tip_poruke!='Kopija') AND DATE(e.sent_at)>='" + dfrom + "' AND DATE(e.sent_at)<='" + dto + "' AND e.external_status IN ('FISCALIZATION:OK','FISCALIZATION_PAYMENT_REPORT:OK','FISCALIZATION_PAYMENT_REPORT:ERROR','FISCALIZATION_REJECTION_REPORT:OK','FISCALIZATION_REJECTION_REPORT:ERROR','FISCALIZATION_NOT_DELIVERED_REPORT:OK') GROUP BY t.id"
                : "";
        // The duty-free variant removes both rates from the price and also requires the tax
        // group's tax_2 to be non-zero; the other variant only requires the item's own tax_2.
        String sql = UgoConfig.readBoolGlobal("duty.free") ?
                "SELECT id,name,tax,SUM(base) as base,SUM(pnp) as pnp FROM (" +
                "SELECT t.id as id,t.name as name,si.tax_2 as tax,sum(si.price*100/(100+si.tax_1+si.tax_2)) as base,sum(si.tax_2*si.price/(100+si.tax_1+si.tax_2)) as pnp " +
                "FROM sale_items si left join products p on si.product_id=p.id left join tax_groups t on p.tax_group_id=t.id left join sales s on si.sale_id=s.id " +
                "WHERE DATE(s.`date`) >='" + dfrom + "' AND DATE(s.`date`) <='" + dto + "' AND si.tax_2<>0 AND t.tax_2<>0 " +
                (user != null ? "AND s.user_id=" + user.getInteger("id") + " " : "") + "group by t.id " + eracunPart + ") combined GROUP BY id,name,tax ORDER BY id"

                : "SELECT id,name,tax,SUM(base) as base,SUM(pnp) as pnp FROM (" +
                "SELECT t.id as id,t.name as name,si.tax_2 as tax,sum(si.price*100/(100+si.tax_2)) as base,sum(si.tax_2*si.price/(100+si.tax_2)) as pnp " +
                "FROM sale_items si left join products p on si.product_id=p.id left join tax_groups t on p.tax_group_id=t.id left join sales s on si.sale_id=s.id " +
                "WHERE DATE(s.`date`) >='" + dfrom + "' AND DATE(s.`date`) <='" + dto + "' AND si.tax_2<>0 " +
                (user != null ? "AND s.user_id=" + user.getInteger("id") + " " : "") + "group by t.id " + eracunPart + ") combined GROUP BY id,name,tax ORDER BY id";

        List<Map> lista = Base.findAll(sql);

        int i = 0;

        Boolean alcDone = false; // flag to track if the "Ukupno Zestoko" line has been printed

        BigDecimal sumaRekap = BigDecimal.ZERO;
        BigDecimal sumaPnp = BigDecimal.ZERO;

        BigDecimal sumaAlc = BigDecimal.ZERO;
        BigDecimal sumaAlcPnp = BigDecimal.ZERO;
        Object alcTax = null;

        // Each group takes two lines: sequence number and name, then base, rate and amount.
        text += "RB Grupa\nOsnovica   Stopa     Iznos\n@@L\n";
        boolean blankRowAdded = false;
        for (Map x : lista) {                    
        	// Alkoholno groups are also summed separately; alcTax keeps the rate of the last such
        	// group seen and is used on the subtotal line.
        	if (x.get("name").toString().contains("Alkoholno")) {
        	  sumaAlc = sumaAlc.add((BigDecimal) x.get("base"));
        	  alcTax = x.get("tax");
        	  sumaAlcPnp = sumaAlcPnp.add((BigDecimal) x.get("pnp"));      
        	}
        	

            // The Ukupno Zestoko subtotal is emitted once, just before the first Pivo or
            // Bezalkoholna row that follows a non-zero alcohol sum, and takes the next sequence
            // number. Rows are ordered by tax group id, so the subtotal appears only if such a row
            // comes after the alcohol groups.
            if (!sumaAlc.equals(BigDecimal.ZERO) && !alcDone && (x.get("name").equals("Pivo") 
            		|| x.get("name").equals("Bezalkoholna"))) {
            	i++;
            	text += String.format("%-3d%s\n%19.2f%10.2f%%%,10.2f\n\n", i, "Ukupno Zestoko", sumaAlc, alcTax, sumaAlcPnp );
            	alcDone = true;
            } 
            
            if (x.get("name").toString().contains("Alkoholno")) {
	            if (!blankRowAdded) {
	            	blankRowAdded = true;
	            }
	            // Alcohol groups are printed indented and without a number, so the counter i
	            // counts only the other groups and the subtotal.
	            text += String.format("%3s%s\n%8.2f%7.2f%%%,10.2f\n", " ", x.get("name"), x.get("base"), x.get("tax"), x.get("pnp"));
		                
		    } else {
		        i++;
		        text += String.format("%-3d%s\n%19.2f%10.2f%%%,10.2f\n\n", i, x.get("name"), x.get("base"), x.get("tax"), x.get("pnp"));
		    }
		        // Every row, alcohol or not, adds into the grand totals; the subtotal is shown
		        // alongside and is not subtracted.
		        sumaRekap = sumaRekap.add((BigDecimal) x.get("base"));
		        sumaPnp = sumaPnp.add((BigDecimal) x.get("pnp"));
        }
        
        
        text += "----------------------------------------\n";
        // The grand total is the base, not the gross, summed over all groups and e-invoice lines.
        text += String.format("U K U P N O .............. %13.2f\n", sumaRekap);
        text += String.format("Ukupno PNP  .............. %13.2f\n", sumaPnp);
        text += "========================================\n";

        text += "@@C\n";

        return text;
    }
    
    /**
     * Lists every product with its normative: the articles from product_items with their amounts
     * to three decimals and each article's unit.
     */
    @Override
    public String makeAllArticles() {
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        text += "Lista normativa: \n\n";
        text += "         Naziv                 Kol. Jed. \n";
        text += "----------------------------------------\n";

        List<Product> sviProdukti = Product.findAll();

        int i = 1;
        
        for (Product p : sviProdukti) {
        	text += String.format("%-3d %s \n", i++, p.getString("name_long"));
        	// Runs one query per product and one lookup per article line.
        	List<ProductItem> prodItems = ProductItem.find("product_id="+p.getId());
        	for (ProductItem pi : prodItems) {
        		Article ar = Article.findById(pi.get("article_id"));
        		text += String.format("       - %-20s %,5.3f %s \n", ar.getString("name"), pi.get("amount"), ar.getString("unit"));
        	}        	
        }
        
        
        
        
        text += "========================================\n";
        text += "@@C\n";
        return text;
    }
	

	/**
	 * Price list of products. tax_id 0 means all tax groups, ordered by group and/or long name
	 * depending on the two flags. Any other tax_id lists only that group, ordered by name when
	 * checkedABC is set.
	 */
	@Override
    public String makePriceList(int tax_id, boolean chechedTax, boolean checkedABC) {
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        text += "Lista normativa sa cijenama: \n\n";
        text += "Naziv                       Cijena [" + Utils.valuta() + "]\n";

        text += "----------------------------------------\n";

        List<Product> produktiZaPrikaz;

        if (tax_id == 0) {
            if (chechedTax && checkedABC)
                produktiZaPrikaz = Product.findBySQL("select * from Products order by tax_group_id,name_long");
            else if (chechedTax && !checkedABC)
                produktiZaPrikaz = Product.findBySQL("select * from Products order by tax_group_id");

            else if (!chechedTax && checkedABC)
                produktiZaPrikaz = Product.findBySQL("select * from Products order by name_long");

            else produktiZaPrikaz = Product.findAll();
        } else {
            if (checkedABC)
                produktiZaPrikaz = Product.findBySQL("select * from Products where tax_group_id=" + tax_id + " order by name_long");
            else produktiZaPrikaz = Product.find("tax_group_id=" + tax_id);
        }


        new BigDecimal(UgoConfig.readGlobal("general.euro_exchange_rate"));
        for (Product p : produktiZaPrikaz) {
            // Prices print as stored in products, with two decimals and a 32-character name
            // column.
            text += String.format("%-32s%8.2f\n", p.getString("name_long"), p.getBigDecimal("price"));
        }
        text += "========================================\n";

        text += "@@C\n";
        return text;
    }

    /**
     * Current stock list of articles with their total value at purchase price, built inside a
     * transaction. The transaction is committed on success and rolled back before any
     * RuntimeException is rethrown.
     */
    @Override
    public String makeStorage(Integer taxId, boolean TaxChecked) {
        Base.openTransaction();
        try {
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        // The printed time is when the list was built, not a stored date.
        String timeStamp= new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss").format(Calendar.getInstance().getTime());
        text += "Stanje skladista: \n";
        text += String.format("DATUM I VRIJEME: %s \n\n", timeStamp);
        text += "Naziv                      Kol.     Jed.\n";
        text += "----------------------------------------\n";

        List<Article> artikliZaPrikaz;

        // taxId 0 means all articles, ordered by tax group and name when TaxChecked is set and by
        // name otherwise; any other id lists that group only.
        if (taxId == 0) {
            if (TaxChecked)
                artikliZaPrikaz = Article.findBySQL("select * from Articles order by tax_group_id, name");
            else artikliZaPrikaz = Article.findBySQL("select * from Articles order by name");
        } else {
            artikliZaPrikaz = Article.find("tax_group_id=" + taxId);
        }
        BigDecimal sumPriceBuy = BigDecimal.ZERO;

        for (Article a : artikliZaPrikaz) {
            // refresh reloads each article, so the printed amount is the row's current value
            // rather than what the list query fetched.
            a.refresh();

            text += String.format("%-27s%-9.2f%s\n", a.getString("name"), a.getBigDecimal("amount"), a.getString("unit"));
            // An article with a null amount is printed but adds nothing to the value.
            if((a.getBigDecimal("amount") != null))
            sumPriceBuy = sumPriceBuy.add(a.getBigDecimal("price_buy").multiply(a.getBigDecimal("amount")));
        }
        text += "========================================\n";
        text += String.format("Ukupno stanje po NC:      %10.2f %3s \n",sumPriceBuy, Utils.valuta());

        text += "@@C\n";
        Base.commitTransaction();
        return text;
        } catch (RuntimeException e) {
            Base.rollbackTransaction();
            throw e;
        }
    }

    /**
     * Stock as at a past moment: cal is only the label printed, while dateUpit is the instant
     * compared in SQL. detailedView adds purchase (NC) and selling (PC) prices and values per
     * article.
     */
    @Override
    public String makeStorageOnDay(Integer taxId, boolean TaxChecked, String cal, String dateUpit, Boolean detailedView) {
        Base.openTransaction();
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        String timeStamp=cal;
        String zaUpit=dateUpit;
        text += "Stanje skladista: \n";
        text += String.format("DATUM I VRIJEME: %s \n\n", timeStamp);
        // The two layouts differ in columns: name, quantity and unit, or name with NC values on
        // one line and unit with PC values on the next.
        if (!detailedView) {
            text += "Naziv                      Kol.     Jed.\n";
        } else {
            text += "Naziv             Kol.    NC   Ukupno NC\n";
            text += "           j.mj.          PC   Ukupno PC\n";
        }
        text += "----------------------------------------\n";

        List<Article> artikliZaPrikaz;

        // Each article's amount at dateUpit is rebuilt from today's stock: receiving quantities
        // dated after the moment (not canceled) are subtracted, and sales consumption after it,
        // through product_items, is added back. Example: 10 now, 4 received later and 3 consumed
        // later gives 10 − 4 + 3 = 9. Missing sums count as 0 through IFNULL.
        if (taxId == 0) {
            if (TaxChecked)
                artikliZaPrikaz = Article.findBySQL("SELECT " +
                        "`id`, " +
                        "`barcode`, " +
                        "`tax_group_id`, " +
                        "`name`, " +
                        "(select (-IFNULL((select sum(amount) from receivings r,receiving_items ri where ri.receiving_id=r.id and canceled=0 and r.document_date>'"+zaUpit+"' and  article_id=a.id),0)+" +
                        "IFNULL((select sum(si.amount*pi.amount) from sales s,sale_items si,products p,product_items pi where si.sale_id=s.id and s.id is not null and si.product_id=p.id and pi.product_id=p.id and s.date>'"+zaUpit+"' and pi.article_id=a.id),0))+IFNULL(a.amount,0)) as `amount`, " +
                        "`price_buy` , " +
                        "`price_sell`, " +
                        "`unit`, " +
                        "`display`, " +
                        "`feedback_compensation`, " +
                        "`isService` " +
                        "FROM `articles` a " +
                        "order by tax_group_id, name");

            else
                artikliZaPrikaz = Article.findBySQL("SELECT " +
                        "`id`, " +
                        "`barcode`, " +
                        "`tax_group_id`, " +
                        "`name`, " +
                        "(select (-IFNULL((select sum(amount) from receivings r,receiving_items ri where ri.receiving_id=r.id and canceled=0 and r.document_date>'"+zaUpit+"' and  article_id=a.id),0)+" +
                        "IFNULL((select sum(si.amount*pi.amount) from sales s,sale_items si,products p,product_items pi where si.sale_id=s.id and s.id is not null and si.product_id=p.id and pi.product_id=p.id and s.date>'"+zaUpit+"' and pi.article_id=a.id),0))++IFNULL(a.amount,0)) as `amount` , " +
                        "`price_buy` , " +
                        "`price_sell`, " +
                        "`unit`, " +
                        "`display`, " +
                        "`feedback_compensation`, " +
                        "`isService` " +
                        "FROM `articles` a " +
                        "order by name");
        } else {
            artikliZaPrikaz = Article.findBySQL("SELECT " +
                    "`id`, " +
                    "`barcode`, " +
                    "`tax_group_id`, " +
                    "`name`, " +
                    "(select (-IFNULL((select sum(amount) from receivings r,receiving_items ri where ri.receiving_id=r.id and canceled=0 and r.document_date>'"+zaUpit+"' and  article_id=a.id),0)+" +
                    "IFNULL((select sum(si.amount*pi.amount) from sales s,sale_items si,products p,product_items pi where si.sale_id=s.id and s.id is not null and si.product_id=p.id and pi.product_id=p.id and s.date>'"+zaUpit+"' and pi.article_id=a.id),0))++IFNULL(a.amount,0)) as `amount` ," +
                    "`price_buy`, " +
                    "`price_sell`, " +
                    "`unit`, " +
                    "`display`, " +
                    "`feedback_compensation`, " +
                    "`isService` " +
                    "FROM `articles` a where tax_group_id="+taxId);
        }
        BigDecimal sumPriceBuy = BigDecimal.ZERO;
        BigDecimal sumPriceSell = BigDecimal.ZERO;

        for (Article a : artikliZaPrikaz) {
            if (!detailedView) {
                text += String.format("%-27s%-9.4f%s\n", a.getString("name"), a.getBigDecimal("amount"), a.getString("unit"));
            } else {
                text += String.format("%-15s%7.2f%8.2f %9.2f\n", Utils.poravnaj(a.getString("name"), 14), a.getBigDecimal("amount"), a.getBigDecimal("price_buy"), (a.getBigDecimal("amount") != null ? a.getBigDecimal("amount").multiply(a.getBigDecimal("price_buy")) : BigDecimal.ZERO));
                text += String.format("    %11s %14.2f %9.2f\n", a.getString("unit"), a.getBigDecimal("price_sell"), (a.getBigDecimal("amount") != null ? a.getBigDecimal("amount").multiply(a.getBigDecimal("price_sell")) : BigDecimal.ZERO));
                if ((a.getBigDecimal("amount") != null) && (a.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0))
                    sumPriceSell = sumPriceSell.add(a.getBigDecimal("price_sell").multiply(a.getBigDecimal("amount")));
            }
            // Only positive amounts count toward the NC and PC totals, so negative stock is listed
            // but not valued; the per-line values in detailed view still show the negative
            // products.
            if ((a.getBigDecimal("amount") != null) && (a.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0))
                sumPriceBuy = sumPriceBuy.add(a.getBigDecimal("price_buy").multiply(a.getBigDecimal("amount")));
        }

        text += "========================================\n";
        text += String.format("Ukupno stanje po NC:      %10.2f %3s \n", sumPriceBuy, Utils.valuta());
        // The PC total is printed only in detailed view, the only mode in which it is accumulated.
        if (detailedView) {
            text += String.format("Ukupno stanje po PC:       %10.2f %3s \n", sumPriceSell, Utils.valuta());
        }

        text += "@@C\n";
        Base.commitTransaction();
        return text;
    }

    /**
     * Receiving document (Primka, Otpis, Povratnica, Medjuskl. or Inventura, for type 0–4). It
     * prints per-item purchase, cost and selling figures, a deposit summary, totals per tax group
     * and the document's stored cost fields.
     */
    @Override
    public String makeReceiving(int id, boolean forPrint) {
        Receiving rec = Receiving.findById(id);
        String text = commonHeaderString();
        text += "----------------------------------------\n";
        // A missing or unparseable document date only prints the exception message to standard
        // output and drops the date line; the rest of the document is still built.
        try {
            String timeStamp = new SimpleDateFormat("dd.MM.yyyy").format(rec.getDate("document_date"));
            text += String.format("Datum dokumenta: %s \n", timeStamp);
        } catch (Exception e) { System.out.println(e.getMessage()); }
        text += "----------------------------------------\n";

        String type = new String();
        String internalNumber = new String();

        // type picks the label and the internal-number column to read; a type outside 0–4 leaves
        // both empty, so no internal-number line is printed.
        switch (rec.getInteger("type")) {
            case 0:
                type = "Primka";
                internalNumber = rec.getString("broj_primka");
                break;
            case 1:
                type = "Otpis";
                internalNumber = rec.getString("broj_otpis");
                break;
            case 2:
                type = "Povratnica";
                internalNumber = rec.getString("broj_povratnica");
                break;
            case 3:
                type = "Medjuskl.";
                internalNumber = rec.getString("broj_medjuskladisnica");
                break;
            case 4:
                type = "Inventura";
                internalNumber = rec.getString("broj_inventura");
                break;
        }

        // With no external number the line still prints, with a blank in place of the number.
        text += "Račun/optemnica " + (Utils.exists(rec.getString("number")) ? rec.getString("number") : " ") + "\n";
        if (Utils.exists(internalNumber)) {
            text += String.format(type + " interni broj:  %s\n", internalNumber);
        }

        if (rec.getDate("created") != null) {
            text += String.format("Datum unosa: %s    - %s\n", new SimpleDateFormat("dd.MM.yyyy.").format(rec.getDate("created")), rec.getInteger("id"));
        }
        
        String ime = null;
        // A receiving without a supplier prints nepoznat.
        if (rec.getInteger("supplier_id") != null) {
            ime = Supplier.findById(rec.getInteger("supplier_id")).getString("name");
        }else {
        	ime = "nepoznat";
        }
        
        text += String.format("Dobavljač:    %s\n", ime );
        text += "========================================\n\n";

        // Deposit rates are grouped under a text key formatted with a dot and two decimals, so 0.1
        // and 0.10 share one key whatever the default locale.
        DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance();
        decimalSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("#0.00", decimalSymbols);
        BigDecimal sto = new BigDecimal(100);
        BigDecimal sumUkupnoPC = BigDecimal.ZERO;
        BigDecimal sumMarzaUkupno = BigDecimal.ZERO;


        HashMap<String, BigDecimal> povratneNaknade = new HashMap<>();
        List<ReceivingItem> recItems = ReceivingItem.find("receiving_id=" + rec.getId());
        // Each item gets its own block: header, quantity, the NC line, an optional margin block,
        // the PC line and a separator.
        for (int i = 0; i < recItems.size(); i++) {
            Article artikl = Article.findById(recItems.get(i).getInteger("article_id"));
            text += "Šifra         Artikal           Kol.  \n";
            text += "----------------------------------------\n";
            String articleBarcode = artikl.getString("barcode");
            articleBarcode = articleBarcode != null ? articleBarcode : " ";
            String articleName = artikl.getString("name");
            text += String.format("%-12s %-18s %-8.2f\n", articleBarcode, Utils.poravnaj(articleName, 18), recItems.get(i).getBigDecimal("amount"));
            text += "\n";

            BigDecimal sumNC = BigDecimal.ZERO;
            text += "----------------------------------------\n";
            text += "NC      TR       NC-R+T      Ukupno NC  \n";
            text += "----------------------------------------\n";
            BigDecimal tmpDiscount = BigDecimal.ZERO;
            if (recItems.get(i).getBigDecimal("discount") != null) {
                tmpDiscount = recItems.get(i).getBigDecimal("discount");
            }
            // Discounted, cost-adjusted unit price: (100 − discount)/100 × price_buy ×
            // koef_troska. Worked case: discount 10, price_buy 20.00 and koef_troska 1.05 give 0.9
            // × 20 × 1.05 = 18.90. A null discount counts as 0, and division by 100 always
            // terminates.
            BigDecimal popusteno = (sto.subtract(tmpDiscount)).divide(sto).multiply(recItems.get(i).getBigDecimal("price_buy"));
            popusteno = popusteno.multiply(recItems.get(i).getBigDecimal("koef_troska"));


            // Ukupno NC on this line is price_buy × amount before the discount and cost factor,
            // while the per-tax-group totals further down use the discounted price without the
            // cost factor.
            sumNC = sumNC.add((recItems.get(i).getBigDecimal("price_buy")).multiply(recItems.get(i).getBigDecimal("amount")));
            text += String.format("%-7.2f %-2.2f     %-11.2f  %-5.2f\n", recItems.get(i).getBigDecimal("price_buy"), recItems.get(i).getBigDecimal("koef_troska"), popusteno, sumNC);

            // Margin totals always accumulate, even when forPrint hides the margin block.
            BigDecimal marza = recItems.get(i).getBigDecimal("marza_per_receiving");
            sumMarzaUkupno = sumMarzaUkupno.add(marza);
            if (forPrint) {
                text += "\n";
                text += "----------------------------------------\n";
                text += "Marža         Marža%      Marža uk.  \n";
                text += "----------------------------------------\n";
                text += String.format("%-13.2f %-11.2f %-8.2f\n", recItems.get(i).getBigDecimal("marza_per_unit"), recItems.get(i).getBigDecimal("marza_percent"), marza);
            }
            text += "\n";

            BigDecimal sumPC = BigDecimal.ZERO;
            text += "----------------------------------------\n";
            text += "PC            Ukupno PC           \n";
            text += "----------------------------------------\n";
            // Selling value per item is price_sell × amount; it feeds Sve ukupno po PC.
            sumPC = sumPC.add((recItems.get(i).getBigDecimal("price_sell")).multiply(recItems.get(i).getBigDecimal("amount")));
            sumUkupnoPC = sumUkupnoPC.add(sumPC);
            text += String.format("%-13.2f %-12.2f\n", recItems.get(i).getBigDecimal("price_sell"), sumPC);
            text += "\n\n";
            text += "========================================\n";

            // Quantities are summed per deposit rate: 24 and 12 units at rate 0.10 collect 36
            // under key 0.10.
            String povnStapka = decimalFormat.format(artikl.getBigDecimal("feedback_compensation"));
            if (!povratneNaknade.containsKey(povnStapka)) {
                povratneNaknade.put(povnStapka, BigDecimal.ZERO);
            }
            povratneNaknade.put(povnStapka, povratneNaknade.get(povnStapka).add(recItems.get(i).getBigDecimal("amount")));
        }

        text += "\n";
        text += "----------------------------------------\n";

        // Zero-rate items are dropped, and the deposit block prints only for type 0. A single rate
        // prints on one line (0.10 x 36.00 = 3.60); several rates print one line each plus their
        // sum, in HashMap order.
        povratneNaknade.remove("0.00");
        if (povratneNaknade.size() > 0 && rec.getInteger("type") == 0) {
            if (povratneNaknade.size() == 1) {
                Map.Entry<String, BigDecimal> entry = povratneNaknade.entrySet().iterator().next();
                BigDecimal pn = new BigDecimal(entry.getKey());
                BigDecimal pnAmount = pn.multiply(entry.getValue());
                text += String.format("Povratna naknada:%5.2f x %6.2f = %6.2f\n", pn, entry.getValue(), pnAmount);
            } else {
                text += "Povratna naknada:\n";
                BigDecimal povnTotal = BigDecimal.ZERO;
                for (String povn : povratneNaknade.keySet()) {
                    BigDecimal pn = new BigDecimal(povn);
                    BigDecimal pnAmount = pn.multiply(povratneNaknade.get(povn));
                    text += String.format("%5.2f x %6.2f = %6.2f\n", pn, povratneNaknade.get(povn), pnAmount);
                    povnTotal = povnTotal.add(pnAmount);
                }
                text += "               --------\n";
                text += String.format("%23.2f\n", povnTotal);
            }
            text += "\n";
            text += "----------------------------------------\n";
        }

        // For each tax group, sums amount × discounted price over the items whose article belongs
        // to that group. Every group adds to sveUkupno, even when its line is not printed.
        BigDecimal sveUkupno = BigDecimal.ZERO;
        List<TaxGroup> allTaxGroups = TaxGroup.findAll();

        for (TaxGroup x : allTaxGroups) {
            BigDecimal sum = BigDecimal.ZERO;

            for (int i = 0; i < recItems.size(); i++) {
                // The article is looked up again for every item and every tax group, so this costs
                // one query per item per group.
                if (x.getInteger("id").equals(Article.findById(recItems.get(i).getInteger("article_id")).getInteger("tax_group_id"))) {
                    BigDecimal tmpDiscount = recItems.get(i).getBigDecimal("discount") != null ? recItems.get(i).getBigDecimal("discount") : BigDecimal.ZERO;
                    BigDecimal popusteno = (sto.subtract(tmpDiscount)).divide(sto).multiply(recItems.get(i).getBigDecimal("price_buy"));
                    sum = sum.add((recItems.get(i).getBigDecimal("amount")).multiply(popusteno));
                }
            }

            // Only groups with these exact names print a line: PDV 5% only when non-zero, the
            // others also when zero.
            if ((x.getString("name").compareTo("PDV 5%") == 0 && (sum.compareTo(BigDecimal.ZERO)) != 0)
                    || x.getString("name").compareTo("PDV 25%") == 0
                    || x.getString("name").compareTo("PDV-USL 25%") == 0
                    || x.getString("name").compareTo("PDV 10%") == 0
                    || x.getString("name").compareTo("PDV 0%") == 0
                    || x.getString("name").compareTo("Dostava") == 0)
                text += String.format("Ukupno %s po NC: %.2f\n", x.getString("name"), sum);

            sveUkupno = sveUkupno.add(sum);
        }


        text += "========================================\n";
        text += "Trošak 1: " + rec.getString("trosak1") + "\n";
        text += "Trošak 2: " + rec.getString("trosak2") + "\n";
        text += "Trošak 3: " + rec.getString("trosak3") + "\n";
        text += "Uk. trošak: " + rec.getString("uk_trosak") + "\n";

        // Cost share as a percentage: koef_troska 1.05 gives (1.05 − 1) × 100 = 5.00%.
        BigDecimal trPostotak = (rec.getBigDecimal("koef_troska").subtract(BigDecimal.ONE)).multiply(new BigDecimal(100));
        text += "Zavisni troškovi: " + trPostotak.setScale(2, RoundingMode.HALF_UP) + "%\n";

        text += "Uk. nab. cijena: " + rec.getString("uk_nabavna_cijena") + "\n";

        // Sve ukupno po NC is the sum over all tax groups, so it includes groups whose line was
        // not printed above.
        text += String.format("Sve ukupno po NC: %-8.2f\n", sveUkupno);
        text += String.format("Sve ukupno po PC: %-8.2f\n", sumUkupnoPC);
        text += String.format("Sve ukupno MARŽE: %-8.2f\n", sumMarzaUkupno);

        text += "\n";
        text += "@@C\n";

        return text;
    }

    /**
     * Order slip with prices allowed; delegates with noPrices false.
     */
    @Override
    public String[] makeOrderCook(String stol, List<String[]> lista, String imeKonobara, boolean printUkupno, boolean bell, Printer printer) {
        return makeOrderCook(stol, lista, imeKonobara, printUkupno, bell, false, printer);
    }

    @Override
    public String[] makeOrderCook(String stol, List<String[]> lista, String imeKonobara, boolean printUkupno, boolean bell, boolean noPrices, Printer printer) {
        BigDecimal suma = BigDecimal.ZERO;

        // order.header, when set, starts the slip; otherwise the text starts empty.
        String text = UgoConfig.readGlobal("order.header");
        boolean commentEscapeCodeAdded = false;
        int activeSlijed = 0;
        boolean slijedTagOpened = false;

        // All slijed records keyed by number, used for the header and KRAJ footer names.
        HashMap<Integer, Slijed> slijedovi = Slijed.readAll();

        if (Utils.exists(text)) {
            text += "\n";
        } else {
            text = "";
        }
        text += "----------------------------------------\n";
        // The table label passed in as stol prints in large type directly under the separator.
        text += "@@H1\n" + stol + "\n@@N\n";



        // Without bell, the operator name is replaced by the fixed word operater.
        if (bell)
            text += "Operater: \n@@H1\n" + imeKonobara + "\n@@N\n";
        else text += "Operater: \n" + "operater" + "\n@@N\n";

        text += "Datum i vrijeme: " + new SimpleDateFormat("dd.MM.yyyy.").format(new Date()) + new SimpleDateFormat("HH:mm").format(new Date()) + "\n";
        text += "========================================\n";

        Boolean hasFood = false;
        
        
        
        text += "@@H1\n";
        
        // First pass: rows whose field 3 equals HRANA are printed in their own block and removed
        // from lista. The i-- keeps the next row, which shifts into this index, from being
        // skipped. lista is modified in place, so the caller's list loses those rows.
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i)[3].equals("HRANA")) {
                
                text += "@@H1\n";
                    if (!bell && UgoConfig.readBoolGlobal("order.prices_in_NS")) {
                        BigDecimal tmpBasePrice = new BigDecimal(lista.get(i)[5]);
                        // A zero base price skips the row before its removal, so it stays in lista
                        // and the same test skips it again in the second pass.
                        if (tmpBasePrice.compareTo(BigDecimal.ZERO) == 0) continue;
                        if (noPrices) {
                            text += String.format("%-25s%5s x%8s\n", lista.get(i)[0], lista.get(i)[1], "");
                        } else {
                            text += "@@N\n";
                            text += String.format("%-14.14s %6.2f x %8.2f%8.2f\n", lista.get(i)[0], new BigDecimal(lista.get(i)[1]), new BigDecimal(lista.get(i)[5]), new BigDecimal(lista.get(i)[3]));
                        }
                    } else if (!bell) {
                        text += "@@N\n";
                        text += String.format("%-25s x%-5s\n", lista.get(i)[0], lista.get(i)[1]);
                    } else {
                        // Bell layout: the prefix from field 9 plus the name, the quantity with
                        // two decimals and the slijed number. Fields 1 and 8 must parse as numbers
                        // here, or the slip fails with NumberFormatException.
                        text += String.format("%-23s x%-7.2f     S:%d\n", lista.get(i)[9] + " " + lista.get(i)[0], Double.parseDouble(lista.get(i)[1]), Integer.parseInt(lista.get(i)[8]));
                    }
                
                // The optional texts 2, 6 and 7 share one @@H2 marker; the flag makes sure it is
                // written once, before the first text that is present.
                commentEscapeCodeAdded = false;
                if (lista.get(i)[2] != null) {
                    text += "@@H2\n" + Utils.wrap39(lista.get(i)[2].toString());
                    commentEscapeCodeAdded = true;
                }

                if (lista.get(i)[6] != null) {
                    if (!commentEscapeCodeAdded) {
                        text += "@@H2\n";
                        commentEscapeCodeAdded = true;
                    }
                    text += Utils.wrap39(lista.get(i)[6].toString());
                }

                if (lista.get(i)[7] != null) {
                    if (!commentEscapeCodeAdded) {
                        text += "@@H2\n";
                        commentEscapeCodeAdded = true;
                    }
                    text += Utils.wrap39(lista.get(i)[7].toString());
                }

                if (bell) text += "@@N\n----------------------------------------\n";
                String priceS = lista.get(i)[3];

                suma = suma.add(new BigDecimal(priceS.replaceAll(",", "")));
                hasFood = true;
                lista.remove(i);
                i--;
            }
        }
        
        
        
        
        // The food block closes with a separator and blank lines only when at least one such row
        // was printed.
        if (hasFood) {
            text += "@@N\n";
            text += "========================================\n";
            text += "\n\n\n\n\n";
        }
        


        // Second pass over the remaining rows. With bell and the printer's is_print_slijed_header
        // flag, a change of slijed number closes the previous group with a centred KRAJ line and
        // opens a starred header for the new one. Rows are expected to be grouped by slijed; an
        // interleaved order opens the same header again.
        for (int i = 0; i < lista.size(); i++) {
		   int currentSlijed;
		   if(bell) {   
            	currentSlijed = Integer.parseInt(lista.get(i)[8]);  
		        // printer is read only on the bell path, so it may be null otherwise.
		        if ((printer.getBoolean("is_print_slijed_header")) && (activeSlijed != currentSlijed)) {
		        	if(slijedTagOpened) {
	        			text += "@@N\n";
	        			// The closing line names the group being left, which is why it is written
	        			// before activeSlijed is updated.
	        			text += " "+StringUtils.center(("KRAJ  "+slijedovi.get(activeSlijed).getString("name")), 30) + "\n";
	        			text += "\n\n\n";
	        			slijedTagOpened = false;
	        		}
	        		if(!slijedTagOpened) {
	        			 text += "@@N\n";
		        		 text += "****************************************\n";
		        		 text += ""+StringUtils.center(slijedovi.get(currentSlijed).getString("name"), 30) + "\n";
		        		 text += "****************************************\n";
		        		 text += "@@H1\n";
		        		 slijedTagOpened = true;
	        		}
		        	activeSlijed = currentSlijed;
		      }
		   }
		   
		   // Every row starts in large print; the price and non-bell branches switch back to
		   // normal at once, so only bell rows print large.
		   text += "@@H1\n";
            if (!bell && UgoConfig.readBoolGlobal("order.prices_in_NS")) {
                BigDecimal tmpBasePrice = new BigDecimal(lista.get(i)[5]);
                if (tmpBasePrice.compareTo(BigDecimal.ZERO) == 0) continue;
                if (noPrices) {
                    text += String.format("%-25s%5s x%8s\n", lista.get(i)[0], lista.get(i)[1], "");
                } else {
                    text += "@@N\n";
                    text += String.format("%-14.14s %6.2f x %8.2f%8.2f\n", lista.get(i)[0], new BigDecimal(lista.get(i)[1]), new BigDecimal(lista.get(i)[5]), new BigDecimal(lista.get(i)[3]));
                }
            } else if (!bell) {
                text += "@@N\n";
                text += String.format("%-25s x%-5s\n", lista.get(i)[0], lista.get(i)[1]);
            } else {
                text += String.format("%-23s x%-7.2f     S:%d\n", lista.get(i)[9] + " " + lista.get(i)[0], Double.parseDouble(lista.get(i)[1]), Integer.parseInt(lista.get(i)[8]));
            }

            commentEscapeCodeAdded = false;

            // Here texts 6 and 2 get a # prefix and no @@H2 marker, unlike in the first pass.
            if (lista.get(i)[6] != null) {
                text += Utils.wrap39("#" + lista.get(i)[6].toString());
            }

            if (lista.get(i)[7] != null) {
                text += Utils.wrap39(lista.get(i)[7].toString());
            }


            if (lista.get(i)[2] != null) {
                text += Utils.wrap39("#" + lista.get(i)[2].toString());
            }

            // With bell, each row ends with a return to normal text and a separator line.
            if (bell) text += "@@N\n----------------------------------------\n";
            String priceS = lista.get(i)[3];
            suma = suma.add(new BigDecimal(priceS.replaceAll(",", "")));

        }
        
        // Closes the last open slijed group after the loop.
        if (bell && printer.getBoolean("is_print_slijed_header") && slijedTagOpened) {
        	text += "@@N\n";
			text += ""+StringUtils.center(("KRAJ  "+slijedovi.get(activeSlijed).getString("name")), 30) + "\n";
			text += "\n\n\n";
			slijedTagOpened = false;
		}
		
		text += "@@H1\n";
        
        text += "@@N\n";
        text += "========================================\n";

        // noPrices turns the total off regardless of printUkupno.
        if (noPrices) printUkupno = false;

        if (printUkupno) {
        	text += "@@H1\n";
            // The label comes from general.ns_label_total and is used as part of the format
            // string, so a % in it would be read as a format specifier.
            text += String.format(UgoConfig.readGlobal("general.ns_label_total") + ": %.2f %3s\n", suma, Utils.valuta());

            // Optional EURO line: suma divided by the configured rate, rounded half up at suma's
            // scale. A zero rate raises ArithmeticException, which is caught, so the amount line
            // is then missing.
            if (UgoConfig.readBoolGlobal("general.euro_na_ns") && Utils.exists(UgoConfig.readGlobal("general.euro_exchange_rate"))) {
                try {
                	text += "@@H2\n";
                    text += String.format("INFO EURO: %10.2f (1EUR = %s)\n", suma.divide(new BigDecimal(UgoConfig.readGlobal("general.euro_exchange_rate")), RoundingMode.HALF_UP), UgoConfig.readGlobal("general.euro_exchange_rate"));
                } catch (ArithmeticException e) {

                }
            }
        }

        text += "@@N\n";
        if (Utils.exists(UgoConfig.readGlobal("order.footer"))) {
            text += UgoConfig.readGlobal("order.footer") + "\n";
        }

        // ns.footer is only for slips without bell; order.footer prints for both.
        if (!bell) {
            if (Utils.exists(UgoConfig.readGlobal("ns.footer"))) {
                text += "\n\n";
                text += UgoConfig.readGlobal("ns.footer") + "\n";
            }
        }

        // num_bell_times adds that many @@O pairs at the end of the slip.
        if (bell) {
            for (int i = 0; i < printer.getInteger("num_bell_times"); i++) {
                text += "@@O\n@@O\n";
            }
        }

        text += "@@C\n";

        String[] ret = new String[2];
        ret[0] = text;
        // The second element is the total as text, or empty when prices are suppressed.
        ret[1] = noPrices == true ? "" : suma.toString();
        return ret;
    }

    /**
     * Short order-control list without the company header: control_ns_details rows over whole
     * days, grouped per product and discounted unit price.
     */
    @Override
    public String makeOrderControlShort(Date from, Date to) {
        String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
        String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);

        String text = "";
        text += "----------------------------------------\n";
        text += "Kontrola narudžbi za period od " + Utils.dateFormat.format(from) + "\ndo " + Utils.dateFormat.format(to) + "\n";
        text += "Datum i vrijeme: " + new SimpleDateFormat("dd.MM.yyyy.").format(new Date()) + new SimpleDateFormat("HH:mm").format(new Date()) + "\n";
        text += "----------------------------------------\n";

        BigDecimal suma = BigDecimal.ZERO;

        // base = base_price × (1 − discount/100), so 10.00 at 20 gives 8.00; the same product at
        // different discounts gives separate rows.
        List<Map> list = Base.findAll("SELECT product_id as pid, SUM(amount) as kol, SUM(price) as total_price, base_price*(1-discount_percent/100) as base " +
                "FROM control_ns_details " +
                "WHERE DATE(`control_ns_details`.`created`) >='" + dfrom + "' AND DATE(`control_ns_details`.`created`) <='" + dto + "'  " +
                "GROUP BY product_id, base_price*(1-discount_percent/100)");

        for (Map c : list) {
            String productName = Product.findById(c.get("pid")).getString("name");
            // general.ns_cijene_sazeti_ispis switches to the compact line with unit and total
            // price; otherwise only the name and quantity print. The total is summed either way.
            if (UgoConfig.readBoolGlobal("general.ns_cijene_sazeti_ispis")) {

                text += String.format("%-9s%3.0f kom %6.2f%3s %6.2f%3s\n", Utils.poravnaj(productName, 13), c.get("kol"), c.get("base"), Utils.valuta(), c.get("total_price"), Utils.valuta());
            } else {
                text += String.format("%-30s  %4.0f kom\n", Utils.poravnaj(productName, 20), c.get("kol"));

            }
            suma = suma.add((BigDecimal) c.get("total_price"));
        }
        text += "@@H1\n";
        text += "========================================\n";
        text += String.format("UKUPNO NARUDZBI: %23.2f\n", suma);
        text += "@@C\n";

        return text;
    }

    /**
     * Order control per user over whole days. With flag, it lists detail rows from
     * control_ns_details per user with a subtotal; without it, it lists each control_ns entry with
     * time, table name and price, then a grand total.
     */
    @Override
    public String makeOrderControl(Date from, Date to, Boolean flag) {
        String dfrom = new SimpleDateFormat("yyyy-MM-dd").format(from);
        String dto = new SimpleDateFormat("yyyy-MM-dd").format(to);

        String text = commonHeaderString();

        text += "----------------------------------------\n";
        text += "Kontrola narudžbi za period od " + Utils.dateFormat.format(from) + "\ndo " + Utils.dateFormat.format(to) + "\n";
        text += "Datum i vrijeme: " + new SimpleDateFormat("dd.MM.yyyy.").format(new Date()) + new SimpleDateFormat("HH:mm").format(new Date()) + "\n";
        text += "----------------------------------------\n";

        BigDecimal sumaAll = BigDecimal.ZERO;
        List<User> users = User.findAll();

        for (User x : users) {
            if (flag) {
            	BigDecimal suma = BigDecimal.ZERO;
                if (!ControlNsDetails.findAll().isEmpty()) {
                	// Runs the database procedure PopravakTotalPriceControlNsDetails in its own
                	// transaction before each user's rows are read, so it executes once per user.
                	Base.openTransaction();
                	String popravakTotalPriceControlNsDetailsProcedura = String.format("call PopravakTotalPriceControlNsDetails");
                    Base.exec(popravakTotalPriceControlNsDetailsProcedura);  
                    Base.commitTransaction();
                    
                	// The rows are not grouped: every detail record prints with its own quantity,
                	// base price and price.
                	List<Map> list = Base.findAll("select product_id as pid, amount as kol, base_price as base, price as total_price from control_ns_details where control_ns_details.user_id = '" + x.getId() + "' and DATE(`control_ns_details`.`created`) >='" + dfrom + "' AND DATE(`control_ns_details`.`created`) <='" + dto + "'  ");
                	if (!list.isEmpty()) {
                    text += "\n";
                    text += "@@H1\n";
                    text += "========================================\n";
                	text += x.getString("full_name") + "\n";
                    text += "\n";
                        for (Map c : list) {
                            String productName = Product.findById(c.get("pid")).getString("name");
                            text += String.format("%-9s%3.0f kom %-6.2f %-6.2f\n", Utils.poravnaj(productName, 13), c.get("kol"), c.get("base"), c.get("total_price"));
                            suma = suma.add((BigDecimal) c.get("total_price"));  
                        }
                    // A user whose rows sum to zero gets no subtotal and adds nothing to sumaAll.
                    if (suma.compareTo(BigDecimal.ZERO) != 0) {
                    	text += "\n";
                        text += String.format("%24sUkupno: %8.2f\n", " ", suma);
                        sumaAll = sumaAll.add(suma);
                    } 
                    text += "@@H1\n";
                    text += "========================================\n";
                }
                } else {
                    break;
                }
            } else {
            	BigDecimal suma = BigDecimal.ZERO;
                if (!ControlNs.findAll().isEmpty()) {
                    List<Map> list = Base.findAll("select table_id as tid, created as date, price as total_price from  control_ns where control_ns.user_id = '" + x.getId() + "' and DATE(`control_ns`.`created`) >='" + dfrom + "' AND DATE(`control_ns`.`created`) <='" + dto + "'  ");
                    if (!list.isEmpty()) {
                    text += x.getString("username") +"\n";
                    for (Map c : list) {
                        // Each entry shows date and time, the table name right-aligned in 7
                        // characters and the price; the table id must resolve to an existing
                        // table.
                        text += String.format("%s %7s %14.2f\n", new SimpleDateFormat("dd.MM.yyyy. HH:mm").format((Date) c.get("date")).toString(), Table.findById(c.get("tid")).getString("name"), c.get("total_price"));
                        suma = suma.add((BigDecimal) c.get("total_price"));
                    }
                    if (suma.compareTo(BigDecimal.ZERO) != 0) {
                        text += String.format("%24sUkupno: %8.2f\n", " ", suma);
                        sumaAll = sumaAll.add(suma);
                    }
                }
                } else {
                    break;
                }

            }
        }
        // The grand total line is written only in control_ns mode; in detail mode sumaAll is
        // accumulated but not printed.
        if (!flag) {
            text += "========================================\n";
            text += String.format("UKUPNO NARUDZBI: %23.2f\n", sumaAll);
        }
        text += "@@C\n";

        return text;
    }

    /**
     * Shared report header: general.name in large print, then invoice.header as plain text.
     */
    private static String commonHeaderString() {
        return "@@H1\n" + UgoConfig.readGlobal("general.name") + "\n@@N\n" + UgoConfig.readGlobal("invoice.header") + "\n";
    }

    /**
     * Receipt footer text from invoice.footer; used by getCheckString.
     */
    private static String commonFooterString() {
        return UgoConfig.readGlobal("invoice.footer") + "\n";
    }

    /**
     * Builds the receipt for one sale. It prints the header, date, number or copy number,
     * customer, delivery, note, paragon and storno links, item lines, totals with an optional
     * discount breakdown, the tax table, payment and tips, operator and table, ZKI/JIR and a QR
     * line, then the footer and the end marker.
     */
    @Override
    public String getCheckString(long sellId, boolean kopija) {

        // Widths derive from printer.columns: with 40 columns, the description column is 20 wide
        // for the product header and 16 for items and tax rows, with the remaining characters
        // holding the numbers.
        int cols = UgoConfig.readInt("printer.columns");

        String singleLine = StringUtils.repeat("-", cols) + "\n";
        String doubleLine = StringUtils.repeat("=", cols) + "\n";
        // Each header pads its label so the fixed right part ends at the last column: 20
        // characters for Kol./Cijena/Ukupno, 24 for Osnovica/PDV/PNP and 20 for Osnovica/PNP.
        String headerProducts = String.format("%-" + (cols - 20) + "sKol.  Cijena  Ukupno\n", "Opis");
        String headerPorezDutyFree = String.format("%-" + (cols - 24) + "sOsnovica     PDV     PNP\n", "Porez");
        String headerPorezNoDutyFree = String.format("%-" + (cols - 20) + "sOsnovica         PNP\n", "Porez");

        // 0.# prints tax rates without trailing zeros: 25.00 becomes 25 and 13.50 becomes 13.5.
        DecimalFormat formatPorez = new DecimalFormat("0.#");


        Sale sale = (Sale) Sale.findById(sellId);
        // include(Product.class) loads the products with the items, so parent(Product.class) below
        // needs no extra query per item.
        List<SaleItem> orders = SaleItem.where("sale_id=" + sellId).include(Product.class);
        User konobar = (User) User.findById(sale.getInteger("user_id"));

        Integer customerId = (Integer) sale.getInteger("customer_id");
        Customer customer = null;
        if (customerId != null) {
            customer = (Customer) Customer.findById(customerId);
        }

        String text = commonHeaderString();
        text += singleLine;

        HashMap<String, BigDecimal> porez = new HashMap<>();

       
        // Date and time are both taken from the sale's stored date, not from the moment of
        // printing, so a copy shows the original time.
        text += "Datum i vrijeme: " + new SimpleDateFormat("dd.MM.yyyy").format(sale.getDate("date")) + " " + new SimpleDateFormat("HH:mm:ss").format(sale.getDate("date")) + "\n";
        
        String number = sale.getString("number");
        // Without a stored number, the sale id is used; that fallback already ends in a newline,
        // so a blank line follows it.
        if (number == null) {
            number = String.format("%d\n", sellId);
        }
        if(kopija)
        	text += "Kopija računa br:"+number + "\n";
        else
        	text += "Račun br: " + number + "\n";

        // A customer brings in the delivery place and date and the buyer block; the R2 note prints
        // only when general.R is 2 and duty.free is set.
        if (customer != null) {
            text += "Mjesto isporuke: " + UgoConfig.readGlobal("general.resort") + "\n";
            text += "Datum isporuke: " + new SimpleDateFormat("dd.MM.yyyy.").format(sale.getDate("date")) + "\n\n";


            if (UgoConfig.readGlobal("general.R").compareTo("2") == 0) if (UgoConfig.readBoolGlobal("duty.free")) {
                text += singleLine;
                text += "R2 - Obracun prema naplacenoj naknadi.\n";
                text += singleLine;
            }
            text += "KUPAC:\n";
            text += Utils.notNull(customer.getString("name")) + "\n";
            text += "OIB:" + Utils.notNull(customer.getString("oib")) + "\n";
            text += Utils.notNull(customer.getString("address")) + ", " + Utils.notNull(customer.getString("city")) + "\n";
        }

        // A deliverer line is printed only for a positive id.
        if ((sale.getLong("deliverer_id") != null) && (sale.getLong("deliverer_id") > 0)) {
            text += "Dostava: " + Deliverer.findById(sale.getLong("deliverer_id")).getString("name") + "\n";
        }

        // Free-text note and paragon link each print only when present, each followed by a blank
        // line.
        if (Utils.exists(sale.getString("note"))) {
            text += sale.getString("note") + "\n\n";
        }

        if (Utils.exists(sale.getString("paragon"))) {
            text += "Veza PARAGON BROJ: " + sale.getString("paragon") + "\n\n";
        }

        // A storno sale prints the number of the sale it refers to.
        if (sale.getInteger("sale_id_storno") != null) {
            String numS = ((Sale)Sale.findById(sale.getInteger("sale_id_storno"))).getString("number");
            text += "Veza storno račun br: " + numS + "\n\n";
        }

        text += headerProducts;
        text += doubleLine;

        BigDecimal sto = new BigDecimal(100);
        BigDecimal popustUkupno = BigDecimal.ZERO;
        // The rate is parsed from general.euro_exchange_rate first, so that setting must hold a
        // number; when the year test passes it is replaced by UgoConfig.EURO_RATE. The secondary
        // EUR lines below appear only under the complementary year test.
        BigDecimal euroExchangeRate = new BigDecimal(UgoConfig.readGlobal("general.euro_exchange_rate"));
        if (Calendar.getInstance().get(Calendar.YEAR) >= 2023) { euroExchangeRate = UgoConfig.EURO_RATE; }
        Integer orderID = null;

        for (SaleItem oi : orders) {

            // Items with a zero base price are left off the receipt and out of the tax table;
            // sale.price still supplies the total.
            if (oi.getBigDecimal("base_price").compareTo(BigDecimal.ZERO) == 0) continue;
            // The order id of the last printed item decides which table name is printed later.
            orderID = oi.getInteger("order_id");
            String fullName = oi.parent(Product.class).getString("name_long");
            BigDecimal amount = oi.getBigDecimal("amount");
            BigDecimal basePr = oi.getBigDecimal("base_price");
            BigDecimal totalPr = oi.getBigDecimal("price");
            BigDecimal total = basePr.multiply(amount);

            // With popust_detaljan the discounted line price is printed; otherwise base × amount
            // is shown and the discount is summed separately.
            if (UgoConfig.readBoolGlobal("general.popust_detaljan")) {
                text += formatItemLine(fullName, amount, basePr, totalPr, cols);
            } else {
                text += formatItemLine(fullName, amount, basePr, total, cols);
            }

            if ((oi.getBigDecimal("discount_percent") != null) && (BigDecimal.ZERO.compareTo(oi.getBigDecimal("discount_percent")) != 0)) {
                // Discount and discounted amount per line: 2 × 5.00 at 10% gives 1.00 off and
                // 9.00. Division by 100 always terminates, so the exact BigDecimal divide cannot
                // throw.
                BigDecimal tmpPopust = (oi.getBigDecimal("base_price").multiply(oi.getBigDecimal("amount"))).multiply(oi.getBigDecimal("discount_percent")).divide(sto);
                BigDecimal tmpIznos = (oi.getBigDecimal("base_price").multiply(oi.getBigDecimal("amount"))).multiply(sto.subtract(oi.getBigDecimal("discount_percent"))).divide(sto);
                popustUkupno = popustUkupno.add(tmpPopust);

                if (UgoConfig.readBoolGlobal("general.popust_detaljan")) {
                    // For positive quantities the discount prints with a minus sign; for zero or
                    // negative quantities it prints without one.
                    if (oi.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 1) {
                        text += String.format(" - uracunat rabat %5.2f%%(-%6.2f)=%6.2f\n", oi.getBigDecimal("discount_percent"), (tmpPopust), tmpIznos);
                        if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                            text += String.format(" - uracunat rabat %5.2f%%(-%6.2f)=%6.2f\n", oi.getBigDecimal("discount_percent"), (tmpPopust.divide(euroExchangeRate, 2, RoundingMode.HALF_UP)), tmpIznos.divide(euroExchangeRate, 2, RoundingMode.HALF_UP));
                        }
                    } else {
                        text += String.format(" - uracunat rabat %5.2f%%( %6.2f)=%6.2f\n", oi.getBigDecimal("discount_percent"), (tmpPopust), tmpIznos);
                        if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                            text += String.format(" - uracunat rabat %5.2f%%( %6.2f)=%6.2f\n", oi.getBigDecimal("discount_percent"), (tmpPopust.divide(euroExchangeRate, 2, RoundingMode.HALF_UP)), tmpIznos.divide(euroExchangeRate, 2, RoundingMode.HALF_UP));
                        }
                    }
                }
            }

            // Prices are grouped by the pair of rates as text tax_1#tax_2, so rates that differ
            // only in scale (25 vs 25.00) form separate keys until they are merged by display
            // label below.
            String node = oi.getBigDecimal("tax_1").toString() + "#" + oi.getBigDecimal("tax_2").toString();

            if (porez.get(node) != null) {
                BigDecimal b = porez.get(node).add(oi.getBigDecimal("price"));
                porez.put(node, b);
            } else porez.put(node, oi.getBigDecimal("price"));

        }

        text += singleLine;

        // Three total layouts: with detailed discounts only the final total; with no discount also
        // only the final total; otherwise the undiscounted total (price + discount), the negated
        // discount and then the final total. With 40 columns the total field is 40/2 − 11 = 9
        // wide.
        if (UgoConfig.readBoolGlobal("general.popust_detaljan")) {
            text += "@@H1\n";
            text += String.format("UKUPNO %3s:%" + (cols / 2 - 11) + ".2f\n", Utils.valuta(), sale.getBigDecimal("price"));

            if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                text += String.format("Total EUR: %" + (cols / 2 - 11) + ".2f\n", (sale.getBigDecimal("price").divide(euroExchangeRate, 2, RoundingMode.HALF_UP)));
            }
        } else if (popustUkupno.compareTo(BigDecimal.ZERO) == 0) {
            text += "@@H1\n";
            text += String.format("UKUPNO %3s:%" + (cols / 2 - 11) + ".2f\n", Utils.valuta(), sale.getBigDecimal("price"));

            if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                text += String.format("Total EUR: %" + (cols / 2 - 11) + ".2f\n", (sale.getBigDecimal("price").divide(euroExchangeRate, 2, RoundingMode.HALF_UP)));
            }
        } else {

            text += "@@H1\n";
            text += "UK. BEZ POPUSTA " + Utils.valuta() + ":\n";
            text += String.format("%" + ((cols / 2 - 11) * 2) + ".2f\n", sale.getBigDecimal("price").add(popustUkupno));

            if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                text += "UK. BEZ POPUSTA  EUR:\n";
                text += String.format("%" + ((cols / 2 - 11) * 2) + ".2f\n", (sale.getBigDecimal("price").add(popustUkupno)).divide(euroExchangeRate, 2, RoundingMode.HALF_UP));
            }

            text += "\n\n";
            text += "@@N\n";

            // The discount is printed negated, so a 1.00 discount shows as -1.00.
            text += String.format("Popust %3s: %" + (cols - 12) + ".2f\n", Utils.valuta(), popustUkupno.negate());

            if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                text += String.format("Popust EUR: %" + (cols - 12) + ".2f\n", (popustUkupno.negate()).divide(euroExchangeRate, 2, RoundingMode.HALF_UP));
            }

            text += "@@H1\n";
            text += String.format("UKUPNO %3s:%" + (cols / 2 - 11) + ".2f\n", Utils.valuta(), sale.getBigDecimal("price"));

            if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                text += String.format("Total EUR: %" + (cols / 2 - 11) + ".2f\n", (sale.getBigDecimal("price").divide(euroExchangeRate, 2, RoundingMode.HALF_UP)));
            }
        }

        if (UgoConfig.readBoolGlobal("general.euro")) {

            String exchangeRate = UgoConfig.readGlobal("general.euro_exchange_rate");
            if (Utils.exists(exchangeRate)) {
                try {
                    text += "@@H2\n";


                    if (Calendar.getInstance().get(Calendar.YEAR) <= 2022) {
                        text += String.format("1EUR = %s kn\n", exchangeRate);
                    } else {
                        exchangeRate = UgoConfig.EURO_RATE.toString();
                    }
                } catch (ArithmeticException e) {

                }
            }

        }

        text += "@@N\n";
        text += "\n";

        // Converts the gross per rate pair into base, PDV and PNP per display label. Worked case:
        // 128.00 at 25 and 3 gives a divisor of 1.2800, base 100.0000, PDV 25.00 and PNP 3.00. The
        // base is then recomputed as 128.00 − 25.00 − 3.00 = 100.00, so the three printed parts
        // add back exactly to the gross.
        HashMap<String, BigDecimal[]> sporez = new HashMap<>();
        Iterator pit = porez.entrySet().iterator();
        while (pit.hasNext()) {
            Map.Entry pairs = (Map.Entry) pit.next();

            String node = (String) pairs.getKey();
            String[] nodes = node.split("#");

            // The rates come back from the key text; commas are stripped so a grouped number still
            // parses.
            BigDecimal tax1 = new BigDecimal(nodes[0].replaceAll(",", ""));
            BigDecimal tax2 = new BigDecimal(nodes[1].replaceAll(",", ""));

            // Without duty free, tax_1 is set aside, so labels and splits use PNP only.
            if (!UgoConfig.readBoolGlobal("duty.free")) {
                tax1 = BigDecimal.ZERO;
            }

            // A pair with both rates zero produces no tax line.
            if ((BigDecimal.ZERO.compareTo(tax1) != 0 || BigDecimal.ZERO.compareTo(tax2) != 0)) {
                BigDecimal base = ((BigDecimal) pairs.getValue()).divide(
                        tax1.add(tax2).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP).add(new BigDecimal(1)), 4, RoundingMode.HALF_UP);

                // Dividing a rate by 100 always terminates, so these exact divisions cannot throw.
                BigDecimal pdv = base.multiply(tax1.divide(new BigDecimal(100)));
                BigDecimal pnp = base.multiply(tax2.divide(new BigDecimal(100)));
                base = ((BigDecimal) pairs.getValue()).subtract(pdv.setScale(2, RoundingMode.HALF_UP)).subtract(pnp.setScale(2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);


                // Label examples: PDV 25%+PNP 3%, PDV 25% or PNP 3%. Entries with the same label
                // are summed, and PDV or PNP stays null when that rate is zero, which prints
                // blank.
                String key = null;

                if (BigDecimal.ZERO.compareTo(tax1) != 0) {
                    key = "PDV " + formatPorez.format(tax1) + "%";
                }

                if (BigDecimal.ZERO.compareTo(tax2) != 0) {
                    if (key != null) key += "+";
                    else key = "";
                    key += "PNP " + formatPorez.format(tax2) + "%";
                }


                // The first entry for a label fixes which slots are null; later entries add only
                // into the slots already present.
                if (sporez.get(key) == null) {
                    BigDecimal[] temp = new BigDecimal[3];
                    temp[0] = base;
                    temp[1] = (BigDecimal.ZERO.compareTo(tax1) != 0) ? pdv : null;
                    temp[2] = (BigDecimal.ZERO.compareTo(tax2) != 0) ? pnp : null;
                    sporez.put(key, temp);
                } else {
                    BigDecimal[] temp = sporez.get(key);
                    temp[0] = temp[0].add(base);
                    if (temp[1] != null) temp[1] = temp[1].add(pdv);
                    if (temp[2] != null) temp[2] = temp[2].add(pnp);
                }
            }
            // Entries are removed while iterating, so porez is empty afterwards.
            pit.remove();
        }


        // Tax rows come out in HashMap order, not sorted by rate. In the duty-free layout base,
        // PDV and PNP take 8 characters each; otherwise base and PNP take 12 each.
        if (!sporez.isEmpty()) {
            if (UgoConfig.readBoolGlobal("duty.free")) {
                text += headerPorezDutyFree;
            } else {
                text += headerPorezNoDutyFree;
            }
            text += doubleLine;
            Iterator it = sporez.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                String key = (String) pairs.getKey();
                BigDecimal[] temp = (BigDecimal[]) pairs.getValue();
                // The label is aligned to cols − 24, so the numbers end at the last column.
                text += Utils.poravnaj(key, cols - 24);
                if (UgoConfig.readBoolGlobal("duty.free")) {
                    text += String.format("%8.2f", temp[0]);
                    if (temp[1] != null) text += String.format("%8.2f", temp[1]);
                    else text += "        ";
                    if (temp[2] != null) text += String.format("%8.2f", temp[2]);
                } else {
                    if (temp[2] != null) {
                        text += String.format("%12.2f", temp[0]);
                        text += String.format("%12.2f", temp[2]);
                    }
                }
                text += "\n";
                it.remove();
            }
        }

        // Without duty free, the configured duty.comment is printed under the tax table.
        if (!UgoConfig.readBoolGlobal("duty.free")) {
            text += "\n" + UgoConfig.readGlobal("duty.comment") + "\n";
        }


        text += singleLine + "\n";
        
        // The general note prints trimmed, and only when it has non-blank content.
        String generalNote = sale.getString("general_note");
        if (generalNote != null && !generalNote.trim().isEmpty()) {
            text += "Napomena: " + generalNote.trim() + "\n";
        }
        
        PaymentType pt = PaymentType.findById(sale.getInteger("payment_type_id"));
        String nacinPlacanja = pt.getString("full_name");
        text += "Nač.plac.:"+nacinPlacanja+"\n";
            
        // A tip line prints only for a positive tip found by pronadjiIznosNapojnice.
        BigDecimal iznosNapojnice = pronadjiIznosNapojnice(Integer.parseInt(sale.getString("id")));
        if (iznosNapojnice != null && iznosNapojnice.compareTo(BigDecimal.ZERO) > 0) {
        	text += "Napojnica EUR: "+iznosNapojnice.toString()+"\n";
        }
                   
         
        // Operator line: full name on invoices with a customer, username otherwise. One of the
        // newline branches below finishes the line, appending the table name when configured and
        // found.
        if (customer != null) {
            if (konobar != null) text += "Op:" + konobar.getString("full_name");
        } else {
            if (konobar != null) text += "Op:" + konobar.getString("username");
        }
        
        // Any failure while reading the order or table is caught, so the receipt still prints and
        // the line ends without a table name.
        if (UgoConfig.readBoolGlobal("general.print_stol_na_racun") && orderID != null) {
            try {
                Order ord = Order.findById(orderID);
                if (ord != null && ord.getInteger("table_id") != null) {
                    Table tbl = Table.findById(ord.getInteger("table_id"));
                    if (tbl != null) {
                        text += " Stol:" + tbl.getString("name") + "\n";
                    } else {
                        text += "\n";
                    }
                } else {
                    text += "\n";
                }
            } catch (Exception e) {
                text += "\n";
            }
        } else {
            text += "\n";
        }



        // The signature line is printed only when the receipt has a customer.
        if (customer != null) {
            text += "Potpis kupca:_________________________\n";
        }

        // ZKI and JIR print independently, each only when stored.
        if (sale.getString("kod") != null) {
            text += "ZKI:" + sale.getString("kod") +"\n";
        }

        if (sale.getString("jir") != null) {
            text += "JIR:" + sale.getString("jir") +"\n";
        }

        String _kod = sale.getString("kod");

        // The QR line is built only when a ZKI exists and is not -. Its date is formatted as
        // yyyyMMdd_HHmm, and the amount is written with a comma decimal that is then removed:
        // 12.50 becomes 1250.
        if (_kod != null && !"-".equals(_kod)) {
            DecimalFormatSymbols decimalSymbols = DecimalFormatSymbols.getInstance();
            decimalSymbols.setDecimalSeparator(',');
            DecimalFormat decimalFormat = new DecimalFormat("####0.00", decimalSymbols);

            String qrCodeURL = "https://porezna.gov.hr/rn?zki=" + _kod +
                    "&datv=" + new SimpleDateFormat("yyyyMMdd_HHmm").format(sale.getDate("date")) +
                    "&izn=" + decimalFormat.format(sale.getBigDecimal("price")).replace(",", "");

            String qrcode = qrCodeURL;
            text += "   \n";
            text += "@@QR" + qrcode;
            text += "\n";
        }

        // The footer comes after the QR line and just before the end marker.
        text += commonFooterString();
        
        // kasa.ladica selects the @@CO end marker instead of @@C.
        if (UgoConfig.readBoolGlobal("kasa.ladica")) {
            text += "@@CO\n";
        } else {
            text += "@@C\n";
        }

        return text;
    }


    /**
     * Issue note for a list of sale items: header, optional consumer and date range, customer,
     * discount line, quantity per product and an optional total. The number is today's date as
     * ddMMyyyy, so two notes issued on the same day share it.
     */
    @Override
    public String makeIzdatnicaString(List<SaleItem> saleItems, String personName, String customerName, Date from, Date to) {
        String text = "";
        
        text += "@@H1\n" + UgoConfig.readGlobal("general.name") + "\n@@N\n" + UgoConfig.readGlobal("izdatnica.header")+"\n";
        // The number is derived from the current date only; nothing in the items affects it.
        text += "IZDATNICA BROJ: " + new SimpleDateFormat("ddMMyyyy").format(new Date()) + "\n";
        text += "\n";
        
        BigDecimal rabat = BigDecimal.ZERO;
        
        // The consumer, from and to lines are each omitted when null.
        if (personName != null)
        	text += "Konzumirao: " + personName + "\n";
        
        if (from != null)
        	text += "Od: " + new SimpleDateFormat("dd.MM.yyyy").format(from) + "\n";
        if (to != null)
        	text += "Do: " + new SimpleDateFormat("dd.MM.yyyy").format(to) + "\n";
        
        text += "Kupac: " + customerName + "\n";
        
        text += "Datum izdavanja: " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()) + "\n";
        text += "\n";
        text += "----------------------------------------\n";
        
        BigDecimal total = BigDecimal.ZERO;
        HashMap<Long, String> products = new HashMap<>();
        HashMap<Long, BigDecimal> items = new HashMap<>();
        for (SaleItem sItem : saleItems) {
        	total = total.add(sItem.getBigDecimal("price"));
        	// rabat ends up as the last positive discount seen; discount_percent must not be null
        	// here.
        	if (sItem.getBigDecimal("discount_percent").compareTo(BigDecimal.ZERO) > 0) {
        		rabat = sItem.getBigDecimal("discount_percent");
        	}
            
            Long productID = sItem.getLong("product_id");
            // Quantities are merged per product id and names are looked up once per product; the
            // printing order follows the HashMap, not the input.
            if (!items.containsKey(productID)) {
                products.put(productID, Product.findById(productID).getString("name_long"));
                items.put(productID, BigDecimal.ZERO);      
            }
            
            items.put(productID, items.get(productID). add(sItem.getBigDecimal("amount")));
            
            
        }
        
        // The discount line is spliced in just before the Kupac line by finding that exact text;
        // when no item had a discount, nothing changes.
        int index = text.indexOf("Kupac: " + customerName + "\n");
        
        if (index != -1) {
            // Insert the discount line into the text before the customer line
        	if (rabat.compareTo(BigDecimal.ZERO) > 0) {
        		text = text.substring(0, index) + "Rab%: " + infoRabatIzdatnica(rabat+ "") + "\n" + text.substring(index);
        	}
           
        }
        
        // Each product prints its name in 31 characters and its summed quantity in 8, 40
        // characters in all.
        for (Long pID : items.keySet() ) {
            text += String.format("%-31.31s %8.2f\n", products.get(pID), items.get(pID));
        }
        text += "----------------------------------------\n";
        // izdatnica.total decides whether the summed price prints.
        if (UgoConfig.readBoolGlobal("izdatnica.total"))
        	text += String.format("Ukupno: %.2f%3s\n", total, Utils.valuta());
        text += "\n";
        text += "\n";
        if (personName != null)
        	text += "Potpis Kupca: __________________________\n";
        text += UgoConfig.readGlobal("izdatnica.footer");
        text += "\n\n\n";
        text += "@@C\n";

        return text;
    }
    
    private String infoRabatIzdatnica(String rabat) {
    	return rabat;
    }
    
    /**
     * Issue note without a date range; delegates with null from and to.
     */
    @Override
    public String makeIzdatnicaString(List<SaleItem> items, String personName, String customerName) {
    	return makeIzdatnicaString(items, personName, customerName, null, null);
    }
    
    

    /**
     * Preview: drops each line starting with @@ together with its newline, trims the result and
     * ends it with one newline. A marker at the very end without a newline is not removed.
     */
    @Override
    public String mkPreview(String s) {
        return s.replaceAll("@@[^\n]*\n", "").trim() + "\n";
    }
    
    private BigDecimal dohvatiSumuNapojnica(String fromDate, String toDate) {
    	Base.openTransaction();
        String datumOd = pretvoriDatum(fromDate);
        String datumDo = pretvoriDatum(toDate);

        System.out.println("Datom Od: " + datumOd);
        System.out.println("Datom Do: " + datumDo);

        String query = "SELECT * FROM Tips WHERE iznos IS NOT NULL AND DATE(tips.date) BETWEEN '"+pretvoriDatum(fromDate)+"' AND '"+pretvoriDatum(toDate)+"'";
        System.out.println("QUERY ZA NAP: "+query);
        
        Base.commitTransaction();
        List<Map> result = Base.findAll(query);

        BigDecimal ukupnaSumaNpojnice = BigDecimal.ZERO;

        if (!result.isEmpty()) {
            for (Map<String, Object> row : result) {	         	        	
                BigDecimal iznosnapojicaPodDanu = (BigDecimal) row.get("Iznos");
                ukupnaSumaNpojnice.add(iznosnapojicaPodDanu);
            }
            return ukupnaSumaNpojnice;
        }
        
        return BigDecimal.ZERO;
    }
    
    /**
     * Latest tip for a sale: the row with the highest tip id whose sale matches and whose created
     * date equals the sale's created date. Returns null when there is none or its amount is null.
     */
    private BigDecimal pronadjiIznosNapojnice(int saleId) {
        String query = "SELECT t.iznos FROM tips t " +
                       "JOIN sales s ON s.id = t.sale_id " +
                       "WHERE t.sale_id = ? " +
                       "AND t.iznos IS NOT NULL " +
                       "AND DATE(t.created) = DATE(s.created) " +
                       "ORDER BY t.id DESC LIMIT 1";

        // The sale id is bound as a parameter; LIMIT 1 after the descending order keeps only the
        // newest row.
        List<Map> result = Base.findAll(query, saleId);

        if (!result.isEmpty()) {
            Object val = result.get(0).get("iznos");
            if (val == null) return null;
            // activejdbc vraca BigDecimal
            if (val instanceof BigDecimal) return (BigDecimal) val;
            // A non-BigDecimal numeric value is converted through its text form.
            return new BigDecimal(val.toString());
        }

        return null;
    }

    
    /**
     * True when the CONCAT text from the per-user tips query contains uk: 0.00, that is, when the
     * user's total tips are zero as rendered with two decimals.
     */
    private boolean sadrziUk0(String rezultatBytype) {
       return rezultatBytype.contains("uk: 0.00");
    }

    /**
     * Formatira jednu liniju stavke racuna, sa prelamanjem naziva koji je predug.
     * Prva linija: naziv + Kol + Cijena + Ukupno.
     * Ostale linije: samo nastavak naziva, bez cijena.
     */
    private String formatItemLine(String fullName, BigDecimal amount, BigDecimal basePrice, BigDecimal totalPrice, int cols) {
        // The numeric part is always 24 characters: a space, quantity %7.3f, price %8.2f and total
        // %8.2f, so with 40 columns names get 16.
        int descWidth = cols - 24;
        // A null or empty name yields no lines at all, so the item would print nothing.
        List<String> wrapped = wrapLines(fullName, descWidth);
        String blankNumbers = repeat(' ', 24);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wrapped.size(); i++) {
            String chunk = wrapped.get(i);
            if (i == 0) {
                // Only the first line carries quantity, price and total; longer names continue
                // below without numbers.
                sb.append(String.format("%-" + descWidth + "s %7.3f%8.2f%8.2f%n", chunk, amount, basePrice, totalPrice));
            } else {
                // Continuation lines pad the name and add 24 spaces, so every line has the same
                // width.
                sb.append(String.format("%-" + descWidth + "s%s%n", chunk, blankNumbers));
            }
        }
        return sb.toString();
    }

    /**
     * Lamanje teksta na vise linija sa prelomom na razmaku.
     */
    private static List<String> wrapLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<String>();
        // Null or empty text gives an empty list; a width below 1 returns the whole text as one
        // line without wrapping.
        if (text == null || text.isEmpty() || maxWidth < 1) {
            if (text != null && !text.isEmpty()) {
                lines.add(text);
            }
            return lines;
        }
        String remaining = text.trim();
        // Breaks at the last space within maxWidth: Sparkling mineral water at width 16 splits at
        // index 9 into Sparkling and mineral water. A word with no space within the width is cut
        // hard: Extraordinarilylongword at 10 gives Extraordin, arilylongw and ord.
        while (remaining.length() > maxWidth) {
            int splitPos = remaining.lastIndexOf(' ', maxWidth);
            if (splitPos == -1) {
                // Without a space in range, the cut falls exactly at maxWidth, so the chunk still
                // fits.
                splitPos = maxWidth;
            }
            lines.add(remaining.substring(0, splitPos).trim());
            // Trimming drops the space at the cut, so the next line never starts with a blank.
            remaining = remaining.substring(splitPos).trim();
        }
        // The remainder, at most maxWidth long, becomes the last line.
        lines.add(remaining);
        return lines;
    }

    /**
     * Pomocna metoda za ponavljanje znaka.
     */
    private static String repeat(char ch, int count) {
        // Builds a string of count copies of ch; count must not be negative, since the
        // StringBuilder capacity would then throw.
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(ch);
        }
        return sb.toString();
    }

}
