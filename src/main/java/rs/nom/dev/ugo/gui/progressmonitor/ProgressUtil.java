/*
 * Turns a ProgressMonitor into a delayed modal dialog. createModalProgressMonitor resolves the
 * owner's window and registers a MonitorListener. The listener moves every change onto the event
 * thread. There update does one of three things: starts a one-shot timer on the first change,
 * refreshes the open dialog, or, once finished, stops the timer, disposes the dialog and
 * unregisters. The listener's fields are touched only on the event thread.
 */
package rs.nom.dev.ugo.gui.progressmonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows a ProgressMonitor in a window modal to its owner. The window appears only when the task is
 * still running milliSecondsToWait after start(), follows every change on the event thread and
 * closes itself when the monitor reaches its total. Windows outside the owner's (messages the task
 * shows, the login window) stay usable above it.
 */
public class ProgressUtil {

    public static ProgressMonitor createModalProgressMonitor(Component owner, int total, boolean indeterminate, int milliSecondsToWait) {
        ProgressMonitor monitor = new ProgressMonitor(total, indeterminate, milliSecondsToWait);
        // A null owner or a Window is used as is. Any other component is replaced by its enclosing
        // window.
        Window window = owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        monitor.addChangeListener(new MonitorListener(window, monitor));
        return monitor;
    }

    private static class MonitorListener implements ChangeListener {

        private final Window owner;
        private final ProgressMonitor monitor;
        private Timer timer;
        private JDialog dialog;
        private JLabel statusLabel;
        private JProgressBar progressBar;

        MonitorListener(Window owner, ProgressMonitor monitor) {
            this.owner = owner;
            this.monitor = monitor;
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            if (SwingUtilities.isEventDispatchThread()) {
                update();
            } else {
                // Queued updates read the monitor when they run. Several quick changes may
                // therefore show only the latest values.
                SwingUtilities.invokeLater(this::update);
            }
        }

        private void update() {
            // The finish check comes first. A task ending before the delay stops the timer, so no
            // dialog appears. For example, with a 500 ms wait and a task done in 300 ms, nothing
            // is shown.
            if (monitor.isFinished()) {
                if (timer != null) {
                    timer.stop();
                }
                if (dialog != null) {
                    dialog.dispose();
                }
                monitor.removeChangeListener(this);
                return;
            }
            if (dialog != null) {
                show();
            } else if (timer == null) {
                timer = new Timer(monitor.getMilliSecondsToWait(), ev -> open());
                timer.setRepeats(false);
                timer.start();
            }
        }

        private void open() {
            // current is read directly from the monitor. A finish whose update is still queued
            // therefore still prevents the dialog from opening.
            if (monitor.isFinished()) {
                return;
            }
            dialog = new JDialog(owner, monitor.getTitle() != null ? monitor.getTitle() : "", Dialog.ModalityType.DOCUMENT_MODAL);
            // The dialog cannot be closed by the user; only finishing the monitor disposes it.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            statusLabel = new JLabel();
            statusLabel.setFont(new Font("Arial", Font.BOLD, 16));
            progressBar = new JProgressBar(0, monitor.getTotal());
            progressBar.setIndeterminate(monitor.isIndeterminate());
            // The percentage text appears only on a determinate bar.
            progressBar.setStringPainted(!monitor.isIndeterminate());
            progressBar.setPreferredSize(new Dimension(450, 30));
            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            panel.add(statusLabel, BorderLayout.NORTH);
            panel.add(progressBar, BorderLayout.CENTER);
            dialog.setContentPane(panel);
            // Filling the label before pack lets the status text size the dialog.
            show();
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            // A modal window blocks this call until update() disposes it; the event thread goes
            // on dispatching meanwhile.
            dialog.setVisible(true);
        }

        private void show() {
            statusLabel.setText(monitor.getStatus());
            // Shows the not-started value -1 as 0.
            progressBar.setValue(Math.max(monitor.getCurrent(), 0));
            // A null title leaves the dialog's current title.
            if (monitor.getTitle() != null) {
                dialog.setTitle(monitor.getTitle());
            }
        }
    }
}
