/*
 * Checks that LineFormatter.formatReceipt wraps an item line whose description is too long, moving
 * the last word onto a padded line of its own, and leaves the total line as it was.
 */
package rs.nom.dev.ugo.print;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LineFormatterTest {

    @Test
    public void wrapsLongDescriptionsAndKeepsOtherLines() {
        String out = LineFormatter.formatReceipt(
                "Palacinke s cokoladom i medom    1,000    8,70    8,70\n"
                + "UKUPNO EUR:      47,80\n");
        assertEquals("Palacinke s cokoladom i     1,000    8,70    8,70\n"
                + "medom                                            \n"
                + "UKUPNO EUR:      47,80\n", out);
    }
}
