package rs.nom.dev.ugo.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportPreglediCSV {
    public String nazivIzvjestaja;
    private static final String DIRECTORY_PATH = "C:\\temp\\temp_izv";
    
    
    /**
     * This export has no marker and no totals line. Every non-blank line that fully matches the
     * pattern is written as one row.
     */
    public static void exportToCSV(String report, String header, String regexPattern, String fileName, String headerInfo) {
        String[] lines = report.split("\n");        
        boolean dataSection = false; // flag to indicate if we are processing data lines
        Pattern pattern = Pattern.compile(regexPattern);
        
        
                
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
                // Splitting on "\n" alone leaves any trailing "\r" on each line. With CRLF input,
                // the pattern must accept it or matches() fails.
                if (!line.trim().isEmpty()) {
                    // use the regular expression to match and extract the data
                    Matcher matcher = pattern.matcher(line);
                    
                    if (matcher.matches()) {   

                        String opis = matcher.group(1);
                        String id = "";
                        String nazivDio = "";

                        // Uzmi ID iz grupe i nazivDio za sve ono poslije iz naziv
                        int i = 0;
                        while (i < opis.length() && Character.isDigit(opis.charAt(i))) {
                            id += opis.charAt(i);
                            i++;
                        }
                        nazivDio = opis.substring(i);                       

                        // write the line to the CSV file
                        writer.write(String.format("%s;%s;%s;%s;%s;%s", matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5), matcher.group(6)));
                        writer.newLine();
                    }   
                }
            }
            // A blank line separates the rows from the trailing header info.
            writer.newLine();
            
            // Dodaj dodatne informacije na kraj
            writer.write(headerInfo);
        } catch (IOException e) {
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
    
    public static void main(String[] args) {
        // Sample input: a description (after its id, here none), two decimal-comma amounts, a user,
        // then day.month and time: the six groups exportToCSV writes.
        String report = "CAJ       1,00  0,00   admin 14.07 10:42\n" +
                        "KAKAO     1,00  0,00   admin 14.07 10:42";
        String header = "ID;Opis;Kol;Posl;Korisnik;Datum";
        String regexPattern = "^\\s*(\\d*)(\\S+)\\s+(\\d+,\\d{2})\\s+(\\d+,\\d{2})\\s+(\\w+)\\s+(\\d{2}\\.\\d{2}\\s+\\d{2}:\\d{2})$";
        String fileName = "izvestaj.csv";

        exportToCSV(report, header, regexPattern, fileName, "");
    }
    
}
