package rs.nom.dev.ugo.util;

/**
 * An object that keeps a list of {@link Observer}s and tells them about its changes.
 */
public interface Observable {

    void addObserver(Observer o);

    void deleteObserver(Observer o);

    void deleteObservers();

    void notifyObservers();

    void notifyObservers(Object arg);
}
