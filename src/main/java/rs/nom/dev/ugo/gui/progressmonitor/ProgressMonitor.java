/*
 * Holds a task's progress in volatile fields so one thread can move it on while another reads it.
 * Every setter stores its value and then calls fireChangeEvent. That method runs each listener on
 * the calling thread, so listeners must hand off any GUI work themselves.
 */
package rs.nom.dev.ugo.gui.progressmonitor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Progress of a long task, counted from 0 up to a total. Any thread may move it on; listeners
 * (the dialog ProgressUtil makes) are told after every change. The task is finished when the
 * current value reaches the total.
 */
public class ProgressMonitor {

    private final int total;
    private final boolean indeterminate;
    private final int milliSecondsToWait;
    /**
     * -1 means not started. With a total of 0 the monitor is therefore unfinished until start sets
     * 0.
     */
    private volatile int current = -1;
    private volatile String status;
    private volatile String title;
    private final List<ChangeListener> listeners = new ArrayList<>();

    public ProgressMonitor(int total, boolean indeterminate, int milliSecondsToWait) {
        this.total = total;
        this.indeterminate = indeterminate;
        this.milliSecondsToWait = milliSecondsToWait;
    }

    public void start(String status) {
        this.status = status;
        current = 0;
        fireChangeEvent();
    }

    public void setCurrent(String status, int current) {
        // A null status keeps the previous text, so a caller can advance only the count.
        if (status != null) {
            this.status = status;
        }
        // Clamped so the value never passes the total: with total 10, setCurrent(null, 12) stores
        // 10 and the task is finished. Values below total, including negative ones, are kept as
        // given.
        this.current = Math.min(current, total);
        fireChangeEvent();
    }

    public void setTitle(String title) {
        this.title = title;
        fireChangeEvent();
    }

    public int getTotal() {
        return total;
    }

    public int getCurrent() {
        return current;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public int getMilliSecondsToWait() {
        return milliSecondsToWait;
    }

    public boolean isFinished() {
        // Uses >= rather than ==, so a total of 0 counts as finished as soon as start runs.
        return current >= total;
    }

    public synchronized void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void fireChangeEvent() {
        ChangeListener[] copy;
        // The listener list is copied under the lock and called outside it. A listener can then
        // remove itself during stateChanged, as MonitorListener does, without disturbing the loop.
        synchronized (this) {
            copy = listeners.toArray(new ChangeListener[0]);
        }
        ChangeEvent ce = new ChangeEvent(this);
        for (ChangeListener listener : copy) {
            listener.stateChanged(ce);
        }
    }
}
