/*
 * Stand-in for javax.comm.SerialPort: an RXTX serial port.
 */
package javax.comm;

/**
 * Concrete here, unlike javax.comm's abstract SerialPort; wraps RXTX.
 */
public class SerialPort extends CommPort {

    SerialPort(gnu.io.SerialPort port) {
        super(port);
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws Exception {
        ((gnu.io.SerialPort) port).setSerialPortParams(baud, dataBits, stopBits, parity);
    }

    public void setFlowControlMode(int mode) throws Exception {
        ((gnu.io.SerialPort) port).setFlowControlMode(mode);
    }
}
