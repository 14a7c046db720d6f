/*
 * Turns text reports into semicolon CSV. formatReceipt rewrites a space-aligned receipt, whose
 * sections are divided by runs of equals signs, into the semicolon form convertToCsv reads, with
 * ;;; marking each section's first line and its total. convertToCsv walks that text line by line,
 * adds each item's product ID looked up by name, and writes the file, throwing
 * UncheckedIOException if writing fails.
 */
package rs.nom.dev.ugo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.javalite.activejdbc.Model;

import rs.nom.dev.ugo.models.Product;

public class ReportToCSV {

	public void convertToCsv(String input, String outputFilePath) {
		String[] lines = input.split("\n");
		String konobar = "";
		boolean inFirstSection = true;
		boolean inOrderSection = false;
		double total = 0;
		StringBuilder csvContent = new StringBuilder();
		csvContent.append("ID;Normativ;Kol.;Cijena;Uk. Cijena\n"); // Header

		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("----------------------------------------")) {
				inFirstSection = false; // Switch to order section
				continue;
			}

			// Total lines like "Ukupno:;10,30;;;;" end in ;;; and arrive here: the running sum is
			// written and a "Konobar:;Ukupno:;;" row added, which the replace after the loop
			// removes.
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
				if (line.startsWith("Ukupno:")) {
					String[] totalParts = line.split(";");
					if (totalParts.length > 1 && total > 0) {
						csvContent.append("Ukupno:;;;").append(totalParts[1].trim()).append("\n");
					}
					inOrderSection = false; // We've processed this order
					continue;
				}

				// Process order items
				if (!line.isEmpty() && line.contains(" kom")) {
					String[] parts = line.split(";");
					if (parts.length >= 4) {
						String normativ = parts[0];
						// Fetch product by name
						Model product = Product.findFirst("name LIKE ?", normativ + "%");
						String productId = (product != null) ? String.valueOf(product.getLong("id")) : "N/A";
						
						csvContent.append(productId).append(";") // Product ID
								.append(normativ).append(";") // Normativ
								.append(parts[1].replace(" kom", "")).append(";") // Kol (quantity)
								.append(parts[2].replace("EUR", "").trim()).append(";") // Cijena (price)
								.append(parts[3].replace("EUR", "").trim()).append("\n"); // Uk. Cijena (total cost)

						// Accumulate total cost
						try {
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
			// Rethrown unchecked so the caller learns the CSV was not written.
			throw new UncheckedIOException(e);
		}
	}


	public static String formatReceipt(String receipt) {
		StringBuilder formattedReceipt = new StringBuilder();
		String[] sections = receipt.split("========================================");
		
		for (String section : sections) {
			section = section.trim();
			if (!section.isEmpty()) {
				String[] lines = section.split("\n");
				boolean isHeader = true;
				
				for (int i = 0; i < lines.length; i++) {
					// Runs of two or more spaces become separators and a semicolon follows each
					// kom, EUR and d,dd amount; e.g. "Ukupno:    10,30" becomes "Ukupno:;10,30;",
					// and as a last line gets ;;; appended, giving "Ukupno:;10,30;;;;".
					lines[i] = lines[i].trim().replaceAll("\\s{2,}", ";");
					lines[i] = lines[i].replaceAll("kom", "kom;");
					lines[i] = lines[i].replaceAll("EUR", "EUR;");
					lines[i] = lines[i].replaceAll("(\\d,\\d{2})", "$1;");
					
					if (i == lines.length - 1 && lines[i].startsWith("Ukupno:")) {
						formattedReceipt.append(lines[i].replaceAll("Ukupno:\\s*", "Ukupno:")).append(";;;\n");
					} else {
						// Each section's first line gets ;;; so convertToCsv starts a section on
						// it; later lines have repeated semicolons collapsed to one.
						if (isHeader) {
							formattedReceipt.append(lines[i]).append(";;;\n");
							isHeader = false;
						} else {
							formattedReceipt.append(lines[i].replaceAll(";+", ";")).append("\n");
						}
					}
				}
				formattedReceipt.append(";;;\n");
			}
		}
		
		// Drops the ;;; separator added after the final section.
		return formattedReceipt.toString().replaceAll(";;;\n$", "");
	}

}
