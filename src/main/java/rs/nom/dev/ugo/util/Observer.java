package rs.nom.dev.ugo.util;

/**
 * Receives the notifications of an {@link Observable} (Kasa, UTable).
 */
public interface Observer {

    /**
     * Called by the observed object for every notification.
     *
     * @param o   the object that changed
     * @param arg the value it hands on, or null
     */
    void update(Observable o, Object arg);
}
