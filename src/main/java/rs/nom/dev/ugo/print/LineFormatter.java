package rs.nom.dev.ugo.print;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats each line of the receipt string by wrapping item descriptions
 * longer than the description column width onto multiple lines.
 *
 * * An item line must match the REGEX
 *   {@code ^(.*\S)(\s+\S+\s+\S+\s+\S+)$} – i.e. three columns at the end
 *   (qty, price, total).
 * * The description is word-wrapped to <strong>24&nbsp;characters</strong>
 *   per output line; the first line carries the number columns, the
 *   following lines get blanks of the same width in their place.
 * * All other lines are copied verbatim.
 */
public class LineFormatter {

    /* Group 1 = description, group 2 = three numeric columns */
    private static final Pattern ITEM_LINE =
        Pattern.compile("^(.*\\S)(\\s+\\S+\\s+\\S+\\s+\\S+)$");
    
    /**
     * Every output line pads the description to this width. Longer descriptions wrap onto extra
     * lines.
     */
    private static final int DESC_WIDTH = 24; // width of the description column

    /* --------------------------------------------------------------------
     * Re-flows a complete receipt line by line
     * ------------------------------------------------------------------*/
    public static String formatReceipt(String fullText) {
        StringBuilder sb = new StringBuilder();
        // Accepts LF or CRLF input. split drops trailing empty lines.
        for (String line : fullText.split("\\r?\\n")) {
            sb.append(formatLine(line));
        }
        return sb.toString();
    }

    /* --------------------------------------------------------------------
     * Re‑formats **one** line possibly into several
     * ------------------------------------------------------------------*/
    public static String formatLine(String line) {
        // The whole line must match. Group 1 is greedy, so the last three tokens become the
        // numbers. "UKUPNO EUR:      47,80" has only three tokens, so it is copied untouched. The
        // header line has four tokens, so it matches with description "Opis".
        Matcher m = ITEM_LINE.matcher(line);
        if (!m.matches()) {
            // Not an item line → return untouched
            return line + "\n";
        }
        String rawDesc = m.group(1);
        String numbersPart = m.group(2);

        List<String> wrapped = wrapLines(rawDesc, DESC_WIDTH);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wrapped.size(); i++) {
            String chunk = wrapped.get(i);
            if (i == 0) {
                // numbersPart keeps its own leading blanks after the padded chunk.
                sb.append(String.format("%-" + DESC_WIDTH + "s%s%n", chunk, numbersPart));
            } else {
                // Fill continuation lines with blanks in number columns
                String blankNumbers = repeat(" ", numbersPart.length());
                sb.append(String.format("%-" + DESC_WIDTH + "s%s%n", chunk, blankNumbers));
            }
        }
        return sb.toString();
    }

    /* --------------------------------------------------------------------
     * Word‑wrap (hard‑break if word > width)
     * ------------------------------------------------------------------*/
    private static List<String> wrapLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        String remaining = text.trim();
        while (remaining.length() > maxWidth) {
            // The search runs back from index 24, so a space at 24 still allows a full
            // 24-character chunk. "Palacinke s cokoladom i medom" (29 chars) splits at 23 into
            // "Palacinke s cokoladom i" and "medom".
            int splitPos = remaining.lastIndexOf(' ', maxWidth);
            if (splitPos == -1) {
                // A word longer than the width is cut at exactly 24 characters.
                splitPos = maxWidth; // hard break
            }
            lines.add(remaining.substring(0, splitPos).trim());
            // remaining is trimmed, so a split position of at least 1 removes text on every pass
            // and the loop ends.
            remaining = remaining.substring(splitPos).trim();
        }
        lines.add(remaining);
        return lines;
    }

    private static String repeat(String ch, int count) {
        StringBuilder b = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            b.append(ch);
        }
        return b.toString();
    }

    /* Small demo */
    public static void main(String[] args) {
        String sample =
            "Opis                    Kol.  Cijena  Ukupno\n" +
            "============================================\n" +
            "Vino Bijelo  0.5       1,000   10,00   10,00\n" +
            "Palacinke s cokoladom i medom    1,000    8,70    8,70\n" +
            "Kruh porcija           1,000    1,20    1,20\n" +
            "--------------------------------------------\n" +
            "UKUPNO EUR:      47,80\n";
        System.out.println(formatReceipt(sample));
    }
}
