/*
 * Stand-in for javax.comm.ParallelPort: an RXTX parallel port.
 */
package javax.comm;

public class ParallelPort extends CommPort {

    ParallelPort(gnu.io.CommPort port) {
        super(port);
    }
}
