package rs.nom.dev.ugo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers for backups (Backup) and the old back office folder (JARUpdater).
 */
public class ZipFile {

    /**
     * Packs dir/name+extension into dir/name.zip, replacing an older zip of that name.
     *
     * @return true when the zip was written
     */
    public static boolean zipFile(String dir, String name, String extension) {
        File source = new File(dir, name + extension);
        if (!source.isFile()) {
            return false;
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".zip")))) {
            addFile(zos, source, source.getName());
            return true;
        } catch (IOException ex) {
            System.out.println("Zip failed: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Adds a file, or a folder with everything under it, to the zip. Entries are named relative
     * to parentDirectoryName; with null the file's own name starts the path.
     */
    public static void addDirToZipArchive(ZipOutputStream zos, File fileToZip, String parentDirectoryName) throws Exception {
        if (fileToZip == null || !fileToZip.exists()) {
            return;
        }
        String entryName = parentDirectoryName == null || parentDirectoryName.isEmpty()
                ? fileToZip.getName()
                : parentDirectoryName + "/" + fileToZip.getName();
        if (fileToZip.isDirectory()) {
            File[] children = fileToZip.listFiles();
            if (children != null) {
                for (File child : children) {
                    addDirToZipArchive(zos, child, entryName);
                }
            }
        } else {
            addFile(zos, fileToZip, entryName);
        }
    }

    private static void addFile(ZipOutputStream zos, File file, String entryName) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        }
        zos.closeEntry();
    }
}
