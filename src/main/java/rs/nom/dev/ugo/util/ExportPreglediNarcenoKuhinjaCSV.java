package rs.nom.dev.ugo.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportPreglediNarcenoKuhinjaCSV {
    public String nazivIzvjestaja;
    private static final String DIRECTORY_PATH = "C:\\temp\\temp_izv";
    
    
    /**
     * Like ExportPreglediCSV, every non-blank line that fully matches is exported. Here the first
     * group is split into an ID and a name, followed by groups 2 to 4. Later groups are ignored,
     * so the pattern needs at least four.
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
                if (!line.trim().isEmpty()) {
                    // use the regular expression to match and extract the data
                    Matcher matcher = pattern.matcher(line);
                    
                    if (matcher.matches()) {

                        String opis = matcher.group(1);
                        String id = "";
                        String nazivDio = "";

                        // Uzmi ID iz grupe i nazivDio za sve ono poslije iz naziv
                        int i = 0;
                        // The first group is not trimmed. For example, "42Pizza" gives "42" and
                        // "Pizza", but " 42Pizza" gives an empty ID and keeps the whole text as
                        // the name.
                        while (i < opis.length() && Character.isDigit(opis.charAt(i))) {
                            id += opis.charAt(i);
                            i++;
                        }
                        nazivDio = opis.substring(i);                       
                        String kol = matcher.group(2);
                        String cijena = matcher.group(3);
                        String posl = matcher.group(4);

                        // write the line to the CSV file
                        writer.write(String.format("%s;%s;%s;%s;%s", id, nazivDio, kol, cijena, posl));
                        writer.newLine();
                    }   
                }
            }
            writer.newLine();
            
            // Dodaj dodatne informacije na kraj
            writer.write(headerInfo);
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
