/*
 * Developer utility that reads each name in the files array from a fixed folder and Base64-encodes
 * its bytes. It both prints the text and writes it, under a File: header line, to one text file.
 */
package rs.nom.dev.ugo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

public class ImageToBase64 {

    public static void main(String[] args) {
        try {
            String[] files = {"crumbs.png"};
            // One writer serves the whole loop and is closed by try-with-resources; any
            // IOException ends the run and is printed below.
            try (FileWriter writer = new FileWriter("C:\\Users\\demo\\Downloads\\icon.txt")) {
            for (String f : files) {
                System.out.println(f);
                byte[] fileContent = FileUtils.readFileToByteArray(new File("C:\\Users\\demo\\Downloads\\" + f));
                String encodedString = Base64.getEncoder().encodeToString(fileContent);
                System.out.println(encodedString);
                System.out.println("\n\n\n");
                writer.write("File: " + f + "\n");
                writer.write(encodedString  + "\n\n\n");
            }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
