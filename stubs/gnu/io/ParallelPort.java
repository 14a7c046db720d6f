/*
 * Stand-in for RXTX's gnu.io.ParallelPort, which nrjavaserial (the RXTX of the build) leaves out:
 * it opens serial ports only, so no port it opens is one of these.
 */
package gnu.io;

public abstract class ParallelPort extends CommPort {
}
