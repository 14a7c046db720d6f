/*
 * Checks KPD classification codes against the list the program ships with, through both the loader
 * and the help dialog's format check. The loader's validate returns null for a code it knows and a
 * non-null value for an unknown or blank code.
 */
package rs.nom.dev.ugo.eracun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.nom.dev.ugo.gui.KPDHelpDialog;

/**
 * KPD codes looked up in the classification shipped with the program.
 */
public class KPDLoaderTest {

    @Test
    public void knownCodesPassAndUnknownOrEmptyOnesAreRefused() {
        KPDLoader loader = KPDLoader.getInstance();
        assertNull(loader.validate("32.12.1"));
        assertNull(loader.validate("10.71.11"));
        // A code in the right format but absent from the list is still refused.
        assertNotNull(loader.validate("99.99.99"));
        assertNotNull(loader.validate(" "));
        // The dialog check looks only at the shape of the code: three dot-separated parts pass and
        // two do not.
        assertTrue(KPDHelpDialog.validateSifra("56.30.10"));
        assertFalse(KPDHelpDialog.validateSifra("56.30"));
        // Besides validating codes, the loader exposes every entry with its name; 56.10.11 is the
        // code the e-invoice tests give their products.
        assertTrue(loader.getAll().stream().anyMatch(s -> s.getSifra().equals("56.10.11") && !s.getNaziv().isEmpty()));
    }
}
