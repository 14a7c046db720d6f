/*
 * Runs a TCP print server for receipt printers that turns each client's lines into printer bytes.
 * Each line is read, turned into ESC/POS-style bytes in a buffer, and sent when the client stops
 * sending. The buffer goes to a serial or parallel port, a Windows copy command, or a text file.
 * The constructor reads the port settings and control byte sequences from UgoConfiguration once,
 * and run() then accepts one connection at a time in an endless loop. Lines starting with @@ carry
 * formatting tokens and QR codes handled by encode; @@@S lines are commands that need a Kasa, and
 * their returned text replaces the rest of the input.
 */
package rs.nom.dev.ugo.print;

import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.image.BitImageWrapper;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.ParallelPort;
import gnu.io.SerialPort;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;
import org.javalite.activejdbc.Base;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.UgoConfiguration;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Printer;
import rs.nom.dev.ugo.models.Sale;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Utils;

/**
 * Meant to run on its own thread: run() blocks on accept for as long as the server socket exists,
 * and prints each job only after its client stops sending.
 */
public class UgoPrintServer implements Runnable {

    /**
     * Initial values come from the global configuration; the four-argument constructor, which
     * every other constructor calls, reassigns conf, PRINTER_DEVICE and PRINTER_ENCODING from the
     * configuration it is given.
     */
    private UgoConfiguration conf = UgoConfig.getConfiguration();
    /**
     * Either a port name for the comm API, the literal VIRTUAL for file output, or on Windows one
     * of LPT3 to LPT7 to print through a copy command.
     */
    private String PRINTER_DEVICE = conf.read("print_server.pos_device");
    private String PRINTER_ENCODING = conf.read("print_server.printer_encoding");
    /**
     * data_bits, stop_bits and parity hold the SerialPort constants chosen in the constructor, not
     * the numbers read from config; baud_rate is passed to the port as read.
     */
    private int baud_rate, data_bits, stop_bits, parity;
    private String paritys;
    /**
     * Raw control sequences parsed by parsak; each stays null when its key is missing or holds a
     * non-number, and encode then skips its token. O sends ladica, C sends sekac, H1 velika, H2
     * srednja, N normalna.
     */
    byte ladica[] = null;
    byte sekac[] = null;
    byte velika[] = null;
    byte normalna[] = null;
    byte srednja[] = null;
    /**
     * When null, run opens no database connection and special returns an empty string for every
     * command.
     */
    private Kasa kasa = null;

    /**
     * Static so that port writes from every instance in the JVM are serialized, not just calls on
     * one object.
     */
    private static Object mutex = new Object();

    public UgoPrintServer() {
        this(UgoConfig.getConfiguration(), null);
    }

    public UgoPrintServer(UgoConfiguration conf) {
        this(conf, null);
    }

    public UgoPrintServer(Kasa k) {
        this(UgoConfig.getConfiguration(), k);
    }

    /**
     * Each serial setting falls back on its own when its key is missing or unparsable: 9600 baud,
     * 8 data bits, 1 stop bit and no parity.
     */
    public UgoPrintServer(UgoConfiguration conf, Kasa k) {
        this.conf = conf;
        this.kasa = k;
        PRINTER_DEVICE = conf.read("print_server.pos_device");
        PRINTER_ENCODING = conf.read("print_server.printer_encoding");
        try {
            this.baud_rate = Integer.parseInt(conf.read("print_server.baud_rate"));
        } catch (Exception e) {
            this.baud_rate = 9600;
        }
        try {
            this.data_bits = Integer.parseInt(conf.read("print_server.data_bits"));
            // Only 5, 6 and 7 are mapped explicitly; any other number, such as 9, gives 8 data
            // bits.
            switch (data_bits) {
                case 5:
                    data_bits = Utils.isWindows() ? SerialPort.DATABITS_5 : gnu.io.SerialPort.DATABITS_5;
                    break;
                case 6:
                    data_bits = Utils.isWindows() ? SerialPort.DATABITS_6 : gnu.io.SerialPort.DATABITS_6;
                    break;
                case 7:
                    data_bits = Utils.isWindows() ? SerialPort.DATABITS_7 : gnu.io.SerialPort.DATABITS_7;
                    break;
                default:
                    data_bits = Utils.isWindows() ? SerialPort.DATABITS_8 : gnu.io.SerialPort.DATABITS_8;
                    break;
            }
        } catch (Exception e) {
            data_bits = Utils.isWindows() ? SerialPort.DATABITS_8 : gnu.io.SerialPort.DATABITS_8;
        }
        try {
            this.stop_bits = Integer.parseInt(conf.read("print_server.stop_bits"));
            switch (stop_bits) {
                case 2:
                    stop_bits = Utils.isWindows() ? SerialPort.STOPBITS_2 : gnu.io.SerialPort.STOPBITS_2;
                    break;
                // The value 15 is how config writes 1.5 stop bits; any number other than 2 or 15
                // gives one stop bit.
                case 15:
                    stop_bits = Utils.isWindows() ? SerialPort.STOPBITS_1_5 : gnu.io.SerialPort.STOPBITS_1_5;
                    break;
                default:
                    stop_bits = Utils.isWindows() ? SerialPort.STOPBITS_1 : gnu.io.SerialPort.STOPBITS_1;
                    break;
            }
        } catch (Exception e) {
            stop_bits = Utils.isWindows() ? SerialPort.STOPBITS_1 : gnu.io.SerialPort.STOPBITS_1;
        }
        try {
            paritys = conf.read("print_server.parity");
            // Only the first letter counts, in any case, so "Even" and "e" both select even
            // parity; a null or empty value throws and lands on no parity.
            switch (paritys.toLowerCase().charAt(0)) {
                case 'e':
                    parity = Utils.isWindows() ? SerialPort.PARITY_EVEN : gnu.io.SerialPort.PARITY_EVEN;
                    break;
                case 'o':
                    parity = Utils.isWindows() ? SerialPort.PARITY_ODD : gnu.io.SerialPort.PARITY_ODD;
                    break;
                default:
                    parity = Utils.isWindows() ? SerialPort.PARITY_NONE : gnu.io.SerialPort.PARITY_NONE;
                    break;
            }
        } catch (Exception e) {
            parity = Utils.isWindows() ? SerialPort.PARITY_NONE : gnu.io.SerialPort.PARITY_NONE;
        }
        if (PRINTER_ENCODING == null || "".equals(PRINTER_ENCODING)) {
            PRINTER_ENCODING = "UTF-8";
        }
        // These parse once at construction, so a config change needs a new instance to take
        // effect.
        ladica = parsak(conf.read("print_server.ladica"));
        sekac = parsak(conf.read("print_server.sekac"));
        velika = parsak(conf.read("print_server.velika_slova"));
        normalna = parsak(conf.read("print_server.normalna_slova"));
        srednja = parsak(conf.read("print_server.srednja_slova"));
    }

    /**
     * Splits a space-separated list of decimal numbers into bytes, e.g. "27 112 0" gives {27, 112,
     * 0}; values cast to byte keep only the low eight bits, so 255 becomes -1.
     */
    private byte[] parsak(String t) {
        if (t == null) {
            return null;
        }
        byte ret[] = null;
        String tt[] = null;
        if (Utils.exists(t)) {
            tt = (t + " ").split(" ");
        }
        if (tt != null) {
            // The array is sized by token count, so skipped empty tokens leave zero bytes at the
            // end: "27  112" splits into "27", "" and "112" and yields {27, 112, 0}.
            ret = new byte[tt.length];
            int i = 0;

            for (String s : tt) {
                if (Utils.exists(s)) {
                    try {
                        ret[i++] = (byte) Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return ret;
    }

    private String special(String s) {

        if (kasa != null) {

            // Format @@@SNS<table>,<user>: substring(6) drops the six-character prefix, so
            // "@@@SNS12,3" gives table 12 and user 3.
            if (s.contains("SNS")) {
                String tmp[] = s.substring(6).split(",");
                if (tmp.length != 2) {
                    return "";
                }
                UTable tab = kasa.allTables.get(new Integer(Utils.atoi(tmp[0])));
                User u = User.findById(new Integer(Utils.atoi(tmp[1])));
                if (tab == null || u == null) {
                    return "";
                }
                // The map is keyed by printer id, as the lookup below shows, with the order lines
                // for that printer as values.
                HashMap<Integer, List<String[]>> mapa = tab.makeOrderMap(true, 0, false);
                if (mapa == null) {
                    return "";
                }
                // Returns inside the first iteration, so only the first printer's ticket becomes
                // the result.
                for (Iterator iter = mapa.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    List<String[]> lista = (List<String[]>) pairs.getValue();
                    Printer printer = Printer.findById(pairs.getKey());
                    String text[] = AsciiDocMaker.makeOrderCook(tab.model.getString("name"), lista, u.getString("full_name"), UgoConfig.readBoolGlobal("order.ukupno"), false, printer);
                    return text[0];
                }

            }
            // Format fields separated by ~: index 1 is the table, 2 the user and 3 the items;
            // fields after index 3 are ignored.
            if (s.contains("SNN")) {
                String tmp[] = s.split("~");
                if (tmp.length < 4) {
                    return "";
                }
                UTable tab = kasa.allTables.get(new Integer(Utils.atoi(tmp[1])));
                User u = User.findById(new Integer(Utils.atoi(tmp[2])));
                if (tab == null || u == null) {
                    return "";
                }
                // Items are separated by ^, and each item is split on commas into an integer and a
                // decimal passed to placeOrder plus a Base64 comment.
                String items[] = tmp[3].split("[\\^]");

                SaleItem tmpSI = null;
                for (String tmpI : items) {
                    String ttmp[] = tmpI.split(",");
                    // A non-numeric first field throws out of special, which ends reading for the
                    // connection in run.
                    tmpSI = tab.placeOrder(Integer.parseInt(ttmp[0]), new BigDecimal(ttmp[1]), true);
                    try {
                        // A missing comment field or undecodable bytes throw here and are
                        // swallowed, so the item is placed without a comment.
                        String decodedComment = new String(Base64.decodeBase64(ttmp[2]), "UTF-8");
                        if (!decodedComment.trim().equals("")) {
                            tmpSI.setString("comment", decodedComment);
                            tmpSI.saveIt();
                        }
                    } catch (Exception e) {

                    }
                }
                HashMap<Integer, List<String[]>> mapa = tab.makeOrderMap(false, null, false);
                if (mapa == null) {
                    return "";
                }
                for (Iterator iter = mapa.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry pairs = (Map.Entry) iter.next();
                    List<String[]> lista = (List<String[]>) pairs.getValue();
                    Printer printer = Printer.findById(pairs.getKey());
                    String text = AsciiDocMaker.makeOrderCook(tab.model.getString("name"), lista, u.getString("full_name"), UgoConfig.readBoolGlobal("order.ukupno"),true, true,printer)[0];
                    Printer p = Printer.findById(pairs.getKey());
                    if (p != null) {
                        String ip = p.getString("ip");
                        Integer port = p.getInteger("port");
                        // Each printer's ticket goes out on its own thread to that printer's ip
                        // and port through UgoPrintClient, and this command then returns an empty
                        // string.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UgoPrintClient.print(text, ip, port.intValue());
                            }
                        }).start();
                    }
                }
            }
            // Format @@@SIR<table>,<user>: sells the table's reloaded order as cash and returns
            // the receipt text for the new sale.
            if (s.contains("SIR")) {
                String tmp[] = s.substring(6).split(",");
                if (tmp.length != 2) {
                    return "";
                }
                UTable tab = kasa.allTables.get(new Integer(Utils.atoi(tmp[0])));
                User u = User.findById(new Integer(Utils.atoi(tmp[1])));
                if (tab == null || u == null) {
                    return "";
                }
                tab.reloadOrder();
                if (tab.order.orders.isEmpty()) {
                    return "";
                }
                long sellId = Sale.sell(
                    tab.order,
                    PaymentType.ID_CASH,
                    null,
                    u,
                    null, null, null);
                // A negative id from Sale.sell is still treated as a sale, by its absolute value;
                // only zero returns nothing.
                if (sellId < 0) {
                    sellId = -sellId;
                }
                if (sellId > 0) {
                    // The order is reloaded after the sale and observers are notified, so views of
                    // the table show its new state before the receipt prints.
                    tab.reloadOrder();
                    kasa.notifyObservers(tab);
                    return AsciiDocMaker.getCheckString(sellId, false);
                }
            }
        }
        return "";
    }

    /**
     * Writes control sequences in a fixed order whatever the order of tokens in the line: H1, H2,
     * N, cut, drawer, QR, and finally the L separator text.
     */
    private void encode(ByteArrayOutputStream bs, String s) throws Exception {

        String ret = "";
        // the tokens stand before a QR code's text, which may hold the same letters
        String tokens = s.contains("@@QR") ? s.substring(0, s.indexOf("@@QR")) : s;

        // Tokens match as substrings, so "@@H1N" writes both the large and normal sequences.
        if (tokens.contains("H1") && velika != null) {
            bs.write(velika);
        }
        if (tokens.contains("H2") && srednja != null) {
            bs.write(srednja);
        }
        if (tokens.contains("N") && normalna != null) {
            bs.write(normalna);
        }
        // The separator is collected in ret and written only after all control bytes and any QR
        // code.
        if (tokens.contains("L")) {
            ret += "========================================\n";
        }
        if (tokens.contains("C") && sekac != null) {
            // Five line feeds are written before the cut sequence.
            bs.write("\n\n\n\n\n".getBytes()); // mozda skloniti
            bs.write(sekac);
        }

        if (tokens.contains("O") && ladica != null) {
            bs.write(ladica);
        }
        if (s.contains("@@QR")) {
            try {
                putQRCode(bs, s);
            } catch (Exception excQR) {
                excQR.printStackTrace();
            }
        }

        bs.write(ret.getBytes());

    }

    private void putQRCode(ByteArrayOutputStream bs, String s) throws Exception {
        String qrText = s.replace("@@QR", "");
        String type = conf.read("kr");

        // test mode: the first character selects the QR method
        if (qrText.contains("qr_test")) {
            // For example "@@QR3qr_testABC" becomes "3qr_testABC", so the type is "3" and "ABC" is
            // drawn by qrImage.
            type = qrText.charAt(0) + "";
            qrText = qrText.substring(1).replace("qr_test", "");
        }

        // nacini za QR
        switch (type) {
            case "1":
            case "escpos":
                qrEscpos(bs, qrText);
                break;
            case "2":
            case "star":
                qrStar(bs, qrText);
                break;
            case "3":
            case "image":
                qrImage(bs, qrText);
                break;
            // Unknown methods write no QR code, but the trailing line feed below is still written.
            default:
                break;
        }

        // novi red
        bs.write(10);

    }

    /**
     * Generates a 200-dot image and sends it as 24-row bit-image stripes between commands that
     * center and then re-align the output to the left.
     */
    public void qrEscpos(ByteArrayOutputStream bs, String qrText) throws Exception {
        QRCodeGenerator q = new QRCodeGenerator();
        BufferedImage image = q.generate(qrText, 200);

        // set align center
        bs.write(27);
        bs.write("a".getBytes());
        bs.write(1);

        Image img = new Image();
        int[][] pixels = img.getPixelsSlow(image);

        // Each pass covers 24 pixel rows, so a 200-row image takes 9 stripes, the last one partly
        // past the image's final row.
        for (int y = 0; y < pixels.length; y += 24) {
            // when done sending data, the printer will resume to normal text printing
            bs.write(Commands.LINE_SPACE_24);
            bs.write(Commands.SELECT_BIT_IMAGE_MODE); // bit-image mode
            // Width of the "line" (# of dots across the page)
            bs.write(new byte[]{(byte) (0xff & pixels[y].length), (byte) ((0xff00 & pixels[y].length) >> 8)});

            for (int x = 0; x < pixels[y].length; x++) {
                // for each stripe, recollect 3 bytes (3 bytes = 24 bits)
                bs.write(img.recollectSlice(y, x, pixels));
            }

            bs.write(Commands.CTL_LF); // print and reset to normal text mode

        }

        // set align left
        bs.write(27);
        bs.write("a".getBytes());
        bs.write(0);

    }

    /**
     * Renders a 250 by 250 QR matrix as an image and lets the escpos library emit it centered.
     */
    private void qrImage(ByteArrayOutputStream bs, String s) throws Exception {
        String barcodeText = s.replace("@@QR", "");
        QRCodeWriter barcodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, 250, 250);
        BufferedImage githubBufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

        // Pixels are split into black and white at threshold 127.
        Bitonal algorithm = new BitonalThreshold(127);
        EscPosImage escposImage
                = new EscPosImage(new CoffeeImageImpl(githubBufferedImage), algorithm);

        BitImageWrapper imageWrapper = new BitImageWrapper();
        imageWrapper.setJustification(EscPosConst.Justification.Center);
        bs.write(imageWrapper.getBytes(escposImage));
        // The wrapper leaves justification centered, so ESC a resets it to left for the text that
        // follows.
        bs.write(27); //ESC
        bs.write(97);  //a
        bs.write(EscPosConst.Justification.Left_Default.value);
    }

    /**
     * Sends the QR code as native commands: setup sequences, a data header with the length, the
     * data and a print command.
     */
    private void qrStar(ByteArrayOutputStream bs, String qrText) throws Exception {
        int k = qrText.length();
        // The length is split into low and high bytes, so a 300-character text gives nL 44 and nH
        // 1.
        byte nL = (byte) (k % 0x100);
        byte nH = (byte) (k / 0x100);

        final byte[] model = {0x1b, 0x1d, 0x79, 0x53, 0x30, 0x02};
        final byte[] correction = {0x1b, 0x1d, 0x79, 0x53, 0x31, 0x00};
        final byte[] cellSize = {0x1b, 0x1d, 0x79, 0x53, 0x32, 0x05};
        final byte[] barcodeH = {0x1b, 0x1d, 0x79, 0x44, 0x31, 0x00, nL, nH};
        // ISO-8859-1 writes one byte per character, so the byte count matches the length k in the
        // header.
        final byte[] barcode = qrText.getBytes(StandardCharsets.ISO_8859_1);
        final byte[] print = {0x1b, 0x1d, 0x79, 0x50};

        bs.write(model);
        bs.write(correction);
        bs.write(cellSize);
        bs.write(barcodeH);
        bs.write(barcode);
        bs.write(print);
    }

    /**
     * Sends one finished job to the device; errors are printed and swallowed, so callers get no
     * signal that printing failed.
     */
    public void doPrint(byte[] data) {

        /* Virtuelna stampa 
         */
        try {
            // VIRTUAL appends the job, decoded as IBM852, to printer_output.txt with a separator
            // line and also echoes it to stdout; in demo mode nothing is written, and either way
            // the method returns.
            if ("VIRTUAL".equals(PRINTER_DEVICE)) { // virtual testni printer
                if (!UgoConfig.readBool("demo_mode")) {
                    Writer out = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(new File("printer_output.txt"), true), "UTF8"));
                    out.append(new String(data, "IBM852"));
                    out.append("\r\n----------\r\n");
                    out.flush();
                    out.close();
                    String y = new String(data, "IBM852");
                    System.out.println("---- NOVA STAMPA ----\n" + y + "\n---- KRAJ STAMPE ----");
                }
                return;
            }
        } catch (Exception ex) {
            // An exception in the virtual branch falls through to the port code below with the
            // device still set to VIRTUAL.
            System.err.println(ex.getMessage());
        }

        // Port access is under the static lock, so two jobs never open the same port at once
        // within this JVM; the virtual branch above runs outside it.
        synchronized (mutex) {

            /* kraj virtuelne stampe
             */
            try {
                // Outside Windows the port is opened through RXTX (gnu.io); on Windows through
                // javax.comm or a copy command.
                if (!Utils.isWindows()) {
                    // get a reference to the serial port
                    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(PRINTER_DEVICE);
                    // A port held by another owner only logs a message, and this job is dropped.
                    if (portIdentifier.isCurrentlyOwned()) {
                        System.out.println("Error: Port is currently in use");
                    } else {
                        // Waits up to 2000 ms for the port, and the finally block closes it even
                        // when a write fails.
                        CommPort commPort = portIdentifier.open("UgoPrintServer", 2000);
                        try {
                            // RXTXPort
                            if (commPort instanceof gnu.io.SerialPort) {
                                gnu.io.SerialPort serialPort = (gnu.io.SerialPort) commPort;
                                serialPort.setSerialPortParams(baud_rate,
                                    data_bits,
                                    stop_bits,
                                    parity);
                                // Flow control mode 0 turns off hardware and software flow
                                // control, so the bytes are written without handshaking.
                                serialPort.setFlowControlMode(0);
                                OutputStream out = serialPort.getOutputStream();
                                //Send data to the printer as bytes
                                out.write(data);
                                out.flush();
                                out.close();
                            } else if (commPort instanceof gnu.io.ParallelPort) {
                                gnu.io.ParallelPort pport = (gnu.io.ParallelPort) commPort;
                                OutputStream out = pport.getOutputStream();
                                out.write(data);
                                out.flush();
                                out.close();
                            }
                        } finally {
                            commPort.close();
                        }
                    }
                } else { // windows
                    // These device names are printed by copying a temporary file to the device
                    // with cmd rather than through javax.comm.
                    String tmpPorts[] = {"LPT3", "LPT4", "LPT5", "LPT6", "LPT7"};
                    List<String> portsForCopyPrint = Arrays.asList(tmpPorts);
                    if (!portsForCopyPrint.contains(PRINTER_DEVICE)) { // if printer is not managed via copy
                        javax.comm.CommPortIdentifier portIdentifier = javax.comm.CommPortIdentifier.getPortIdentifier(PRINTER_DEVICE);
                        if (portIdentifier.isCurrentlyOwned()) {
                            System.out.println("Error: Port is currently in use");
                        } else {
                            javax.comm.CommPort commPort = portIdentifier.open("UgoPrintServer", 2000);

                            try {
                                if (commPort instanceof javax.comm.SerialPort) {
                                    javax.comm.SerialPort serialPort = (javax.comm.SerialPort) commPort;
                                    serialPort.setSerialPortParams(baud_rate,
                                        data_bits,
                                        stop_bits,
                                        parity);
                                    serialPort.setFlowControlMode(0);
                                    OutputStream out = serialPort.getOutputStream();
                                    //Send data to the printer as bytes
                                    out.write(data);
                                    out.flush();
                                    out.close();
                                } else if (commPort instanceof javax.comm.ParallelPort) {
                                    javax.comm.ParallelPort pport = (javax.comm.ParallelPort) commPort;
                                    OutputStream out = pport.getOutputStream();
                                    out.write(data);
                                    out.flush();
                                    out.close();
                                }
                            } finally {
                                commPort.close();
                            }
                        }
                    } else { // copy print
                        try {
                            // The name combines a second-resolution timestamp with 16 random
                            // characters, so two jobs within the same second still get different
                            // files; the directory must already exist.
                            String filename = "C:\\temp\\tmp_print\\print_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + RandomStringUtils.randomAlphanumeric(16) + ".txt";
                            Writer out = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(new File(filename)), "ISO-8859-1"));
                            out.append(new String(data, "ISO-8859-1"));
                            out.flush();
                            out.close();

                            String command = "cmd /c copy " + filename + " " + PRINTER_DEVICE;
                            // waitFor makes the file deletion wait until copy has finished reading
                            // it.
                            Runtime.getRuntime().exec(command).waitFor();
                            new File(filename).delete();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }

                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces Ć, ć, Č, č, Đ, đ, Ž, ž, Š and š with plain ASCII letters for printers that do not
     * print Latin-2; other characters pass through unchanged.
     */
    String decompose(String s) {
        s = s.replace('\u0106', 'C');
        s = s.replace('\u0107', 'c');
        s = s.replace('\u010C', 'C');
        s = s.replace('\u010D', 'c');
        s = s.replace('\u0110', 'D');
        s = s.replace('\u0111', 'd');
        s = s.replace('\u017D', 'Z');
        s = s.replace('\u017E', 'z');
        s = s.replace('\u0160', 'S');
        s = s.replace('\u0161', 's');
        return s;
    }

    /**
     * Serves one client at a time: reads the job until the client closes its output, prints it,
     * closes the connection and waits for the next client.
     */
    @Override
    public void run() {
        // The database is only needed for the @@@S commands, which use kasa, so it is opened only
        // when kasa is set; on failure the whole JVM exits after a dialog.
        if (kasa != null) {
            try {
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
            } catch (Exception ex) {
                ex.printStackTrace();

                JOptionPane.showMessageDialog(
                    null,
                    "Database connection error: " + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        }

        ServerSocket serverSocket = null;
        try {
            // If the port cannot be bound, serverSocket stays null, the loop below never runs and
            // run returns after logging.
            serverSocket = new ServerSocket(
                conf.readInt("print_server.pos_tcpport"));
        } catch (IOException ex) {
            Logger.getLogger(UgoPrintServer.class.getName())
                .log(Level.SEVERE, null, ex);
        }

        // One buffer is reused for every connection and reset at the start of each.
        ByteArrayOutputStream byo = new ByteArrayOutputStream();

        while (serverSocket != null) {
            Socket clientSocket = null;
            try {
                clientSocket = serverSocket.accept();
                System.out.println("Accepted connection from client: "
                    + clientSocket.getInetAddress());
            } catch (IOException ex) {
                Logger.getLogger(UgoPrintServer.class.getName())
                    .log(Level.SEVERE, null, ex);
            }

            byo.reset();
            BufferedReader in = null;
            BufferedWriter out = null;

            try {
                in = new BufferedReader(new InputStreamReader(
                    clientSocket.getInputStream(), Charset.forName("IBM852")));
                out = new BufferedWriter(
                    new OutputStreamWriter(clientSocket.getOutputStream()));
            } catch (IOException ex) {
                Logger.getLogger(UgoPrintServer.class.getName())
                    .log(Level.SEVERE, null, ex);
            }

            try {
                String s;
                // readLine returns null only when the client closes or shuts down its output, so
                // the job prints only after that.
                while ((s = in.readLine()) != null
                       && clientSocket.isConnected()) {
                    // Swapping in a reader over the command's result means the next lines come
                    // from that text and the rest of the socket input is not read.
                    if (s.startsWith("@@@S")) {
                        String text = special(s);
                        in = new BufferedReader(new StringReader(text));
                    }
                    // A @@@S line also starts with @@, so encode still runs on it and letters in
                    // the command name, such as N in SNS, send their sequences.
                    if (s.startsWith("@@")) {
                        encode(byo, s);
                    } else {  // legacy mode
                        // Lines without @@ are plain text: stripped of diacritics unless the
                        // printer prints Latin-2, then written in IBM852 with a newline.
                        if (!UgoConfig.readBool("printer.prints_latin2")) {
                            s = decompose(s);
                        }
                        byo.write(s.getBytes(Charset.forName("IBM852")));
                        byo.write('\n');
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(UgoPrintServer.class.getName())
                    .log(Level.SEVERE, null, ex);
            }

            // decoding text
            String tmp = new String(byo.toByteArray(), Charset.forName("IBM852"));
            // The buffer round-trips through IBM852, so control bytes from encode come back out as
            // the same bytes.
            try {
                if (UgoConfig.readBool("printer.prints_latin2")) {
                    // A fixed escape sequence is put in front of the job whenever
                    // printer.prints_latin2 is set.
                    tmp = new String(Utils.hexStringToByteArray("1B7412")) + tmp;
                }
                doPrint(tmp.getBytes("IBM852"));
            } catch (Exception exx) {
                exx.printStackTrace();
            }
            System.out.println(
                "Closing connection with client: " + clientSocket.getInetAddress());
            // The writer is never written to and is only closed here along with the reader and the
            // socket.
            try {
                out.close();
                in.close();
                clientSocket.close();
            } catch (IOException ex) {
                Logger.getLogger(UgoPrintServer.class.getName())
                    .log(Level.SEVERE, null, ex);
            }
        }
    }
}
