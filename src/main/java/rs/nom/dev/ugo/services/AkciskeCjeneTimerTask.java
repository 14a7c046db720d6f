package rs.nom.dev.ugo.services;

import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.gui.UgoDesktopView;
import rs.nom.dev.ugo.util.Language;

/**
 * Runs every second on the start-up Timer: shows the main window's action-price label while
 * PricesService finds a happy hour running, and hides it otherwise. It works on the Timer's own
 * thread, so it holds its own connection, and it lets nothing escape, since an exception would
 * end the Timer.
 */
public class AkciskeCjeneTimerTask extends TimerTask {

    /**
     * The label and state last shown. A new main window brings a new label, shown at first.
     */
    private JLabel shownLabel = null;
    private boolean shownActive = false;

    @Override
    public void run() {
        try {
            final JLabel label = UgoDesktopView.jLabelAkcijskeCene;
            if (label == null) {
                return;
            }
            if (!Base.hasConnection()) {
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
            }
            final boolean active = PricesService.INSTANCE.isAnySecondaryPriceActive();
            if (label != shownLabel || shownActive != active) {
                shownLabel = label;
                shownActive = active;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        label.setText(Language.get("Akcijske cijene aktivne"));
                        label.setVisible(active);
                    }
                });
            }
        } catch (Throwable t) {
            System.out.println("AkciskeCjeneTimerTask: " + t);
        }
    }
}
