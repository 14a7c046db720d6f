package rs.nom.dev.ugo.gui;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.Tip;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.util.Language;

/**
 * The receipts of a day with the tip each carries (the latest tip row of the receipt; a negative
 * amount is a cancelled tip). Cancelling a tip stores a row with the amount negated.
 */
public class SearchModelTips extends AbstractTableModel {

    public List<Sale> sales = new ArrayList<Sale>();
    private List<Tip> tips = new ArrayList<Tip>();
    private Integer userId = null;

    private String[] tableModelColumnNames = {
        Language.get("Br. nap."), Language.get("Iznos nap."), Language.get("Iznos ra."), Language.get("Br. dokumenta"),
        Language.get("Oper."), Language.get("Nac. placanja"), Language.get("Odgovor")
    };

    public SearchModelTips() {
    }

    /**
     * The receipts issued on the day (by the given operator only, when there is one), neither
     * cancelled nor a cancellation, newest first.
     */
    public void changeDay(Date day, User user) {
        userId = user == null ? null : user.getInteger("id");
        String d = new SimpleDateFormat("yyyy-MM-dd").format(day);
        if (userId == null) {
            sales = Sale.where("DATE(date) = ? AND sale_id_storno IS NULL AND canceled_by IS NULL", d).orderBy("date DESC, id DESC");
        } else {
            sales = Sale.where("DATE(date) = ? AND sale_id_storno IS NULL AND canceled_by IS NULL AND user_id = ?", d, userId)
                    .orderBy("date DESC, id DESC");
        }
        tips = new ArrayList<Tip>();
        for (Sale s : sales) {
            tips.add(zadnjaNapojnica(s.getInteger("id")));
        }
        fireTableDataChanged();
    }

    private static Tip zadnjaNapojnica(Integer saleId) {
        List<Tip> list = Tip.where("sale_id = ?", saleId).orderBy("id DESC").limit(1);
        return list.isEmpty() ? null : list.get(0);
    }

    public Tip getTip(int row) {
        return row >= 0 && row < tips.size() ? tips.get(row) : null;
    }

    /**
     * Cancels the tip of a row (row -1: the tip of the receipt saleId) with a row of the negated
     * amount, reported to the tax authority when fiskaliziraj is set. Returns the cancelling row,
     * or null when there is no tip standing.
     */
    public Tip stornirajNapojnicu(int row, int saleId, boolean fiskaliziraj) {
        Tip tip = row >= 0 ? getTip(row) : zadnjaNapojnica(saleId);
        if (tip == null || tip.getBigDecimal("iznos") == null || tip.getBigDecimal("iznos").signum() <= 0) {
            return null;
        }
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        Base.openTransaction();
        Tip storno = new Tip();
        storno.set("sale_id", tip.get("sale_id"));
        storno.set("user_id", tip.get("user_id"));
        storno.set("payment_type_id", tip.get("payment_type_id"));
        storno.setBigDecimal("iznos", tip.getBigDecimal("iznos").negate());
        storno.setTimestamp("date", now);
        storno.setTimestamp("created", now);
        try {
            storno.saveIt();
            Base.commitTransaction();
        } catch (RuntimeException e) {
            Base.rollbackTransaction();
            throw e;
        }
        if (fiskaliziraj) {
            storno.fiskalizuj();
        }
        if (row >= 0) {
            tips.set(row, storno);
            fireTableRowsUpdated(row, row);
        }
        return storno;
    }

    /**
     * Stores a tip on the receipt of the row, given now by the operator, paid with the given
     * payment type.
     */
    public Tip dodajNapojnicu(int row, BigDecimal iznos, long paymentTypeId, User user) {
        Sale sale = sales.get(row);
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        Base.openTransaction();
        Tip tip = new Tip();
        tip.set("sale_id", sale.getId());
        tip.set("user_id", user.getId());
        tip.set("payment_type_id", paymentTypeId);
        tip.setBigDecimal("iznos", iznos);
        tip.setTimestamp("date", now);
        tip.setTimestamp("created", now);
        try {
            tip.saveIt();
            Base.commitTransaction();
        } catch (RuntimeException e) {
            Base.rollbackTransaction();
            throw e;
        }
        tips.set(row, tip);
        fireTableRowsUpdated(row, row);
        return tip;
    }

    @Override
    public int getRowCount() {
        return sales.size();
    }

    @Override
    public int getColumnCount() {
        return tableModelColumnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return tableModelColumnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Sale s = sales.get(rowIndex);
        Tip t = tips.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return t == null ? "" : t.getId();
            case 1:
                return t == null ? "" : t.getBigDecimal("iznos");
            case 2:
                return s.getBigDecimal("price");
            case 3:
                return s.getString("number");
            case 4:
                User u = User.findById(t != null ? t.get("user_id") : s.get("user_id"));
                return u == null ? "" : u.getString("full_name");
            case 5:
                if (t == null) {
                    return "";
                }
                PaymentType p = PaymentType.findById(t.get("payment_type_id"));
                return p == null ? "" : p.getString("name");
            case 6:
                return t != null && t.getBoolean("fiskalizirana") ? Language.get("uspjesno provedena") : "";
            default:
                return "";
        }
    }
}
