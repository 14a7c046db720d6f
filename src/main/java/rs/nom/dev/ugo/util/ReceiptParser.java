/*
 * Converts a semicolon-delimited order report into a CSV with one row per item and a total per
 * name section; main feeds it a sample report and a fixed output path. convertToCsv skips
 * everything before the first dashed line, then treats each line ending in ;;; as a section start,
 * copies item lines containing " kom" with units stripped while summing their last field, and
 * writes the file, creating missing parent folders.
 */
package rs.nom.dev.ugo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ReceiptParser {
	public static void main(String args[]) {
		String input = "" +
	            "Restoran Sunce;;;\n" +
	            "Glavna ulica 1, 10000 Grad\n" +
	            "Primjer obrt\n" +
	            "OIB:00000000000\n" +
	            "----------------------------------------\n" +
	            "Kontrola narudžbi za period od 02.05.2024\n" +
	            "do 02.08.2024\n" +
	            "Datum i vrijeme: 02.08.2024.10:14\n" +
	            "----------------------------------------\n" +
	            ";;;\n" +
	            "Ana Anic;;;\n" +
	            "\n" +
	            "Kakao;1 kom; 2,70EUR; 2,70EUR;\n" +
	            "Latte macchia;1 kom; 2,90EUR; 2,90EUR;\n" +
	            "Americano caf;1 kom; 2,70EUR; 2,70EUR;\n" +
	            "Caj;1 kom; 2,00EUR; 2,00EUR;\n" +
	            "\n" +
	            "Ukupno:;10,30;;;;\n" +
	            ";;;\n" +
	            "Registra;;;\n" +
	            "\n" +
	            "Macchiatto;1 kom; 1,60EUR; 1,60EUR;\n" +
	            "Monte Carlo;1 kom; 12,00EUR; 12,00EUR;\n" +
	            "Estate;1 kom; 12,00EUR; 12,00EUR;\n" +
	            "HAWAII;1 kom; 13,00EUR; 13,00EUR;\n" +
	            "MEXICANA;1 kom; 13,00EUR; 13,00EUR;\n" +
	            "Frutti di mar;1 kom; 14,00EUR; 14,00EUR;\n" +
	            "\n" +
	            "Ukupno:;65,60;;;;\n";
		
		ReceiptParser receiptParser = new ReceiptParser();
        receiptParser.convertToCsv(input, "C:\\temp\\temp_izv\\" + "DETALJAN_PREGLED_STOLOVA.csv");
	}
	
	public void convertToCsv(String input, String outputFilePath) {
        String[] lines = input.split("\n");
        String konobar = "";
        boolean inFirstSection = true;
        boolean inOrderSection = false;
        double total = 0;
        StringBuilder csvContent = new StringBuilder();
        csvContent.append("Normativ;Kol.;Cijena;Uk. Cijena\n"); // Header

        for (String line : lines) {
            // Lines are trimmed first, so indentation does not affect the marker checks.
            line = line.trim();
            if (line.startsWith("----------------------------------------")) {
                inFirstSection = false; // Switch to order section
                continue;
            }
            
            // Total lines such as "Ukupno:;10,30;;;;" also end in ;;; and land here, not in the
            // Ukupno branch: the running sum is written, formatted with the default locale, and a
            // "Konobar:;Ukupno:;;" row is added, which the replace after the loop removes. A bare
            // ";;;" line splits into an empty array, so it adds no name row.
            if (!inFirstSection && line.endsWith(";;;")) {
                // Print total for the previous order if any
                if (inOrderSection && total > 0) {
                    csvContent.append("Ukupno:;;;").append(String.format("%.2f", total)).append("\n\n");
                }

                // Start new order section
                inOrderSection = true;
                total = 0; // Reset total for new order

                // Extract waitstaff name
                String[] konobarParts = line.split(";");
                if (konobarParts.length > 0) {
                    konobar = konobarParts[0];
                    csvContent.append("Konobar:;").append(konobar).append(";;\n");
                }
            } else if (inOrderSection) {
                // Reached only by total lines not ending in three semicolons; it copies the
                // report's own figure and closes the section.
                if (line.startsWith("Ukupno:")) {
                    String[] totalParts = line.split(";");
                    if (totalParts.length > 1 && total > 0) { // Avoid duplicating Ukupno for 0.00 amounts
                        csvContent.append("Ukupno:;;;").append(totalParts[1].trim()).append("\n");
                    }
                    inOrderSection = false; // We've processed this order
                    continue;
                }

                // Process order items
                if (!line.isEmpty() && line.contains(" kom")) {
                    // Trailing empty fields are dropped, so "Kakao;1 kom; 2,70EUR; 2,70EUR;"
                    // splits into four and yields the row Kakao;1;2,70;2,70, adding 2.70 to the
                    // total; the sample's first four items sum to 10.30.
                    String[] parts = line.split(";");
                    if (parts.length >= 4) {
                        csvContent.append(parts[0]).append(";") // Normativ
                                .append(parts[1].replace(" kom", "")).append(";") // Kol (quantity)
                                .append(parts[2].replace("EUR", "").trim()).append(";") // Cijena (price)
                                .append(parts[3].replace("EUR", "").trim()).append("\n"); // Uk. Cijena (total cost)

                        // Accumulate total cost
                        try {
                            // The decimal comma is swapped for a point because parseDouble reads
                            // only point decimals; a bad figure is printed and left out of the
                            // sum.
                            total += Double.parseDouble(parts[3].replace("EUR", "").trim().replace(",", "."));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Finalize the last order total if any
        if (inOrderSection && total > 0) {
            csvContent.append("Ukupno:;;;").append(String.format("%.2f", total)).append("\n\n");
        }

        // Remove lines with "Konobar:;Ukupno:;;"
        String csvOutput = csvContent.toString().replace("Konobar:;Ukupno:;;\n", "");

        // Ensure directories exist
        File file = new File(outputFilePath);
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // Write CSV file
        try (FileWriter writer = new FileWriter(outputFilePath)) {
            writer.write(csvOutput);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
