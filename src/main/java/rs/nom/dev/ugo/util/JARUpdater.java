/*
 * Checks for a newer version of the program jar and of the backoffice folder, then swaps them in
 * place and can relaunch the program. `run` is the entry point. When the config flag kasa.glavna
 * is false, it first asks the time_server address for a jar version and the jar bytes over a
 * socket. Otherwise, or if that fails, it asks the update service for permission and for the
 * active versions as JSON, downloads and MD5-checks the files, and replaces the jar or the
 * backoffice folder. When `run` is called from inside the running program, it copies the jar to a
 * temp file, starts `main` from that copy in a new JVM, and exits. The program name, the current
 * versions and one progress dialog built in the constructor are shared by every step.
 */
package rs.nom.dev.ugo.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.services.DBConnectionPool;

public class JARUpdater extends JFrame {    
    /**
     * Program id from the command line. Value 1 selects the name "ugo", any other value selects
     * "malo", and `runProgram` relaunches only for ids 1 and 2.
     */
    private int programID = 1;
    /**
     * Version of the running jar, taken from UgoConfig.ver. It is compared with remote versions to
     * decide a jar swap, and it names the backup copy of the old jar.
     */
    private int jarVersion = 0;
    /**
     * Local backoffice version. It stays empty when neither source yields one; an empty string
     * never equals a non-empty server version, so the backoffice update then runs.
     */
    private String backofficeVersion = "";
    private String programName = "ugo";
    /**
     * True in the process started through `main`. That process performs the swap itself and
     * relaunches the program at the end; when false, the update is handed off through
     * `copyAndRun`.
     */
    private boolean isStandalone = false;
    private JDialog progressDialog = null; 
    private JLabel progressDialogLabel = new JLabel("...", SwingConstants.CENTER);
    private JLabel progressDialogCurrentStatus = new JLabel("", SwingConstants.CENTER);
    final String fileURL = "https://drive.google.com/uc?export=download&id=FILE_ID";

    public static void main(String[] args) throws Exception {
        System.out.println("RUNNING STANDALONE UPDATER");
        System.out.println("Version: "+UgoConfig.ver);
        
        // Falls back to 1 when the argument is missing or not numeric, because the exception is
        // swallowed.
        int programID = 1; 
        try {
            programID = Integer.parseInt(args[0]);
        } catch (Exception e) {}
        
        // Built as standalone so that `run` does the swap itself instead of spawning another
        // process.
        JARUpdater ju = new JARUpdater(programID, true);
        try {
            ju.run(null);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // Any failure is shown in a dialog and ends the process with status 1; a normal finish
            // exits with 0.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        
        System.exit(0);
    }

    public JARUpdater(int programID, boolean standalone) {
        // Globals are loaded first because `jarVersion` and every later config read depend on
        // them.
        UgoConfig.loadGlobals(false);

        jarVersion = UgoConfig.ver;

        this.programID = programID;
        programName = (this.programID==1)?"ugo":"malo";
        isStandalone = standalone;

        // Must come after `programName` is set, since the paths read here are built from it.
        backofficeVersion = readBackofficeVersion();

        createBufferStrategy(1);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setAlwaysOnTop(false);

        initProgressDialog();

        // Removes the temporary copy that `copyAndRun` creates, if one is left over; `copyAndRun`
        // recreates it when needed.
        File tempUpdateJAR = new File("ugo_temp_update.jar");
        if (tempUpdateJAR.exists()) {
            tempUpdateJAR.delete();
        }
    }

    /**
     * Cita verziju BO iz prvog reda footer.ctp, a ako ga tamo nema,
     * iz $config['Project.version'] u project.php.
     */
    private String readBackofficeVersion() {
        // The backoffice lives in a sibling folder named after the program, one level above the
        // working directory.
        File footer = new File(".."+File.separator+programName+File.separator+"app"+File.separator+"views"+File.separator+"elements"+File.separator+"footer.ctp");
        try (FileReader fr = new FileReader(footer);
                BufferedReader brTest = new BufferedReader(fr)) {
            String text = brTest.readLine();
            // Only the first line is checked. It is accepted when it holds the literal version
            // marker and not a template config call. For example, `<p style="float:left;
            // font-size:8pt; ">UGO/MALO v3.2</p>` yields "3.2".
            if (text != null && text.contains("UGO/MALO v") && !text.contains("Configure::read")) {
                return text.replace("<p style=\"float:left; font-size:8pt; \">UGO/MALO v", "").replace("</p>", "").trim();
            }
        } catch (IOException ignored) {
        }

        //  verzija nije u footeru: citamo je iz project.php
        File projectConfig = new File(".."+File.separator+programName+File.separator+"app"+File.separator+"config"+File.separator+"project.php");
        if (projectConfig.exists()) {
            try {
                for (String line : FileUtils.readLines(projectConfig, StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("$config['Project.version']")) {
                        //  vrijednost pod navodnicima iza '=', bez vodeceg 'v'
                        Matcher m = Pattern.compile("['\"]v?([^'\"]+)['\"]\\s*;").matcher(trimmed.substring(trimmed.indexOf('=')));
                        if (m.find()) {
                            return m.group(1).trim();
                        }
                    }
                }
            } catch (IOException ioe) {
                System.out.println("readBackofficeVersion project.php: "+ioe.getMessage());
            }
        }
        // Reached when the footer check fails and project.php is absent or has no matching line.
        return "";
    }

    private void copyAndRun() throws Exception {
        System.out.println("Copying jar to temp file");
        // The child process loads its classes from this copy, so programName.jar itself can be
        // replaced while the child runs.
        FileUtils.copyFile(new File(programName+".jar"), new File("ugo_temp_update.jar"));

        System.out.println("Starting update class");
        // The program id is passed as the only argument, which `main` parses. This process does
        // not wait for the child and exits at once.
        Runtime.getRuntime().exec("java -cp ugo_temp_update.jar rs.nom.dev.ugo.util.JARUpdater "+programID);

        System.exit(0);
    }

    private void runProgram() throws Exception {
        // Only ids 1 and 2 start anything; for other ids nothing is relaunched.
        if (programID == 1) {
            Runtime.getRuntime().exec("java -jar ugo.jar ");
        } else if (programID==2){
            Runtime.getRuntime().exec("java -cp malo.jar rs.nom.dev.ugo.gui.Maloprodaja ");
        }
    }

    private void showAutoCloseInfo(Component parent) {
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 10));
        JLabel lbl = new JLabel(Language.get("NOVA VERZIJA APLIKACIJE"));
        lbl.setFont(new Font("Arial", Font.BOLD, 36));
        panel.add(lbl);
        lbl = new JLabel(Language.get("Izvršit će se nadogradnja kase."));
        lbl.setFont(new Font("Arial", Font.BOLD, 36));
        panel.add(lbl);
        lbl = new JLabel(Language.get("Molimo pričekajte."));
        lbl.setFont(new Font("Arial", Font.BOLD, 36));
        panel.add(lbl);

        // An empty options array gives a dialog with no buttons.
        JOptionPane pane = new JOptionPane(panel, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
        final JDialog dialog = pane.createDialog(parent, Language.get("NOVA VERZIJA APLIKACIJE"));

        // The one-shot timer disposes the dialog after 3 seconds. That ends the modal `setVisible`
        // call below, so the caller continues without any user action.
        Timer timer = new Timer(3000, e -> dialog.dispose());
        timer.setRepeats(false);
        timer.start();

        dialog.setVisible(true);
    }

    private void showUpdateDoneAndExit(Component parent) {
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 10));
        JLabel lbl = new JLabel(Language.get("Nadogradnja je uspješno izvršena."));
        lbl.setFont(new Font("Arial", Font.BOLD, 32));
        panel.add(lbl);
        lbl = new JLabel(Language.get("Pokrenite program."));
        lbl.setFont(new Font("Arial", Font.BOLD, 32));
        panel.add(lbl);

        JButton okBtn = new JButton(Language.get("Pokrenite program ponovo"));
        okBtn.setFont(new Font("Arial", Font.BOLD, 32));
        okBtn.setPreferredSize(new Dimension(620, 90));

        // A custom button does not close a JOptionPane dialog by itself, so the listener below
        // disposes it.
        JOptionPane pane = new JOptionPane(panel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{okBtn}, okBtn);
        final JDialog dialog = pane.createDialog(parent, Language.get("Nadogradnja"));

        okBtn.addActionListener(e -> dialog.dispose());

        // Blocks until the button is pressed; the process then exits, so no caller continues past
        // this method.
        dialog.setVisible(true);
        System.exit(0);
    }

    /**
    * First checks on the server if automatic updating is enabled.
    * When it receives response from the server then it can proceed with update.
    * If automatic update is disabled then we skip updating.
    *
    * @return true if the server allows the update
    * @throws Exception
    */
    private boolean canAutoUpdate() throws Exception {
            // The value of the general.oib setting is sent to the update service together with the
            // program id.
            String query = "SELECT * FROM settings WHERE name='general.oib' LIMIT 1";
            try (Connection conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                    Statement stmnt = conn.createStatement();
                    ResultSet resultSet = stmnt.executeQuery(query)) {
                if (resultSet.next()) {
                    String oib = resultSet.getString("value");
                    String response = Utils.getURLContent(UgoConfig.upURL+"/service.php?action=can_update&mb="+oib+"&pid="+programID);
                    if (response == null) {
                        return false;
                    }

                    response = response.trim();
                    // Only "1", "true" or "yes" after trimming allow the update. A null response,
                    // any other text or a missing settings row gives false, and database errors
                    // propagate to the caller.
                    if ("1".equals(response) || "true".equals(response) || "yes".equals(response)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        return false;
    }

    private String oldAppVersion() throws Exception  {
        // Returns the app.ver setting, or an empty string when the row is missing.
        String query = "SELECT * FROM settings WHERE name='app.ver' LIMIT 1";
        String appVer = "";
        try (Connection conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                Statement stmnt = conn.createStatement();
                ResultSet rs1 = stmnt.executeQuery(query)) {
            if (rs1.next()) {
                appVer = rs1.getString("value");
            }
        }
        return appVer;
    }

    /**
     * Creates an empty file only if none exists; an existing file is left untouched, and I/O
     * errors are only logged.
     */
    private void kreirajFile(String nazivFile) {
        try {
            File file = new File(nazivFile);
            if (file.exists()) {
                System.out.println("Fajl već postoji: " + file.getAbsolutePath());
            } else {
                FileUtils.touch(file);
                System.out.println("Fajl je uspešno kreiran: " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            System.err.println("Došlo je do greške prilikom kreiranja fajla: " + e.getMessage());
        }
    }

    /**
     * Overwrites the app.ver setting. If no such row exists, zero rows change and this is only
     * logged, with no row inserted.
     */
    private void updateAppVersion(String newVersion) throws Exception {
        String query = "UPDATE settings SET value = ? WHERE name = 'app.ver'";

        try (Connection conn = DBConnectionPool.INSTANCE.connectionPool.getConnection();
                PreparedStatement ps = conn.prepareStatement(query)) {

            ps.setString(1, newVersion);

        // Execute the update
            int rowsUpdated = ps.executeUpdate();
        
            if (rowsUpdated > 0) {
                 System.out.println("App version successfully updated to: " + newVersion);
            } else {
                 System.out.println("No rows updated. Check if 'app.ver' exists.");
            }
        }
    }
    
    
    /**
     * Fetches a text file over HTTP GET and returns its tokens that consist only of digits, as
     * strings.
     */
    public static List<String> fetchNumbersFromFile(String fileURL) throws IOException {
        List<String> numbers = new ArrayList<>();
        URL url = new URL(fileURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder content = new StringBuilder();
            String line;

            // Read the entire file
            while ((line = reader.readLine()) != null) {
                // Lines are joined without any separator, so "12\n34" becomes "1234" rather than
                // two numbers.
                content.append(line);
            }

            reader.close();
            inputStream.close();

            // Split the content by commas and process each token
            String[] tokens = content.toString().split(",\\s*"); // Split by comma and optional whitespace
            for (String token : tokens) {
                token = token.trim(); // Trim whitespace around the token
                if (token.matches("\\d+")) { // Check if the token is a number
                    numbers.add(token);
                }
            }

            connection.disconnect();
        } else {
            // Any status other than 200 raises an IOException instead of returning an empty list.
            throw new IOException("Failed to fetch file: HTTP response code " + responseCode);
        }

        return numbers;
    }    

    public void run(Component parent) throws Exception {
        // Branch taken when kasa.glavna is false: such a register first tries the time_server
        // source.
        if (!UgoConfig.readBool("kasa.glavna")) {
            //  klijentska kasa najprije pokusava update sa glavne kase
            if (!UgoConfig.readBool("update.client_enabled")) {
                // Returns without relaunching the program, even in the standalone process.
                System.out.println("JARUpdater: update na klijent kasi iskljucen (update.client_enabled=no)");
                progressDialog.dispose();
                dispose();
                return;
            }
            // True only when both versions already match. A successful swap exits inside that
            // method, so false means the source was unreachable or the download failed, and flow
            // falls through to the internet update.
            if (runClientUpdateFromGlavna(parent)) {
                progressDialog.dispose();
                dispose();
                if (isStandalone) {
                    runProgram();
                    dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                }
                return;
            }
            System.out.println("JARUpdater: glavna kasa nedostupna ili download neuspjesan, fallback na internet update");
        }

        // When permission is denied, the code skips straight to cleanup and relaunch.
        boolean allowed = canAutoUpdate();
        if (allowed) {
            String testUrl = "http://updates.example/ugo_update/";
            String res = Utils.getURLContent(UgoConfig.updatesURL+"action.php?action=get_active_version");

            // The response must be JSON with an int "jar" and optional "jar_hash", "backoffice"
            // and "backoffice_hash". A response that does not parse relaunches the program and
            // returns.
            JSONObject o = null;
            try {
                o = new JSONObject(res);
            } catch (Exception ex) {
                System.out.println("JAR update: "+ex.getMessage());
                progressDialog.dispose();
                dispose();
                if (isStandalone) {
                    runProgram();
                    dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                }
                return;
            }

            // Any difference, higher or lower, triggers a swap.
            if (jarVersion != o.getInt("jar")) {      //  update JAR-a
                // Outside the standalone process, the notice is shown and then `copyAndRun` exits,
                // so the steps after it run only in the child process.
                if (!isStandalone) showAutoCloseInfo(parent);
                if (!isStandalone) {
                    copyAndRun(); //running a JAR class in order to update the program.
                }

                showProgressDialog(Language.get("Nadogradnja kase"), false);
                String jarName = programName+"_"+o.getInt("jar")+".jar";
                // Built from the app.ver setting, which can differ from the running jar version.
                String jarOldName = programName+"_"+oldAppVersion()+".jar";

                // For example, with program "ugo", app.ver "41" and `jarVersion` 42, an empty file
                // "ugo_41.jar" is created if absent.
                if (!jarOldName.equals(programName+"_"+jarVersion+".jar")) {
                    kreirajFile(jarOldName);
                }
                File jar = new File(jarName);
                // A versioned jar that is already present is reused with no download and no hash
                // check.
                if (!jar.exists()) {
                    progressDialogStatus(Language.get("Preuzimam novu verziju programa Kasa"), 10);
                    jar = download("jar", jarName, o.optString("jar_hash", null));
                }

                // The value is null when the user declined a retry after a hash mismatch. The jar
                // is then left as is, but the done dialog still shows and the process exits.
                if (jar != null) {
                    switchJAR(jar);
                }

                hideProgressDialog();
                // This call exits the process, so the backoffice step below never runs in the same
                // pass as a jar change.
                showUpdateDoneAndExit(null);
            }

            //  backoffice se nadograduje samo na glavnoj kasi
            if (UgoConfig.readBool("kasa.glavna") && o.optString("backoffice", null) != null && !backofficeVersion.equals(o.getString("backoffice"))) { //  update BO
                System.out.println("JARUpdater: nova verzija BO ("+o.getString("backoffice")+"), lokalna ("+backofficeVersion+") - pokrecem tihi update");
                showProgressDialog(Language.get("Nadogradnja kasa backoffice"), true);
                String boName = programName+"_backoffice_"+o.getString("backoffice")+".zip";
                File boZip = new File(boName);
                if (!boZip.exists()) {
                    progressDialogStatus(Language.get("Preuzimam novu verziju programa Backoffice"), 10);
                    boZip = download("backoffice", boName, o.optString("backoffice_hash", null));
                }
                if (boZip != null) {
                    switchBackoffice(boZip);
                }
                hideProgressDialog();
            }
        }

        // The dialog and the frame are disposed on every path that reaches this point.
        progressDialog.dispose();
        dispose();

        if (isStandalone) {
            runProgram(); //runing UGO or MALO program
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        }
    }

    /**
    * Update klijentske kase direktno sa glavne kase: verziju i jar trazi od
    * time_server-a na glavnoj kasi.
    *
    * @return true ako je verzija ista na obje strane (nema update-a)
    * @throws Exception
    */
    private boolean runClientUpdateFromGlavna(Component parent) throws Exception {
        // Null covers a failed connection, a timeout or an unreadable reply.
        Integer serverVer = getGlavnaJarVersion();
        if (serverVer == null) {
            //  ne dobijamo verziju s glavne kase
            return false;
        }

        if (jarVersion == serverVer) {
            System.out.println("JARUpdater: verzija ista kao na glavnoj kasi (" + serverVer + "), nema update-a");
            return true;
        }

        System.out.println("JARUpdater: glavna kasa ima verziju " + serverVer + ", lokalna " + jarVersion);
        if (!isStandalone) showAutoCloseInfo(parent);
        // Outside the standalone process, `copyAndRun` exits here, and the child repeats this
        // check from the start.
        if (!isStandalone) copyAndRun(); //running a JAR class in order to update the program.

        showProgressDialog(Language.get("Nadogradnja kase"), false);
        String jarName = programName + "_" + serverVer + ".jar";
        File jar = new File(jarName);
        if (!jar.exists()) {
            progressDialogStatus(Language.get("Preuzimam novu verziju programa Kasa") + " (glavna kasa)", 10);
            jar = downloadJarFromGlavna(jarName);
        }

        // On success, `showUpdateDoneAndExit` ends the process, so the return value is never seen.
        if (jar != null) {
            switchJAR(jar);
            hideProgressDialog();
            showUpdateDoneAndExit(null);
        }

        // A failed download hides the dialog and reports false, so `run` falls back to the
        // internet update.
        hideProgressDialog();
        return false;
    }

    /**
        Verzija jara koju posluzuje glavna kasa ili null ako nije dostupna.
    */
    private Integer getGlavnaJarVersion() {
        try {
            // Sends the command line followed by a blank line and parses the first reply line as
            // an integer. Reads time out after 10 seconds, and any exception, including a closed
            // stream or a non-numeric reply, gives null.
            try (var socket = new Socket(UgoConfig.read("time_server.address"), UgoConfig.readInt("time_server.port"))) {
                socket.setSoTimeout(10000);
                var out = new PrintWriter(socket.getOutputStream(), true);
                var in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out.println("getJarVersion()");
                out.println();
                return Integer.parseInt(in.readLine().trim());
            }
        } catch (Exception e) {
            System.out.println("JARUpdater: ne mogu dohvatiti verziju s glavne kase: " + e.getMessage());
            return null;
        }
    }

    /**
        Preuzmi $programName.jar s glavne kase u file filename; vraca file ili null ako nema posluzenog jara / nepotpun download.
    */
    private File downloadJarFromGlavna(String filename) {
        try {
            try (var socket = new Socket(UgoConfig.read("time_server.address"), UgoConfig.readInt("time_server.port"))) {
                socket.setSoTimeout(60000);
                var out = new PrintWriter(socket.getOutputStream(), true);
                var is  = socket.getInputStream();
                out.println("getJar("+programName+")");
                out.println();

                //  prvi red odgovora je duljina jar datoteke, iza njega slijede bajtovi jara
                var lenLine = new StringBuilder();
                int b;
                while ((b = is.read()) != -1 && b != '\n') {
                    if (b != '\r') lenLine.append((char)b);
                }
                long len = Long.parseLong(lenLine.toString().trim());
                // A zero or negative length means nothing is served.
                if (len <= 0) {
                    System.out.println("JARUpdater: glavna kasa nema jar za posluziti (len=" + len + ")");
                    return null;
                }

                var f = new File(filename);
                long total = 0;
                try (var fos = new FileOutputStream(f)) {
                    byte[] buf = new byte[8192];
                    int r;
                    // Each read is capped at the bytes still expected, and the loop stops early if
                    // the stream ends. For example, a length of 20000 is read as 8192, 8192 and
                    // then 3616 bytes.
                    while (total < len && (r = is.read(buf, 0, (int)Math.min(buf.length, len - total))) > 0) {
                        fos.write(buf, 0, r);
                        total += r;
                    }
                }
                // A short transfer deletes the partial file so that `run` does not reuse it later
                // as an existing jar.
                if (total != len) {
                    System.out.println("JARUpdater: nepotpun download s glavne kase ("+total+"/"+len+")");
                    f.delete();
                    return null;
                }
                return f;
            }
        } catch (Exception e) {
            System.out.println("JARUpdater: download s glavne kase neuspjesan: " + e.getMessage());
            // A bad length line, a timeout or a write error also removes any partial file.
            new File(filename).delete();
            return null;
        }
    }

    private File download(String what, String filename, String hash) throws IOException {
        File downloadedFile = new File(filename);
        // The URL selects only the kind of file, not a version, so whatever the server returns is
        // saved under the versioned filename. Connect and read timeouts are 10 seconds each.
        FileUtils.copyURLToFile(
            new URL(UgoConfig.updatesURL+"action.php?action=download&what="+what),
            downloadedFile,
            10000,
            10000);

        // The hash is checked only when the server supplied a non-empty one; the MD5 hex string is
        // compared case-sensitively.
        if (hash != null && !"".equals(hash)) {
            try (InputStream is = new FileInputStream(downloadedFile)) {
                String md5 = DigestUtils.md5Hex(is);
                if (!md5.equals(hash)) {
                    // Shows the computed MD5 in a dialog before asking whether to retry.
                    JOptionPane.showConfirmDialog(rootPane, md5, md5, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null);

                    int daNe = JOptionPane.showConfirmDialog(null,
                            Language.get("Pogreška tokom preuzimanja")+" "+what+"\n"+
                            Language.get("Ponovni pokušaj?"),
                            Language.get("Greška"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    // Declining deletes the downloaded file and returns null.
                    if (daNe != JOptionPane.YES_OPTION) {
                        is.close();
                        downloadedFile.delete();
                        return null;
                    }

                    // A retry calls this method again and downloads over the same file. There is
                    // no limit, so it repeats for as long as the user answers yes.
                    downloadedFile = download(what, filename, hash);
                }
            }
        }

        return downloadedFile;
    }

    private void switchJAR(File newJAR) throws IOException {
        progressDialogStatus(Language.get("Izmjena programa Kasa"), 50);
        File currentJAR = new File(programName+".jar");
        try {
            System.out.println("Prije move");
            // The current jar is kept as programName_jarVersion.jar, so ugo.jar at version 42
            // becomes ugo_42.jar. If that backup already exists, the exception is ignored and the
            // current jar stays in place to be overwritten.
            FileUtils.moveFile(currentJAR, new File(programName+"_"+jarVersion+".jar"));
        } catch (FileExistsException fee) {
            System.out.println("JAR exists. Moving along.");
        }

        try {
            // A copy failure ends the process with status 1, possibly after the old jar has
            // already been moved away.
            FileUtils.copyFile(newJAR, currentJAR, false);
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
            System.exit(1);
        }
    }

    private void switchBackoffice(File newBOZip) throws Exception {
        System.out.println("SWITCHING BACKOFFICE !!!!!!!!");
        progressDialogStatus(Language.get("Izmjena Backoffice"), 20);
        
        // The backup zip is made before anything is deleted; if it throws, the old folder stays
        // untouched.
        zipOldBO();

        String destDirectory = "..";
        progressDialogStatus(Language.get("Uklanjam stari Backoffice"), 40);
        
        File oldUgoDir = new File(destDirectory +File.separator+programName);
        final int brojPokusajaBrisanjaUgo = 3;
        // Makes up to three delete attempts with a one-second pause between them, and stops early
        // once the folder is gone.
        for (int attempt = 0; attempt < brojPokusajaBrisanjaUgo && oldUgoDir.exists(); attempt++) {
            try {
                FileUtils.deleteDirectory(oldUgoDir);
            } catch (IOException ioe) {
                System.out.println("switchBackoffice: ne mogu obrisati stari BO folder (pokusaj " + (attempt + 1) + "): " + ioe.getMessage());
            }
            if (oldUgoDir.exists()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Stops here without unpacking, leaving the old folder as it is and the backup zip in
        // place.
        if (oldUgoDir.exists()) {
            //  stari BO je vec zapakiran u zipOldBO
            System.out.println("switchBackoffice: stari BO folder se ne moze ukloniti, odustajem od BO update-a");
            return;
        }

        progressDialogStatus(Language.get("Raspakiravanje novog Backoffica"), 60);
        unzipNewBO(destDirectory, newBOZip);

        // Must run before the rename below, because the config paths it writes to point into the
        // "ugo" folder.
        fixBOConfigFiles();

        progressDialogStatus(Language.get("Kreiram Backoffice folder"), 90);
        // The zip is expected to unpack into a folder named "ugo"; for any other program name the
        // folder is renamed afterwards, and the result of the rename is not checked.
        File extractedDir = new File(destDirectory +File.separator+"ugo");
        
        if (!"ugo".equals(programName)) {
            extractedDir.renameTo(new File(destDirectory +File.separator+programName));
        }
        
    }

    private void zipOldBO() throws FileNotFoundException, IOException, Exception {
        progressDialogStatus(Language.get("Pakiranje  starog Backoffica"), 40);
        // The backup name includes the local version, for example ../ugo_backoffice_3.2.zip. An
        // existing zip with that name is kept and not rebuilt.
        File zipFile = new File(".."+File.separator+programName+"_backoffice_"+backofficeVersion+".zip");
        if (!zipFile.exists()) {
            try (FileOutputStream fos = new FileOutputStream(zipFile);
                    ZipOutputStream zos = new ZipOutputStream(fos);) {

                ZipFile.addDirToZipArchive(zos, new File(".."+File.separator+programName), null);
                zos.flush();
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private void unzipNewBO(String destDirectory, File newBOZip) throws Exception {
        // Fully qualified because the unqualified name ZipFile refers to a class in this package,
        // used by `zipOldBO`.
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(newBOZip)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                        ZipEntry entry = entries.nextElement();
                        // desktop.ini entries are skipped at any depth.
                        if (entry.getName().toLowerCase().endsWith("desktop.ini")) {
                            System.err.println("desktop.ini FOUND");
                            continue;
                        }
                        File entryDestination = new File(destDirectory, entry.getName());
                        if (entry.isDirectory()) {
                            entryDestination.mkdirs();
                        } else {
                            // Parent folders are created for each file, since a zip may omit
                            // directory entries.
                            entryDestination.getParentFile().mkdirs();
                            InputStream in = zipFile.getInputStream(entry);
                            OutputStream out = new FileOutputStream(entryDestination);
                            IOUtils.copy(in, out);
                            IOUtils.closeQuietly(in);
                            out.close();
                        }
                    }
        }
    }

    private void fixBOConfigFiles() throws IOException {
        progressDialogStatus(Language.get("Uredjujem config datoteke Backoffica"), 70);
        // The database settings come from db.name, db.user and db.pass and are placed between
        // single quotes as they are; the host is fixed to localhost.
        String dbConfigString="<?php \n"
            + "$g_baza = '"+UgoConfig.read("db.name")+"'; \n"
            + "$g_baza_user = '"+UgoConfig.read("db.user")+"'; \n"
            + "$g_baza_user_pass = '"+UgoConfig.read("db.pass")+"'; \n"
            + "class DATABASE_CONFIG { \n"
            + "  var $default = array( \n"
            + "    'driver' => 'mysql', \n"
            + "    'persistent' => false, \n"
            + "    'host' => 'localhost', \n"
            + "    'login' => '"+UgoConfig.read("db.user")+"', \n"
            + "    'password' => '"+UgoConfig.read("db.pass")+"', \n"
            + "    'database' => '"+UgoConfig.read("db.name")+"', \n"
            + "    'prefix' => '', \n"
            + "    'encoding' => 'utf8' \n"
            + "  ); \n"
            + "} \n";

        String destDirectory = "..";
        // The path always points into the "ugo" folder, because this runs before that folder is
        // renamed.
        File dbConfigFile = new File(destDirectory +File.separator+"ugo/app/config/database.php");
        FileUtils.writeStringToFile(dbConfigFile, dbConfigString, StandardCharsets.UTF_8);
        
        File projectConfigFile = new File(destDirectory +File.separator+"ugo/app/config/project.php");
        List<String> lines =  FileUtils.readLines(projectConfigFile, StandardCharsets.UTF_8);
        // Only the first Project.title line is replaced; for program "malo" it becomes
        // `$config['Project.title'] = 'MALO Backoffice';`.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().startsWith("$config['Project.title']")) {
                lines.set(i, "$config['Project.title'] = '"+programName.toUpperCase()+" Backoffice';");
                break;
            }
        }
        // Written back with the platform line separator.
        FileUtils.writeLines(projectConfigFile, "UTF-8", lines);
    }

    private void initProgressDialog() {
        // Non-modal, so showing it does not block the update steps that follow. It is owned by a
        // new frame that is never shown.
        progressDialog = new JDialog(new JFrame(), false);
        // The user cannot close the dialog while an update runs.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        progressDialog.setSize(400, 150);
        progressDialog.setLocationRelativeTo(null);
        progressDialog.setLayout(new GridLayout(0, 1));

        progressDialog.add(progressDialogLabel);
        progressDialogLabel.setFont(new Font("Arial", Font.BOLD, 20));
        progressDialog.add(progressDialogCurrentStatus);
        progressDialogCurrentStatus.setFont(new Font("Arial", Font.BOLD, 14));

        // The bar is indeterminate, so progress percentages appear only in the status text.
        var bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        bar.setFont(new Font("Arial", Font.BOLD, 14));
        bar.setString(Language.get("Molimo pricekajte!"));
        progressDialog.add(bar);
    }

    private void progressDialogStatus(String newStatus, int percent) {
        // For example, ("X", 10) shows "X (10 %) ...".
        progressDialogCurrentStatus.setText(newStatus+" ("+percent+" %) ...");
    }

    /**
    * Show progress report by showing the created dialog.
    */
    public void showProgressDialog(String action, boolean alwaysOnTop) {
        progressDialogLabel.setText(action+" ...");
        // Packs the dialog, then forces 600x150, which replaces the 400x150 set in
        // `initProgressDialog`.
        progressDialog.pack();
        progressDialog.setSize(600, 150);
        progressDialog.setVisible(true);
        progressDialog.setAlwaysOnTop(alwaysOnTop);
    }

    /**
    * Hide the progress dialog.
    */
    public void hideProgressDialog() {
        hideProgressDialog(false);
    }

    /**
    * Hide the progress dialog or dispose it.
    */
    public void hideProgressDialog(boolean dispose) {
        // Disposing releases the dialog; hiding keeps it so `showProgressDialog` can show it
        // again.
        if (dispose) {
            progressDialog.dispose();
        } else {
            progressDialog.setVisible(false);
        }
    }
}
