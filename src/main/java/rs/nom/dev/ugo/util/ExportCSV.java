package rs.nom.dev.ugo.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportCSV {
    public String nazivIzvjestaja;
    private static final String DIRECTORY_PATH = "C:\\temp\\temp_izv";
    
    
    public static void exportToCSV(String report, String header, String regexPattern, String fileName, String info) {
        String[] lines = report.split("\n");        
        boolean dataSection = false; // flag to indicate if we are processing data lines
        Pattern pattern = Pattern.compile(regexPattern);

        String ukupno = "";
        BufferedWriter writer = null;
        try {
            // check if the directory exists, and create it if it doesn't
            File folder = new File(DIRECTORY_PATH);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // create the filename in the specified directory
            String filePath = DIRECTORY_PATH + "\\" + fileName;
            // check if the file exists, and create it if it doesn't
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // create the FileWriter object
            FileWriter fileWriter = new FileWriter(filePath);
            writer = new BufferedWriter(fileWriter);
            writer.write(header);
            writer.newLine();
            for (String line : lines) {
                // The marker line itself is never written. Every line after it counts as data
                // until a totals line appears.
                if (line.startsWith("@@NL")) {
                    dataSection = true;
                    continue;
                }
                // This check comes before the dataSection test, so a totals line ends reading even
                // before any marker. Lines after it are ignored. If no totals line appears, ukupno
                // stays empty and only a blank line is written in its place.
                if (line.startsWith("Ukupno EUR:") || line.startsWith("Ukupno po NC EUR:")) {
                    ukupno = line;
                    break;
                }
                if (dataSection) {                
                    // use the regular expression to match and extract the data
                    Matcher matcher = pattern.matcher(line);
                    System.out.println("Matcher: " + matcher);
                    
                    // A line must match the whole pattern or it is dropped silently. The pattern
                    // needs at least four groups.
                    if (matcher.matches()) {   
                        String naziv = matcher.group(1).trim();
                        String id = "";
                        String nazivDio = "";
                        // Uzmi ID iz grupe i nazivDio za sve ono poslije iz naziv
                        int i = 0;
                        // Leading digits of the trimmed first group become the ID and the rest
                        // becomes the name. For example, "123Kava" gives "123" and "Kava". A name
                        // with no leading digit gives an empty ID.
                        while (i < naziv.length() && Character.isDigit(naziv.charAt(i))) {
                            id += naziv.charAt(i);
                            i++;
                        }
                        System.out.println("ID xxxxxxxx: " + id);
                        nazivDio = naziv.substring(i);
                        System.out.println("Naziv dio: " + nazivDio);
                        String kolicina = matcher.group(2);  // Kol
                        String cijena = matcher.group(3); // Cijena
                        
                        String uk = matcher.group(4);
                        System.out.println("UK yyyyyy: " + uk);

                        // write the line to the CSV file
                        writer.write(String.format("%s;%s;%s;%s;%s", id, nazivDio, kolicina, cijena, uk));
                        writer.newLine();
                    }   
                }
            }
            writer.newLine();
            writer.write(ukupno);
            writer.newLine();
            writer.newLine();
            // Dodaj dodatne informacije na kraj
            writer.write(info);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
    } 
    
}
