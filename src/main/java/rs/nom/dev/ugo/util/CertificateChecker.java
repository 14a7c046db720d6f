/*
 * Loads the signing certificate from a keystore chosen by configuration and reports on its
 * validity window. The constructor fills the cert field once, so every other method depends on it
 * having succeeded. checkCertificate ties the methods together: it asks isValid first, and only
 * then measures days left through getValidityDays, which reads the end date from getCertDates.
 */
package rs.nom.dev.ugo.util;

import java.awt.Color;
import java.awt.Font;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import rs.nom.dev.ugo.UgoConfig;

public class CertificateChecker {
    
    private X509Certificate cert = null;

    /**
     * When certificate.use_original is set, a PKCS12 file and password come from configuration,
     * and the first alias supplies both key and certificate. Otherwise the fixed JKS file's entry
     * named fiskal is read. Load or cast failures propagate out of the constructor.
     */
    public CertificateChecker() throws Exception {
        KeyStore ks = null;
        PrivateKey privatni = null;
        if (UgoConfig.readBool("certificate.use_original")) {
            char[] certPass = UgoConfig.read("certificate.password").toCharArray();
            ks = KeyStore.getInstance("pkcs12");
            try (FileInputStream in = new FileInputStream(UgoConfig.read("certificate.filename"))) {
                ks.load(in, certPass);
            }
            privatni = (PrivateKey) ks.getKey((String) ks.aliases().nextElement(), certPass);
            cert = (X509Certificate) ks.getCertificate((String) ks.aliases().nextElement());
        } else {
            ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream("fiskal.jks")) {
                ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
            }
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry("fiskal",
                    new KeyStore.PasswordProtection("KEYSTORE_PASSWORD".toCharArray()));
            cert = (X509Certificate) keyEntry.getCertificate();
            privatni = keyEntry.getPrivateKey();
        }       
    }
    
    public long getValidityDays(){
        Date dateCert = getCertDates()[1];
        Date dateNow = new Date();        
        // Math.abs makes the count non-negative on both sides of the end date, and
        // TimeUnit.convert truncates, so 7 days 23 hours gives 7. Within validity the end date
        // lies ahead, so this is the number of days remaining.
        long diffInMillies = Math.abs(dateCert.getTime() - dateNow.getTime());
        long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);        
        return diff;
    }
    
    /**
     * Returns a new two-element array on each call.
     */
    public Date[] getCertDates(){ //[0] DateFrom, [1] DateTo        
        Date[] res = new Date[2];        
        res[0] = cert.getNotBefore();
        res[1] = cert.getNotAfter();        
        return res;
    }
    
    public void checkCertificate(){
        if (isValid()) {
            long diff = getValidityDays();
            // Reached only when the certificate is valid, so diff counts whole days left; 7 or
            // fewer (including 0 on the last day) shows the warning, while 8 stays silent.
            if (diff <= 7) {                                
                JOptionPane.showMessageDialog(null, Language.get("Isteče Vam digitalni certifikat. Nabavite novi u FINA-i"), "Certifikat", JOptionPane.WARNING_MESSAGE);
            }
        } else {
            // The HTML lets the label break lines at the br tags; it is shown in 36pt bold red in
            // an error dialog with no parent.
            String message = "<html>"+Language.get("Kritična GREŠKA!!!")+"<br>"+Language.get("Vaš digitalni certifikat više ne vrijedi.")+"<br>"+Language.get("Nabavite novi u Fina-i")+"<br><br></html>";
            JLabel label = new JLabel(message);
            label.setFont(new Font("Arial", Font.BOLD, 36));
            label.setForeground(Color.RED);
            JOptionPane.showMessageDialog(null, label, "Certifikat", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * checkValidity compares against the current time; a date before notBefore or after notAfter
     * both return false.
     */
    public boolean isValid(){        
        try {
            cert.checkValidity();            
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            return false;
        }
        return true;
    }
}
