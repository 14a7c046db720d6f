/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves. It hands
 * every call on to RXTX (gnu.io), which has the same model of ports.
 */
package javax.comm;

public class CommPortIdentifier {

    private final gnu.io.CommPortIdentifier id;

    private CommPortIdentifier(gnu.io.CommPortIdentifier id) {
        this.id = id;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws Exception {
        return new CommPortIdentifier(gnu.io.CommPortIdentifier.getPortIdentifier(name));
    }

    public boolean isCurrentlyOwned() {
        return id.isCurrentlyOwned();
    }

    public CommPort open(String owner, int timeout) throws Exception {
        gnu.io.CommPort port = id.open(owner, timeout);
        if (port instanceof gnu.io.SerialPort) {
            return new SerialPort((gnu.io.SerialPort) port);
        }
        return new ParallelPort(port);
    }
}
