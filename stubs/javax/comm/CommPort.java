/*
 * Stand-in for javax.comm.CommPort: an open port of RXTX (gnu.io).
 */
package javax.comm;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CommPort {

    protected final gnu.io.CommPort port;

    protected CommPort(gnu.io.CommPort port) {
        this.port = port;
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    public void close() {
        port.close();
    }
}
