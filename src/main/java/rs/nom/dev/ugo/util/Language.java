/*
 * Builds a table from UI text keys to the text shown for the configured language, and builds it
 * only on the first lookup. get triggers init once. init copies the built-in defaults from
 * getDefault, where almost every key maps to itself, and then, unless the configured language is
 * "hr", lays over them the non-empty entries that readFromFile parses from a "lang-<code>.txt"
 * file in the working directory. When that file lacks default keys, init appends them with empty
 * values so a translator can fill them in, and shows dialogs about missing or incomplete
 * translations. All state lives in one static map, which nothing replaces once it has been built.
 */
package rs.nom.dev.ugo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import rs.nom.dev.ugo.UgoConfig;

/**
 * Holds only static members: get and main both go through the shared lang map, so there is no
 * per-instance state and no constructor logic to keep in step.
 */
public class Language {

    /**
     * The active key-to-text table. Null means it has not been built yet, and get uses that null
     * as its signal to call init. After init it holds every default key, plus any extra key from
     * the language file that has a non-empty value. Lookups are exact and case-sensitive, so
     * "Happy hour" and "Happy Hour" are separate entries.
     */
    private static HashMap<String, String> lang = null;

    /**
     * Running the class on its own calls get once, which forces init. That exercises the config
     * read, the file load, the dialogs and the append of missing keys without starting the rest of
     * the program. The returned text is discarded.
     */
    public static void main(String[] args){

        get("NE");
    }



    /**
     * Builds lang in three stages: copy the defaults, lay the language file over them, then report
     * and append whatever the file lacks. It runs only on the first get. If the configured
     * language is "hr" or the file is absent, lang ends up equal to the defaults. The dialogs are
     * modal message boxes, so the first get waits until the user dismisses each one.
     */
    private static void init(){

        // The map is assigned first and filled afterwards. readFromFile catches its own failures,
        // so a broken file leaves lang holding the defaults plus whatever lines were parsed before
        // the failure.
        lang = new HashMap<String, String>();
        // The defaults are kept in their own map because its key set is used below as the list of
        // keys the file still lacks. lang gets its own copy through putAll, so removing keys from
        // defaults later takes nothing out of lang.
        HashMap<String, String> defaults = getDefault();
        lang.putAll(defaults);

        // The literal comes first, so a null from UgoConfig.read does not throw. A null is not
        // equal to "hr", and string concatenation then turns it into the file name
        // "lang-null.txt". Any other value, for example "en", selects "lang-en.txt". The config
        // value is read twice, once for this test and once for the file name.
        if(!"hr".equals(UgoConfig.read("lang"))){
            // The name is relative, so the file is looked up in the working directory of the
            // process, not beside the classes or the jar.
            File f = new File("lang-"+UgoConfig.read("lang")+".txt");
            // isFile returns false both for a missing path and for a directory of that name. In
            // either case only the dialog appears, and lang keeps the defaults.
            if(!f.isFile()){
                // With a null parent the dialog is not tied to any window. The message shows the
                // path as File.toString gives it, which here is just the relative name.
                JOptionPane.showMessageDialog(null,"No '"+f+"' file present, continuing with default language");
            } else {


                // If the file cannot be opened or read, this returns an empty or partial map.
                // Nothing from the unread part overrides a default, and those default keys are
                // then treated as missing and appended below.
                HashMap<String, String> fromFile = readFromFile(f);

                // def is a live view of the defaults map, not a copy: removing a key from def
                // removes that entry from defaults. After the loop, def holds exactly the default
                // keys the file does not contain.
                Set<String> def = defaults.keySet();
                // ff is iterated but never changed, so the loop below leaves fromFile intact.
                Set<String> ff = fromFile.keySet();
                // Set when at least one key in the file has an empty value. It only controls the
                // single dialog after the loop and has no effect on what goes into lang.
                boolean notFullyTranslated = false;

                // For each key in the file: a non-empty translation replaces the default in lang,
                // an empty one leaves the default text in place, and either way the key is struck
                // off the missing list. A file key that is not a default is still added to lang
                // when it is non-empty, and removing it from def is a no-op.
                for (String tmp: ff){
                    // readFromFile has already trimmed the values, so a value made only of spaces
                    // arrives here as "" and counts as untranslated. For example, the line "Ladica
                    // = " gives an empty value, so lang keeps "Ladica" mapped to "Ladica".
                    if(!"".equals(fromFile.get(tmp))){
                        // Overrides the default text. For a key that is not a default, this adds a
                        // new entry that get will then return.
                        lang.put(tmp, fromFile.get(tmp));
                    } else {
                        // The pipes around the key make leading or trailing spaces visible in the
                        // console output.
                        System.out.println("not translated: |"+tmp+"|");
                        // Only raises the flag. The default text copied in by putAll stays in lang
                        // for this key.
                        notFullyTranslated = true;
                    }
                    // This runs for translated and untranslated keys alike. A key that is present
                    // with an empty value is therefore reported as incomplete and is not appended
                    // again as missing.
                    def.remove(tmp);
                }

                // The dialog appears at most once per start, after every key has been processed,
                // however many values are empty.
                if(notFullyTranslated){
                    // getName drops any directory part, so the message names only the file.
                    JOptionPane.showMessageDialog(null,"Incomplete translation.\nPlease fully translate the file "+f.getName());
                }

                // Keys with "=" or surrounding spaces cannot be read back from the file as written,
                // so they keep their defaults and are not asked for.
                for (String k : new ArrayList<String>(def)) {
                    // Iterating over an ArrayList copy lets def shrink inside the loop without a
                    // ConcurrentModificationException. Example: "Računi DB = XML" would be
                    // appended as "Računi DB = XML = ", which splits into three parts and is
                    // rejected on every start. "Prijelaz u Novu " would be read back trimmed to a
                    // different key. Removing such keys here stops them from being appended again
                    // on each start.
                    if (k.contains("=") || !k.equals(k.trim())) def.remove(k);
                }

                // By this point def holds only default keys that the file does not mention at all
                // and that can survive a write and read through the file format. Keys present with
                // empty values were removed in the loop above.
                if(def.size()>0){
                    // The dialog comes before the write, so the user is told about the difference
                    // even if the append then fails.
                    JOptionPane.showMessageDialog(null,"Language file difference.\nPlease fully translate the file "+f.getName());
                    // Sorting gives the appended block an alphabetical order instead of the order
                    // of the hash set. It uses String.compareTo, so uppercase sorts before
                    // lowercase and letters such as "Č" or "Š" sort after all ASCII letters.
                    List<String> defAsList = new ArrayList<String>(def);
                    Collections.sort(defAsList);
                    try {
                        // The true argument opens the file in append mode, so existing
                        // translations and comment lines stay untouched and the new block goes
                        // after them. Writing UTF-8 matches the encoding readFromFile uses to read
                        // the file back.
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"));
                        // The leading line break keeps the header off the end of a last line that
                        // had no newline. The header itself starts with "#", so readFromFile skips
                        // it as a comment.
                        out.write("\r\n#Please translate the following:\r\n");
                        for (String ss : defAsList) {
                            // The space after "=" matters. "Ladica = " splits into "Ladica " and "
                            // ", two parts, which readFromFile trims to the key and an empty
                            // value, so on the next start the key is reported as untranslated, not
                            // missing. Written as "Ladica =", split would drop the empty trailing
                            // part, leave one part and print "Bad translation".
                            out.write(ss + " = \r\n");
                        }
                        // Closing flushes the BufferedWriter. Without it, the buffered lines might
                        // never reach the file.
                        out.close();
                        defAsList = null;
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                }
            }
        }
    }

    /**
     * Parses a UTF-8 file of "key = value" lines into a map, trimming both sides of each entry.
     * Blank lines, and lines whose first non-space character is "#", are skipped. A later line for
     * the same key replaces an earlier one. Errors while opening or reading are printed, not
     * thrown, so the caller gets whatever was parsed up to the failure, or an empty map.
     */
    private static HashMap<String, String> readFromFile(File f){

         // Created before the try and returned after it, so the caller never receives null, even
         // when the file cannot be opened.
         HashMap<String, String> lng = new HashMap<String, String>();
        // Declared outside the try so the finally block can close it. It stays null if opening
        // fails, and then there is nothing to close.
        BufferedReader br = null;
        try {

            // If the file has vanished since the isFile check, or cannot be read, the exception
            // lands in the catch below and the empty map is returned.
            FileInputStream is = new FileInputStream(f);
            // The charset is named explicitly, so reading does not depend on the platform's
            // default encoding. A reader built with a Charset replaces malformed bytes with U+FFFD
            // instead of throwing, so a file saved in another encoding still loads, but keys with
            // non-ASCII letters will not match.
            InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
            // BufferedReader supplies readLine, and closing it in the finally block also closes
            // the reader and stream beneath it.
            br = new BufferedReader(isr);

            String line;
            int i = 0;

            // readLine strips "\n", "\r" or "\r\n", so the CRLF endings that init writes leave no
            // stray carriage return in keys or values.
            while ((line = br.readLine()) != null) {

                i++;

                // Both tests use the trimmed line, so indented comments and lines of spaces are
                // skipped too. A "#" later in a line is not treated as a comment and stays part of
                // the text.
                if(!"".equals(line.trim()) && !line.trim().startsWith("#")) {

                    // The argument is a regular expression, but "=" has no special meaning there,
                    // so the line is split at every equals sign, and empty trailing parts are
                    // dropped.
                    String[] tmp = line.split("=");

                    // A line needs exactly one "=" with at least one character after it, even a
                    // space. "Stol = Table" gives two parts and is stored. "Stol =" gives one part
                    // and "A = B = C" gives three, so both are rejected, as is a line with no "="
                    // at all.
                    if(tmp.length != 2){
                        // The whole raw line is printed so a translator can find it. The key keeps
                        // its earlier value, either the default or a previous line of the file.
                        System.out.println("Bad translation: " + line);
                    } else {
                        // Because of the trimming, a translation can never start or end with
                        // spaces. A line beginning with "=" stores the blank key, which get never
                        // looks up, since it returns "" for blank keys.
                        lng.put(tmp[0].trim(), tmp[1].trim());
                    }
                }
            }

        } catch (Exception e) {
            // Catches everything, so one failed read never stops init. The lines read before the
            // failure remain in lng.
            System.out.println(e);
        } finally {
            if (br != null) {
                // A failure while closing is only printed, and the map already built is still
                // returned.
                try { br.close(); } catch (Exception e) { System.out.println(e); }
            }
        }

        return lng;
    }

    /**
     * Builds the built-in table: every key the program may ask for, first with an empty value,
     * then mapped to itself by the loop at the end, so the default language shows the key text
     * unchanged. Keys that are put more than once, such as "Cijena", "Prilozi" or "Novosti",
     * collapse into one entry. init also uses the key set as the list of keys a language file is
     * expected to contain.
     */
    private static HashMap<String, String> getDefault(){

        HashMap<String, String> strings = new HashMap<String, String>();

        strings.put(". godinu",	"");
        strings.put("Adresa",	"");
        strings.put("Akcijske cijene ON/OFF",	"");
        strings.put("Akcijske cijene aktivne",	"");
        strings.put("Akcijske cijene aktivne!",	"");
        strings.put("Akcijske cijene deaktivirane! Program radi sa redovitim cijenama.",	"");
        strings.put("Ako ste pravili novu primku, ona ce biti izbrisana",	"");
        strings.put("Alati",	"");
        strings.put("Artikal",	"");
        strings.put("Artikl po",	"");
        strings.put("Ažuriranje artikla",	"");
        strings.put("Ažuriranje dobavljača",	"");
        strings.put("Ažuriranje grupe artikla",	"");
        strings.put("Ažuriranje kupca",	"");
        strings.put("Ažuriranje normativa",	"");
        strings.put("Ažuriranje podataka operatera",	"");
        strings.put("Ažuriranje poreza",	"");
        strings.put("Ažuriranje primke",	"");
        strings.put("Ažuriranje primki",	"");
        strings.put("Backup neuspjesan!",	"");
        strings.put("Backup neuspješan!",	"");
        strings.put("Bankovni račun",	"");
        strings.put("Barcode",	"");
        strings.put("Barcode mora da sadrži isključivo cifre [0-9]!",	"");
        strings.put("Bez popusta",	"");
        strings.put("Biljeska",	"");
        strings.put("Boja",	"");
        strings.put("Br. dokumenta",	"");
        strings.put("Br. računa",	"");
        strings.put("Br. nap.",	"");
        strings.put("Iznos nap.",	"");
        strings.put("Iznos ra.",	"");
        strings.put("Pregled Napojnica",	"");
        strings.put("Pregled napojnica",	"");
        strings.put("Dodavanje i pregled napojnica",	"");
        strings.put("Dod Napoj",	"");
        strings.put("OTKLJUČAJ STOLOVE",	"");
        strings.put("Otključaj stolove",	"");
        strings.put("Jeste li sigurni da želite otključati sve stolove?",	"");
        strings.put("Svi stolovi su otključani.",	"");
        strings.put("Odgovor",	"");
        strings.put("Oper.",	"");
        strings.put("Nac. placanja",	"");
        strings.put("Fisklaizacija napojnice:",	"");
        strings.put("uspjesno provedena",	"");
        strings.put("ima gresku",	"");
        strings.put("Brisanje",	"");
        strings.put("Brisanje delete loga",	"");
        strings.put("Brisanje nije moguće!",	"");
        strings.put("Brisanje podatka nije moguće, izbrisali biste sebe!!!",	"");
        strings.put("Brisanje podatka nije moguće, postoje izdani računi",	"");
        strings.put("Brisi",	"");
        strings.put("Broj",	"");
        strings.put("Broj i dodatak kućnom br.",	"");
        strings.put("Broj paragon bloka",	"");
        strings.put("Broj pošte",	"");
        strings.put("Cancel",	"");
        strings.put("Cijena",	"");
        // The Java literal "Cijena \\" is the key "Cijena \" with a single backslash at the end.
        // readFromFile treats a backslash as an ordinary character, so a file line holds it
        // unescaped.
        strings.put("Cijena \\",	"");
        strings.put("Cijena/jed",	"");
        strings.put("Cijena3",	"");
        strings.put("DA",	"");
        strings.put("Novosti",	"");
        strings.put("DOST",	"");
        strings.put("Da li ste isprintali sve Izvjestaje ?",	"");
        strings.put("Da li ste sigurni?",	"");
        strings.put("Dali ste sigurni?",	"");
        strings.put("Dan",	"");
        strings.put("Datum",	"");
        strings.put("Datum (od - do)",	"");
        strings.put("Datum DO",	"");
        strings.put("Datum OD",	"");
        strings.put("Datum dokumenta",	"");
        strings.put("Datum ne može unatrag!",	"");
        strings.put("Datum unosa",	"");
        strings.put("Datum/Vrijeme",	"");
        strings.put("Datumi / Brojevi",	"");
        strings.put("Del",	"");
        strings.put("Delete log",	"");
        strings.put("Desila se greska kod office settings form",	"");
        strings.put("Detaljan ispis",	"");
        strings.put("Detaljan pregled stolova",	"");
        strings.put("Detaljan prikaz",	"");
        strings.put("Dnevni Izvještaj",	"");
        strings.put("Do računa br.",	"");
        strings.put("Dobavljač",	"");
        strings.put("Dodaj",	"");
        strings.put("Dodaj artikal",	"");
        strings.put("Dodaj normativ/KPD",	"");
        strings.put("Dodaj nov(INS)",	"");
        strings.put("Dodaj novi (INS)",	"");
        strings.put("Dodaj novog dobavljača",	"");
        strings.put("Dodaj novog kupca",	"");
        strings.put("Dodaj novu grupu artikla",	"");
        strings.put("Dodavanje nove grupe artikla",	"");
        strings.put("Dodavanje nove inventure",	"");
        strings.put("Dodavanje nove medjuskladišnice",	"");
        strings.put("Dodavanje nove povratnice",	"");
        strings.put("Dodavanje nove primke",	"");
        strings.put("Dodavanje nove stavke primke",	"");
        strings.put("Dodavanje novog Artikla",	"");
        strings.put("Dodavanje novog Normativa",	"");
        strings.put("Dodavanje novog dobavljača",	"");
        strings.put("Dodavanje novog dokumenta",	"");
        strings.put("Dodavanje novog kupca",	"");
        strings.put("Dodavanje novog operatera",	"");
        strings.put("Dodavanje novog otpisa",	"");
        strings.put("Dodavanje novog poreza",	"");
        strings.put("Dost",	"");
        strings.put("Došlo je do greške! Podaci nisu poslani!",	"");
        strings.put("Email",	"");
        strings.put("Error",	"");
        strings.put("Error Massage",	"");
        strings.put("Error Message",	"");
        strings.put("Esc - Izlaz",	"");
        // Long keys with runs of spaces must match exactly. readFromFile trims only the ends of
        // the key, so the inner spacing in a file line has to match this text character for
        // character.
        strings.put("F1 - Ladica   F5 - Kupac R1  F7 - Popust  F8 - Gotovina   F9 - Loyality    F10 - Parc. Rac.   INS - Pret. po nazivu   DEL - Briši  HOME - Komentar   END - Račun",	"");
        strings.put("F3-Ispis labela   F4-Ispis",	"");
        strings.put("F4 - Ispis   Esc - Izlaz",	"");
        strings.put("F5-Izmjeni         INS-Dodaj          Esc-Izlaz",	"");
        strings.put("File",	"");
        strings.put("Filter:",	"");
        strings.put("Fisk. sve",	"");
        strings.put("Fiskaliziraj",	"");
        strings.put("GODINA",	"");
        strings.put("Gotovina",	"");
        strings.put("Gotovina (F8)",	"");
        strings.put("Grad",	"");
        strings.put("Graficki prikaz prodaje",	"");
        strings.put("Greska",	"");
        strings.put("Greska: Nabavna cijena mora biti veca od 0!",	"");
        strings.put("Greska: Rabat ne smije biti 100!",	"");
        strings.put("Grupa",	"");
        strings.put("Grupa artikla",	"");
        strings.put("Grupa proizvoda",	"");
        strings.put("Grupe proizvoda",	"");
        strings.put("HVALA ŠTO SE PRIDRŽAVATE UPUTA!",	"");
        strings.put("Happy hour",	"");
        strings.put("IZABERI STOL",	"");
        strings.put("IZD",	"");
        strings.put("IZDAVANJE RAČUNA JE ONEMOGUĆENO.",	"");
        strings.put("Imate nefiskalizirane račune. Želite ih fiskalizirati sada?",	"");
        strings.put("Imate nefiskalizirane napojnice. Želite ih fiskalizirati sada?",	"");
        strings.put("Ime",	"");
        strings.put("Ime i prezime",	"");
        strings.put("Ime operatera",	"");
        strings.put("Ime već postoji u bazi. Morate preimjenovati porez!",	"");
        strings.put("Inventura",	"");
        strings.put("Ispis",	"");
        strings.put("Ispis (kopija)",	"");
        strings.put("Ispis (original)",	"");
        strings.put("Ispis Gotovina",	"");
        strings.put("Ispis biljeske",	"");
        strings.put("Ispis labela",	"");
        strings.put("Ispis normativa sa cijenama",	"");
        strings.put("Ispis stanja skladišta",	"");
        strings.put("Ispis svih racuna",	"");
        strings.put("Izaberite Stol!",	"");
        strings.put("Izaberite dan za ispis",	"");
        strings.put("Izaberite dan:",	"");
        strings.put("Izaberite današnji datum",	"");
        strings.put("Izaberite korisnika za koga želite pregled",	"");
        strings.put("Izaberite stol",	"");
        strings.put("Izaberite stol (F10)",	"");
        strings.put("Izaberite vrijeme:",	"");
        strings.put("Izbor kupca",	"");
        strings.put("Izbrisi(DEL))",	"");
        strings.put("Izbriši",	"");
        strings.put("Izdatnice",	"");
        strings.put("Izlaz",	"");
        strings.put("Izlaz (ESC)",	"");
        strings.put("Izlaz (Esc)",	"");
        strings.put("Izloguj se",	"");
        strings.put("Izmjena",	"");
        strings.put("Izmjena (F5)",	"");
        strings.put("Izmjena cijena",	"");
        strings.put("Izmjeni",	"");
        strings.put("Iznos",	"");
        strings.put("Izvjestaj Naruceno u kuhinji",	"");
        strings.put("Izvještaji",	"");
        strings.put("Izvršit će se prijenos Nove godine.",	"");
        strings.put("JER NAKNADNE RADNJE SA ROBOM (ULAZ/IZLAZ) NEĆE BITI MOGUĆE.",	"");
        strings.put("JIR",	"");
        strings.put("JM",	"");
        strings.put("Jeste li sigurni da želite izbrisati sve?",	"");
        strings.put("Podaci će biti izgubljeni zauvijek!",	"");
        strings.put("Kalkulacija broj",	"");
        strings.put("Kasa",	"");
        strings.put("Kasa broj",	"");
        strings.put("Kol",	"");
        strings.put("Kol +",	"");
        strings.put("Kolicina",	"");
        strings.put("Kolicina, jedinica",	"");
        strings.put("Količina",	"");
        strings.put("Količina +",	"");
        strings.put("Komentar",	"");
        strings.put("Kontakt osoba",	"");
        strings.put("Korisnicko ime",	"");
        strings.put("Korisnik",	"");
        strings.put("Koristiti samo cifre i tačku! Pokusajte ponovo!",	"");
        strings.put("Kupac",	"");
        strings.put("Kupac nije pronadjen",	"");
        strings.put("Kupac?",	"");
        strings.put("LOY",	"");
        strings.put("Ladica",	"");
        strings.put("Licenca uskoro istječe.",	"");
        strings.put("Lista artikala sa cijenama",	"");
        strings.put("Lista normativa",	"");
        strings.put("Lista ponuda",	"");
        strings.put("Log brisanja",	"");
        strings.put("Login",	"");
        strings.put("Login - Kasa",	"");
        strings.put("Login log",	"");
        strings.put("Loyality aktivno",	"");
        strings.put("Loyality code",	"");
        strings.put("Loyality popust",	"");
        strings.put("Loyality za ovaj kupac nije aktivno",	"");
        strings.put("Loyality za ovog kupca nije aktivan",	"");
        strings.put("MOLIMO VAS DA ISPRINTATE SVE POTREBNE IZVJEŠTAJE IZ OVE GODINE,",	"");
        strings.put("Marža %",	"");
        strings.put("Marža po jedinici",	"");
        strings.put("Medjuskladišnica",	"");
        strings.put("Message",	"");
        strings.put("Molimo pricekajte!",	"");
        strings.put("Mjesecno izvješće o obračunu i uplati poreza na potrošnju",	"");
        strings.put("Mob",	"");
        strings.put("Moguća greška:",	"");
        strings.put("Molim vas produžite licencu.",	"");
        strings.put("Molimo Vas promijente datum i vrijeme!",	"");
        strings.put("Molimo da to učinite prije prijenosa.",	"");
        strings.put("Molimo odaberite stol.",	"");
        strings.put("Molimo provjerite.",	"");
        strings.put("Morate imjenovati porez!",	"");
        strings.put("Morate prvo izabrati artikal!",	"");
        strings.put("NAKON TOGA IZIĐITE IZ PROGRAMA TE GA PONOVNO POKRENITE.",	"");
        strings.put("NE",	"");
        strings.put("NN",	"");
        strings.put("NS",	"");
        strings.put("Nabavna Cijena",	"");
        strings.put("Nabavna cijena",	"");
        strings.put("Nabavna cijena dobavljača",	"");
        strings.put("Nabavna cijena dob.",	"");
        strings.put("Trosak 1",	"");
        strings.put("Trosak 2",	"");
        strings.put("Trosak 3",	"");
        strings.put("Uk. trosak",	"");
        strings.put("Koef. troska",	"");
        strings.put("Uk. NC",	"");
        strings.put("Tr",	"");
        strings.put("Naknadna fiskalizacija",	"");
        strings.put("Naknadno je fiskalizirano",	"");
        strings.put("Napomena",	"");
        strings.put("Napomena 1",	"");
        strings.put("Napomena 2",	"");
        strings.put("Naruceno u kuhinji",	"");
        strings.put("Naselje",	"");
        strings.put("Nastavljam u programu",	"");
        // Keys can contain HTML such as "<br/>". It is stored, appended and read back as plain
        // text, and a translation must stay on one line of the file.
        strings.put("Nazad <br/>na stol",	"");
        strings.put("Naziv",	"");
        strings.put("Naziv grupe",	"");
        strings.put("Naziv na ekranu",	"");
        strings.put("Naziv na računu",	"");
        strings.put("Naziv proizvoda",	"");
        strings.put("Naziv:",	"");
        strings.put("Nazovite HITNO servis",	"");
        strings.put("Nazovite HITNO servis:",	"");
        strings.put("Način plaćanja",	"");
        strings.put("Ne mogu da budu dva artikla sa istim barcode-om!",	"");
        strings.put("Ne postoji artikal sa tim barcodom!",	"");
        strings.put("Nedjelja",	"");
        strings.put("Nefiskalizirani racuni",	"");
        strings.put("Nefiskalizirane napojnice",	"");
        strings.put("Nema podatke za odabranog period.",	"");
        strings.put("Neplaćeni računi.",	"");
        strings.put("Neuspjeh prilikom otvaranja xml log fajla za upis! Nece biti logiranja!",	"");
        strings.put("Neuspjeh prilikom otvaranja xml log fajla za upis! Neće biti logiranja!",	"");
        strings.put("Nijedan",	"");
        strings.put("Nijedna",	"");
        strings.put("Nivo",	"");
        strings.put("Noc",	"");
        strings.put("Normativi sa cijenama",	"");
        strings.put("Nova grupa",	"");
        strings.put("Nova grupa (INS)",	"");
        strings.put("Novi kupac (INS)",	"");
        strings.put("O",	"");
        strings.put("OFFLINE",	"");
        strings.put("OIB",	"");
        strings.put("OIB nije validan!",	"");
        strings.put("OK",	"");
        strings.put("OK (Enter)",	"");
        strings.put("Obriši sve stolove",	"");
        strings.put("Obustavljano zbog:",	"");
        strings.put("Od računa br.",	"");
        strings.put("Odaberi boju",	"");
        strings.put("Odjava korisnika",	"");
        strings.put("Offline rad",	"");
        strings.put("Oib",	"");
        strings.put("Operater",	"");
        strings.put("Operateri",	"");
        strings.put("Opis",	"");
        strings.put("Opis grupe",	"");
        strings.put("Općina",	"");
        strings.put("Osobe",	"");
        strings.put("Otknjiži",	"");
        strings.put("Otpis",	"");
        strings.put("Otvoren",	"");
        strings.put("Otvoreni stolovi",	"");
        strings.put("Oznaka posl. prostora",	"");
        strings.put("PDV",	"");
        strings.put("PR",	"");
        strings.put("Parcijalni račun",	"");
        strings.put("Parcijalni račun (PR)",	"");
        strings.put("Passkey mora da sadrži isključivo cifre [0-9]!",	"");
        strings.put("Password za zatvaranja:",	"");
        strings.put("Petak",	"");
        strings.put("Phone",	"");
        strings.put("Podaci poslovnog prostora",	"");
        strings.put("Brisanje Indexa",	"");
        strings.put("Index je obrisan",	"");
        strings.put("Greška prilikom brisanja indexa",	"");
        strings.put("Podaci uspešno poslani!",	"");
        strings.put("Pogreska za vrijeme backup-a",	"");
        strings.put("Pogresni password.",	"");
        strings.put("Pogrešan kod",	"");
        strings.put("Pogreška za vrijeme backup-a",	"");
        strings.put("Pogreška za vrijeme backup-a:",	"");
        strings.put("Pokretanje Programa i provjera baza podataka",	"");
        strings.put("Polog blagajne",	"");
        strings.put("Ponedjeljak",	"");
        strings.put("Poništi",	"");
        strings.put("Pop",	"");
        strings.put("Popis primki",	"");
        strings.put("Popust",	"");
        strings.put("Popust RC",	"");
        strings.put("Popust je iznad maksimalno dozvoljeni popust od",	"");
        strings.put("Popust nije dozvoljen!",	"");
        strings.put("Por gr",	"");
        strings.put("Porez na potrosnju (PNP) u e-racunu yes ili no",	"");
        strings.put("Porezi",	"");
        strings.put("Porezna grupa",	"");
        strings.put("Postavke",	"");
        strings.put("Postojeća šifra !!!",	"");
        strings.put("Postoji više artikala sa datim barcodom",	"");
        strings.put("Potrošnja",	"");
        strings.put("Povn",	"");
        strings.put("Povratak",	"");
        strings.put("Povratak (Esc)",	"");
        strings.put("Povratna naknada",	"");
        strings.put("Povratnica",	"");
        strings.put("Povucite karticu:",	"");
        strings.put("Pozadinska boja narudzbe",	"");
        strings.put("Pozadinsku boju",	"");
        strings.put("Poštanski broj",	"");
        strings.put("Poštovani",	"");
        strings.put("Poštovani korisniče,",	"");
        strings.put("Poštovani, sa Vašom licencom nešto nije u redu. Program radi ograničeno. Ostalo je još:",	"");
        strings.put("Poštovani, trenutno nemate internet vezu. Program će raditi još:",	"");
        strings.put("Prebacivanje nije moguće!",	"");
        strings.put("Pregled",	"");
        strings.put("Pregled Računa",	"");
        strings.put("Pregled artikala sa cijenama",	"");
        strings.put("Pregled dobavljača",	"");
        strings.put("Pregled grupa artikala",	"");
        strings.put("Pregled kupaca",	"");
        strings.put("Pregled ponuda",	"");
        strings.put("Pregled prodaje po artiklu – utrošak sirovina",	"");
        strings.put("Pregled prodaje po načinu plaćanja",	"");
        strings.put("Pregled prodaje po normativu",	"");
        strings.put("Pregled računa",	"");
        strings.put("Pregled starih godina",	"");
        strings.put("Pregledi",	"");
        strings.put("Pretraga dobavljača",	"");
        strings.put("Pretraga kupaca",	"");
        strings.put("Pretraga normativa",	"");
        strings.put("Pretraga po nazivu",	"");
        strings.put("Pretraga(naziv/barcode) i pregled primki/otpisa/povr/medjuskl",	"");
        strings.put("Pretrage po šifri (samo artikli koji imaju barcode)",	"");
        strings.put("Prijelaz u Novu",	"");
        // Differs from the key above only by its trailing space. A file key is always trimmed, so
        // this key can never be supplied by a file, init leaves it out of the appended block, and
        // it always shows its default text.
        strings.put("Prijelaz u Novu ",	"");
        strings.put("Prijenos je uspješno napravljen! Hvala sto se pridrzavate uputa!",	"");
        strings.put("Program se gasi te ga pokrenite PONOVNO. Hvala !",	"");
        strings.put("Primka",	"");
        strings.put("Primke",	"");
        strings.put("Prodajna Cijena",	"");
        strings.put("Prodajna cijena",	"");
        strings.put("Prodano po satima",	"");
        strings.put("Proknjiženo",	"");
        strings.put("Proknjiži",	"");
        strings.put("Prom Nac Plac",	"");
        strings.put("Promet po Kupcima",	"");
        strings.put("Promet po Kupcu",	"");
        strings.put("Promet po kupcima",	"");
        strings.put("Promijeni Datum",	"");
        strings.put("Proverite da li ste dobro odabrali datume",	"");
        strings.put("Provjera",	"");
        strings.put("Provjerite jeste li ukljucili USB Stick za backup ako ga koristite.",	"");
        strings.put("Provjerite jeste li uključili USB Stick za backup ako ga koristite.",	"");
        strings.put("Provjerite! Izabrani artikal već postoji u tekucoj primki",	"");
        strings.put("R1",	"");
        strings.put("R1 (F5)",	"");
        strings.put("RB",	"");
        strings.put("RESTARTIRAJ PROGRAM!",	"");
        strings.put("RK",	"");
        strings.put("RK (end)",	"");
        strings.put("Rabat",	"");
        strings.put("Radno vrijeme",	"");
        strings.put("Račun - kartice",	"");
        strings.put("Redosljed",	"");
        strings.put("Redosljed normativa",	"");
        strings.put("Rekapitulacija prometa",	"");
        strings.put("Rješenje: Provjerite Internet vezu ili kontaktirajte",	"");
        strings.put("SRETNA NOVA",	"");
        strings.put("Samo u dostavi",	"");
        strings.put("Sažeti ispis",	"");
        strings.put("Sažeti prikaz",	"");
        strings.put("Selektiraj dane",	"");
        strings.put("Sifra",	"");
        strings.put("Sifra proizvoda",	"");
        strings.put("Snimi",	"");
        strings.put("Snimi & Pošalji",	"");
        strings.put("Sort po poreznoj grupi",	"");
        strings.put("Sortiraj po abecedi",	"");
        strings.put("Sortiraj po poreznoj grupi",	"");
        strings.put("Sortiraj po:",	"");
        strings.put("Sortiranje normativa",	"");
        strings.put("Sretna Nova godina!",	"");
        strings.put("Srijeda",	"");
        strings.put("Stanje skladišta",	"");
        strings.put("Stol",	"");
        strings.put("Stol je NS!",	"");
        strings.put("Stol je otvoren na kasa broj",	"");
        strings.put("Molim provjeru! Stol je otvoren na nekom od mobitela - allorder",	"");
        strings.put("Molim provjeru! Stol je otvoren na nekom od računala",	"");
        strings.put("Stolovi",	"");
        strings.put("Storniran",	"");
        strings.put("Storno",	"");
        strings.put("Subota",	"");
        strings.put("Svi kupci",	"");
        strings.put("Svi normativi",	"");
        strings.put("Taj barcode je već unet za artikal",	"");
        strings.put("Taj passkey je već unet za operatera",	"");
        strings.put("Taj username je već unet za operatera!",	"");
        strings.put("Molimo promjenite.",	"");
        strings.put("Telefon",	"");
        strings.put("Tečaj EUR",	"");
        strings.put("Total",	"");
        strings.put("Touch boja",	"");
        strings.put("Touch boja fonta",	"");
        strings.put("Touch grupe",	"");
        strings.put("Touch naziv",	"");
        strings.put("Točno vrijeme:",	"");
        strings.put("UK nabavna cijena:",	"");
        strings.put("UK prodajna cijena:",	"");
        strings.put("UKUPNO",	"");
        strings.put("Ubacivanje aktivno",	"");
        strings.put("Ubacivanje u tabelu - aktivno",	"");
        strings.put("Ubacivanje u tabelu - nije aktivno",	"");
        strings.put("Ukoliko Internet radi nazovite servis",	"");
        strings.put("Ukupna marža na artiklu",	"");
        strings.put("Ukupna nabavna cijena",	"");
        strings.put("Ukupna prodajna cijena",	"");
        strings.put("Ukupno",	"");
        strings.put("Ulica",	"");
        strings.put("Unesite barcode prvo",	"");
        strings.put("Unesite visinu popusta :",	"");
        strings.put("Unesite vrijednost",	"");
        strings.put("Unesite šifru",	"");
        strings.put("Unos nove primke",	"");
        strings.put("Upozorenje",	"");
        strings.put("Usluga",	"");
        strings.put("Utorak",	"");
        strings.put("Vaša licenca je istekla, nazovite Službu za korisnike",	"");
        strings.put("Vidljiv",	"");
        strings.put("Vidljiv u touch",	"");
        strings.put("Vrijeme",	"");
        strings.put("Vrijeme od - do",	"");
        strings.put("Vrsta",	"");
        strings.put("Vrsta dokumenta",	"");
        strings.put("Warning",	"");
        strings.put("ZATVORI",	"");
        strings.put("Zatvori",	"");
        strings.put("Za period",	"");
        strings.put("Za pomoć nazovite",	"");
        strings.put("Zatvaram aplikaciju i spremam podatke",	"");
        strings.put("Zatvori & Pošalji",	"");
        strings.put("Zaštitni kod",	"");
        strings.put("Zbog greške u Internet komunikacji račun će biti izdan bez JIR-a. Fiskalizirajte ga kasnije!",	"");
        strings.put("Zbog greške u Internet komunikacji storno račun će biti izdan bez JIR-a. Fiskalizirajte ga kasnije!",	"");
        strings.put("a onda izlazim iz programa",	"");
        strings.put("barkodu",	"");
        strings.put("da",	"");
        strings.put("dana",	"");
        strings.put("davatelja usluge Interneta (VIP, T-COM,...)",	"");
        strings.put("e-mail",	"");
        strings.put("i pokrećem ponovno",	"");
        strings.put("isprintao sam sve.",	"");
        strings.put("nazivu",	"");
        strings.put("ne",	"");
        strings.put("nepoznat",	"");
        strings.put("nije uneta",	"");
        strings.put("računa izdanih bez JIR-a.",	"");
        strings.put("Četvrtak",	"");
        strings.put("Šifra grupe",	"");
        strings.put("Šifra za backoffice",	"");
        strings.put("Šifra za kasu",	"");
        strings.put("Štampač",	"");
        strings.put("Želim prijenos u Novu godinu.",	"");
        strings.put("PAGE UP - Popust na sve", "");
        strings.put("PAGE DOWN - Popust na slektovan", "");
        strings.put("Popust na sve", "");
        strings.put("Popust na pojedinu", "");
        // The double space inside the key is part of it. A file line must repeat it, because only
        // the ends of a key are trimmed.
        strings.put("Krajnja  cijena (ukupno)", "");
        strings.put("Krajnja  cijena (pojedino)", "");
        strings.put("Nova lozinka:", "");
        strings.put("Lozinka za web", "");
        strings.put("Salji na web", "");
        strings.put("Lozinka nije validna!", "");
        strings.put("Web izvjestaji nisu aktivni dok se ne smeni default password", "");
        strings.put("Crno/bijeli mod", "");
        strings.put("Veličina slova", "");
        strings.put("Učitaj e-račun stavke XML", "");
        strings.put("Učitaj XML datoteku", "");
        strings.put("Odaberi UBL XML datoteku", "");
        strings.put("Naziv iz XML", "");
        strings.put("Cijena (XML)", "");
        // The same key as an earlier put. HashMap.put replaces the value, so the duplicate adds no
        // entry.
        strings.put("Cijena", "");
        strings.put("PDV%", "");
        strings.put("Cijena+PDV", "");
        strings.put("Iznos", "");
        strings.put("Pronađeni artikal", "");
        strings.put("Pronađen (cijena)", "");
        strings.put("ID artikla", "");
        strings.put("Prikaži samo pronađene artikle", "");
        strings.put("Dodaj pronađene na račun", "");
        // The "%d" placeholders are kept as part of the key and of its default text. A translation
        // line carries them like any other characters.
        strings.put("Učitano %d stavki, pronađeno %d artikala u bazi", "");
        strings.put("Greška pri čitanju XML datoteke", "");
        strings.put("Nije pronađen", "");
        strings.put("Pronađen (točno)", "");
        strings.put("Pronađen (slično)", "");
        strings.put("Pronađen (normalizirano)", "");
        strings.put("Izaberite stol prije dodavanja stavki!", "");
        strings.put("Stol je NS! Ne možete dodavati stavke.", "");
        strings.put("Dodano %d stavki na račun. Preskočeno: %d", "");
        strings.put("Učitaj e-račun stavke iz XML", "");
        strings.put("Rezultat", "");
        strings.put("Način pripreme", "");
        strings.put("Novi način pripreme", "");
        strings.put("Prilozi", "");
        strings.put("Novi prilog", "");
        strings.put("Detalji", "");
        strings.put("Slijed", "");
        strings.put("Web reporting", "");
        strings.put("UGO", "");
        strings.put("Pozicija X", "");
        strings.put("Pozicija Y", "");
        strings.put("Sirina", "");
        strings.put("Visina", "");
        strings.put("Agol", "");
        strings.put("Tip", "");
        strings.put("Interni br :", "");
        strings.put("Edit", "" );
        strings.put("F8-Dodaj(pretraga a. po nazivu)   F9-Dodaj(pretraga a. po barkodu)   F4-Ispis  Enter-Izmjeni   Esc-Izlaz", "");
        strings.put("Od", "");
        strings.put("Do", "");
        strings.put("Osoba", "" );
        strings.put("Svi", "" );
        strings.put("Izbrisi stavke", "" );
        strings.put("Račun", "");
        strings.put("Podešavanja", "");
        strings.put("Ovlasti osoblja", "");
        strings.put("Podaci poslovnog prostora", "");
        strings.put("Postavke rada programa", "");
        strings.put("Administracija i email", "");

        strings.put("E-mail adresa knjigovodstva", "");
        strings.put("E-mail adresa vlasnika", "");
        strings.put("E-mail adresa korisnika za slanje mailova", "");
        strings.put("Ime korisnika u zaglavlju e-maila prilikom slanja mailova", "");
        strings.put("Konobar vidi izvještaje", "");
        strings.put("Konobar može da briše stavke sa stola", "");
        strings.put("Konobar printa stare racune", "" );
        strings.put("Operater vidi cijeli Dnevni promet", "" );
        strings.put("Operater vidi pregled prodaje po normativu", "" );
        strings.put("Konobar moze il ne moze da stornira", "" );
        strings.put("Konobar brise NS", "" );
        strings.put("PDV obveznik", "" );
        strings.put("Header racuna", "" );
        strings.put("Naziv restorana", "" );
        strings.put("Poruka za obveznike koji nisu u PDV sustavu", "" );
        strings.put("OIB Firme", "" );
        strings.put("Oznaka poslovnog prostora (samo slova i brojevi)", "" );
        strings.put("Dodatak ku?nom broju", "" );
        strings.put("Poštancki broj XX11", "" );
        strings.put("Poštancki broj", "" );
        strings.put("Op?ina", "" );
        strings.put("Polog Blagajne", "" );
        strings.put("OIB proizvodjaca SW", "" );
        strings.put("Korisnik R1 ili R2 (upisati 1 za R1, 2 za R2)?", "" );
        strings.put("Napomena header, veliki racun", "" );
        strings.put("Mesto izdavanja", "" );
        strings.put("Napomena footer, veliki racun", "" );
        strings.put("Porezna napomena", "" );
        strings.put("Ispis headera racuna", "" );
        strings.put("IBAN (Ziro racun)", "" );
        strings.put("Footer racuna", "" );
        strings.put("Omogu?en popust", "" );
        strings.put("Tekst u glavi narudžbe", "" );
        strings.put("Tekst na kraju narudžbe", "" );
        strings.put("Rad sa narudžbama", "" );
        strings.put("Više konobara radi na jednoj kasi", "" );
        strings.put("Rad sa više stolova", "" );
        strings.put("Ladica se otvara automatski", "" );
        strings.put("Ukupno na narudzbi", "" );
        strings.put("Info tecaj eura", "" );
        strings.put("Tecaj eura", "" );
        strings.put("Prikaz cijena u NS", "" );
        strings.put("Kontrola narudzbi", "" );
        strings.put("Da li se otvara automatski prikaz stolova nakon NN NS GOT", "" );
        strings.put("Broj dana za ciscenje stolova (0 - beskonacno)", "" );
        strings.put("Backup na paljenju", "" );
        strings.put("Backup na gasenju", "" );
        strings.put("Zakljucavanje grupe za kucanje", "" );
        strings.put("Restoranski mod", "" );
        strings.put("Loyality mod", "" );
        strings.put("Maksimum popust", "" );
        strings.put("Storno proizvodnja vraca robu", "" );
        strings.put("Broj NS kopija za print", "" );
        strings.put("Labela za ukupno na NS", "" );
        strings.put("Slozi stanje KEUB", "" );
        strings.put("Materijalno poslovanje", "" );
        strings.put("Touch groupe interfejs", "" );
        strings.put("Rad sa izdatnicama", "" );
        strings.put("Broja kopija izdatnica", "" );
        strings.put("Ukupno na izdatnicama", "" );
        strings.put("Footer izdatnice", "" );
        strings.put("Header izdatnice", "" );
        strings.put("Dostava", "" );
        strings.put("Kolicina sa 2 polja (A x B)", "" );
        strings.put("NN - Broj kopije za print", "" );
        strings.put("Abecedu", "" );
        strings.put("Redosljed unosa", "" );
        strings.put("Zelji korisnika", "" );
        strings.put("R2 - Obracun prema naplacenoj naknadi.", "" );
        strings.put("Enter-OK  Esc-Izlaz", "" );
        strings.put("Home-OK  Esc-Izlaz", "" );
        strings.put("Kvadratni", "" );
        strings.put("Kruzni", "" );
        strings.put("Otpisi", "" );
        strings.put("Povratnice", "" );
        strings.put("Medjuskl.", "" );
        strings.put("Inventure", "" );
        strings.put("Izaberite prikaz", "" );
        strings.put("Proknjiži selektovanu primku", "" );
        strings.put("Otknjiži selektovanu primku", "" );
        strings.put("Dodaj novu primku", "" );
        strings.put("Izmjeni ozna?enu primku", "" );
        strings.put("Ispis primke - F4", "" );
        strings.put("Ispis labela primke - F3", "" );
        strings.put("Sažeti ispis - F2", "" );
        strings.put("Administracija", "" );
        strings.put("Samo Loyality", "" );
        strings.put("Porezna grupa u dostavi", "" );
        strings.put("Konobar vidi cijeli Dnevni promet", "" );
        strings.put("Konobar vidi pregled prodaje po normativu", "" );
        strings.put("Broj kopija racuna placenih karticama", "" );
        strings.put("Kartice", "" );
        strings.put("Virman", "" );
        strings.put("Ostalo", "" );
        strings.put("Cijena \"Happy Hour 1\"", "" );
        strings.put("Cijena \"Happy Hour 2\"", "" );
        strings.put("Cijena \"Happy Hour 3\"", "" );
        strings.put("Operater vidi izvještaje", "" );
        strings.put("Operater briše stavke sa stola", "" );
        strings.put("Operater printa stare racune", "" );
        strings.put("Konobar storinira racun", "" );
        strings.put("Header malog racuna", "" );
        strings.put("Naziv objekta BOLD:", "" );
        strings.put("Dodatak kucnom broju", "" );
        strings.put("Mjesto izdavanja", "" );
        strings.put("Footer malog racuna", "" );
        strings.put("Omogucen popust", "" );
        strings.put("Više Operatera radi na jednoj kasi", "" );
        strings.put("Dodatna napomena NS", "" );
        strings.put("Slobodni unos", "" );
        strings.put("Način pripreme", "" );
        strings.put("Operater vidi izvještaje","" );
        strings.put("PDV obveznik","" );
        strings.put("Header malog racuna","" );
        strings.put("Footer malog racuna","" );
        strings.put("Naziv objekta BOLD:","" );
        strings.put("Operater briše stavke sa stola","" );
        strings.put("Poruka za obveznike koji nisu u PDV sustavu","" );
        strings.put("Omogucen popust","" );
        strings.put("Tekst u glavi narudžbe","" );
        strings.put("Tekst na kraju narudžbe","" );
        strings.put("Rad sa narudžbama","" );
        strings.put("Više Operatera radi na jednoj kasi","" );
        strings.put("Rad sa više stolova","" );
        strings.put("Ladica se otvara automatski","" );
        strings.put("Verzija aplikacije","" );
        strings.put("OIB Firme","" );
        strings.put("Oznaka poslovnog prostora (samo slova i brojevi)","" );
        strings.put("Ulica","" );
        strings.put("Broj","" );
        strings.put("Dodatak kucnom broju","" );
        strings.put("Poštanski broj","" );
        strings.put("Naselje","" );
        strings.put("Opcina","" );
        strings.put("Radno vrijeme","" );
        strings.put("Polog Blagajne","" );
        strings.put("OIB proizvodjaca SW","" );
        strings.put("Korisnik R1 ili R2 (upisati 1 za R1, 2 za R2)?","" );
        strings.put("Ukupno na narudzbi","" );
        strings.put("Kontrola stolova","" );
        strings.put("Datum sa zadnjeg stola","" );
        strings.put("Info tecaj eura","" );
        strings.put("Tecaj eura","" );
        strings.put("Napomena header, veliki racun","" );
        strings.put("Mjesto izdavanja","" );
        strings.put("Napomena footer, veliki racun","" );
        strings.put("Prikaz cijena u NS","" );
        strings.put("Kontrola narudzbi","" );
        strings.put("Da li se otvara automatski prikazstolova nakon NN NS GOT","" );
        strings.put("Operater printa stare racune","" );
        strings.put("Tip programa: Ugostiteljstvo (u) ili Maloprodaja (m)","" );
        strings.put("Apsolutni path do foldera gdje se nalazi aplikacija","" );
        strings.put("HTTP link do foldera instalacije aplikacije","" );
        strings.put("Broj dana za ciscenje stolova (0 - beskonacno)","" );
        strings.put("Backup na paljenju","" );
        strings.put("Backup na gasenju","" );
        strings.put("Porezna napomena","" );
        strings.put("Operater vidi cijeli Dnevni promet", "" );
        strings.put("Operater vidi pregled prodaje po normativu","" );
        strings.put("Zakljucavanje grupe za kucanje","" );
        strings.put("E-mail adresa knjigovodstva","" );
        strings.put("E-mail adresa vlasnika","" );
        strings.put("Vrijeme slanja izvjestaja vlasniku (1)","" );
        strings.put("Vrijeme slanja izvjestaja vlasniku (2)","" );
        strings.put("Vrijeme slanja izvjestaja vlasniku (3)","" );
        strings.put("Vrijeme slanja izvjestaja vlasniku (4)","" );
        strings.put("Automatsko slanje e-mailova knjigovodstvu","" );
        strings.put("Automatsko slanje e-mailova vlasniku","" );
        strings.put("E-mail adresa korisnika za slanje mailova","" );
        strings.put("Ime korisnika u zaglavlju e-maila prilikom slanja mailova", "" );
        strings.put("Adresa vanjskog glavnog servera za dohvat licenci", "" );
        strings.put("Adresa vanjskog pomocnog servera za dohvat licenci", "" );
        strings.put("Ispis headera racuna", "" );
        strings.put("Operate storinira racun", "" );
        strings.put("Restoranski mod", "" );
        strings.put("Loyality mod", "" );
        strings.put("Maksimum popust", "" );
        strings.put("Pozadinska boja", "" );
        strings.put("Broj NS kopija za print", "" );
        strings.put("Labela za ukupno na NS", "" );
        strings.put("Storno proizvodnja vraca robu", "" );
        strings.put("Operater brise NS", "" );
        strings.put("Slozi stanje KEUB", "" );
        strings.put("Materijalno poslovanje", "" );
        strings.put("Touch groupe u MP", "" );
        strings.put("Rad sa izdatnicama", "" );
        strings.put("Broja kopija izdatnica", "" );
        strings.put("Ukupno na izdatnicama", "" );
        strings.put("Footer izdatnice", "" );
        strings.put("Header izdatnice", "" );
        strings.put("Region", "" );
        strings.put("update PNP 2", "" );
        strings.put("Salji na web", "" );
        strings.put("Pass za webreports", "" );
        strings.put("Button detalji u tablici", "" );
        strings.put("Dostava", "" );
        strings.put("Kolicina sa 2 polja (A x B)", "" );
        strings.put("Salji na web retroaktivno", "" );
        strings.put("Retroaktivno racuni webreport yes ili no", "" );
        strings.put("Izvjestaji - salji na web", "" );
        strings.put("Izvjestaji - retroaktivno poslano", "" );
        strings.put("Izvjestaji - pass za enkripciju", "" );
        strings.put("NN - Broj kopija za print", "" );
        strings.put("Broj kopija racuna placenih karticama", "" );
        strings.put("Sort normativa", "" );
        strings.put("Primka je prazna, ne moze se stampati!", "" );
        strings.put("Artikl po<br/>nazivu", "" );
        strings.put("Artikl po<br/>barkodu", "" );
        strings.put("Grupe stolova", "");
        strings.put("Da", "");
        strings.put("Ne", "");
        strings.put("Da li stvarno želite dodjeliti popust?", "");
        strings.put("Operater gleda primke?", "");
        strings.put("Izbaci NN prije gotovina", "");
        strings.put("Neuspjeh prilikom otvaranja xml log fajla za upis!", "");
        strings.put("Provjerite jeste li uključili USB Stick za backup", "");
        strings.put("Nema log fajla", "");
        strings.put("KRITIČNA GREŠKA", "");
        strings.put("Briši (DEL)", "");
        strings.put("Stvarno želite obrisati", "");
        strings.put("Brisanje normativa", "");
        strings.put("Normativ postoji u računima.", "");
        strings.put("Brisanje je moguće iza Nove godine!", "");
        strings.put("Hvala što se pridržavate uputa.", "");
        strings.put("POŠTOVANI", "");
        strings.put("Sa Vašom licencom nešto nije u redu.", "");
        strings.put("Program radi ograničeno.", "");
        strings.put("Ostalo je još", "");
        strings.put("Molimo Vas da podmirite Vase dospjele RAČUNE.", "");
        strings.put("HVALA", "");
        strings.put("Prijenos je uspješno napravljen!", "");
        strings.put("Hvala sto se pridrzavate uputa!", "");
        strings.put("Molimo isprintajte jedan račun i provjerite poreze", "");
        strings.put("Program se gasi te ga pokrenite PONOVNO.", "");
        strings.put("Hvala!", "");
        strings.put("Prijenos podataka", "");
        strings.put("Molim provjerite!", "");
        strings.put("Izmjeni označenu primku", "");
        strings.put("Nema printera!", "");
        strings.put("Brisanje artikla", "");
        strings.put("Artikl postoji u računima.", "");
        strings.put("Brisanje nije moguce ispod NN kolicina.", "");
        strings.put("Imate nefiskaliziranih računa više od 30h !!!", "");
        strings.put("Molimo Vas da ne nastavljate s radom !!!", "");
        strings.put("Za pomoć nazovite:", "");
        strings.put("Pogrešna lozinka", "");
        strings.put("Naziv na racun u 2 reda", "");
        strings.put("Unos i pretraga artikala – sirovina", "");
        strings.put("Artikl postoji u normativima.", "");
        strings.put("Uklonite ga iz normativa", "");
        strings.put("ili obrišite normativ koji ga koristi!", "");
        strings.put("Konobar brise poslano u kuhinji", "");
        strings.put("Artikl postoji u primke.", "");
        strings.put("Zadnji račun", "");
        strings.put("GREŠKA U FISKALIZACIJI", "");
        strings.put("Zbog greške u Internet komunikacji račun će biti izdan bez JIR-a.", "");
        strings.put("Fiskalizirajte ga kasnije!", "");
        strings.put("Novosti u programu", "");
        strings.put("Novosti", "");
        strings.put("Ne pokazuj ponovno pri pokretanju", "");
        strings.put("Prilozi za:", "");
        strings.put("Prilozi", "");
        strings.put("Odabrani", "");
        strings.put("Zadani", "");
        strings.put("Koeficijent", "");
        strings.put("Detalji automatski", "");
        strings.put("Detalji normativa", "");
        strings.put("Dozvoljeni kalo", "" );
        strings.put("KEUB", "" );
        strings.put("KEUB Grupa", "" );
        strings.put("Broj kopija racuna placenih gotovinom", "" );
        strings.put("Obriši sve stolove (sažeti)", "" );
        strings.put("Sa popustom", "" );
        strings.put("Sort po ABC", "" );
        strings.put("Sort po touch grupi", "" );
        strings.put("Sort po max broj komada", "" );
        strings.put("Sort po max promet", "" );
        strings.put("Hrana", "" );
        strings.put("Piće", "" );
        strings.put("Kava", "" );
        strings.put("Ažuriranje programa", "" );
        strings.put("Ažuriranje backoffice", "" );
        strings.put("Prilog je dodan na normativ.", "" );
        strings.put("1. PROVJERITE IMA LI INTERNETA", "" );
        strings.put("2. ALATI -> RAČUNI Fiskalizirajte", "" );
        strings.put("Racuni u DB odgovaraju na XML.", "");
        strings.put("Podešavanja - Admin", "" );
        strings.put("Izbriši podatke za početak rada", "" );
        strings.put("Razlike racuna XML/DB", "" );
        strings.put("Lozinka", "" );
        strings.put("Uvijek offline (ne izdaje racune)", "" );
        strings.put("Admin", "" );
        strings.put("Popravljeni racuni:", "" );
        strings.put("Prefix na NN", "" );
        strings.put("Množi sa normativ?", "" );
        strings.put("PRED", "" );
        strings.put("GL1", "" );
        strings.put("GL2", "" );
        strings.put("DES", "" );
        strings.put("Slijedovi", "" );
        strings.put("Greška", "" );
        strings.put("Polje ne sme biti prazno!", "" );
        strings.put("Naziv slijedova", "" );
        strings.put("Printeri", "" );
        strings.put("Port", "" );
        strings.put("Zadani", "" );
        strings.put("Printa zaglavje za slijed", "" );
        strings.put("Zvono puta", "" );
        strings.put("Broj kopija NN", "" );
        strings.put("Zaglavje na slijed", "" );
        strings.put("Zaglavje<br/>na slijed", "" );
        strings.put("Printer se koristi!", "" );
        strings.put("Fiskalizira", "" );
        strings.put("Ukupno na stolovima", "" );
        strings.put("Molimo upišite točno vrijeme i datum!", "");
        strings.put("Točno vrijeme:", "");
        strings.put("Auto update program", "");
        strings.put("Sync sa web", "");
        strings.put("Ispis<br/>zaglavlja", "");
        strings.put("Ispis zaglavlja", "");
        // Contains "=", so a language file cannot supply this key. init drops it from the missing
        // list, and it keeps its default text.
        strings.put("Računi DB = XML", "" );
        strings.put("Nadogradnja kase", "" );
        strings.put("Nadogradnja kasa backoffice", "" );
        strings.put("Salji na web reporti", "" );
        strings.put("Primke preko web", "" );
        strings.put("Web", "" );
        strings.put("KART", "");
        strings.put("NAR", "");
        strings.put("RAZ", "");
        strings.put("STS", "");
        strings.put("GOTOVINA", "");
        strings.put("Odabir stola", "");
        strings.put("POS+", "");
        strings.put("IZL", "");
        strings.put("PNP", "");
        strings.put("Login - ", "");
        strings.put("Razlika između log i bazu. Molimo nazovite programera!", "");
        strings.put("Ima racuna s 0. Molimo nazovite programera!", "");
        strings.put("Info tecaj eura na NS", "");
        strings.put("Servis Info na login", "");
        strings.put("Neusklađenost verzije, molimo ažurirajte!", "");
        strings.put("NOVA VERZIJA APLIKACIJE", "");
        strings.put("NOVA VERZIJA BACKOFFICE", "");
        strings.put("Želite ju instalirati sada?", "");
        strings.put("Parcijalni racun iz NS", "");
        strings.put("Operater briše narucene stavke (NAR)", "" );
        strings.put("Broj dok. dobavljača", "" );
        strings.put("Preuzimam novu verziju programa Kasa", "" );
        strings.put("Preuzimam novu verziju programa Backoffice", "" );
        strings.put("Izmjena programa Kasa","" );
        strings.put("Izmjena Backoffice","" );
        strings.put("Pakiranje  starog Backoffica","" );
        strings.put("Raspakiravanje novog Backoffica","" );
        strings.put("Kreiram Backoffice folder","" );
        strings.put("Uredjujem config datoteke Backoffica","" );
        strings.put("Uklanjam stari Backoffice","" );
        strings.put("Broj dokumenta dobavljača", "" );
        strings.put("NC artikla iz zadnje primke", "" );
        strings.put("Nabavne cijene su postavljene", "" );
        strings.put("Problem sa digitalnim certifikatom !!!", "" );
        strings.put("Veza sa Poreznom upravom nije uspostavljena ili je slaba", "" );
        strings.put("Ukupno nabavna cijena", "" );
        strings.put("NC-R", "" );
        strings.put("NC-R+TR", "" );
        strings.put("NC-R x Tr", "" );
        strings.put("Program je vec otvoren.", "" );
        strings.put("Rad sa NS", "" );
        strings.put("Mobilni mod", "" );
        strings.put("Nazad", "" );
        strings.put("Lokalna IP adresa na Glavna Kasa", "" );
        strings.put("Mobilna kasa izdaje racun", "" );
        strings.put("Mobilna kasa izdaje NS", "" );
        strings.put("Prijenos stolova u Novu godinu?", "" );
        strings.put("Iznos PDV-a", "" );
        strings.put("Pretraga po nazivu/barcode", "" );
        strings.put("Pogreška tokom preuzimanja", "" );
        strings.put("Ponovni pokušaj?", "" );
        strings.put("Greska: nevalidan broj!", "" );
        strings.put("Briši", "" );
        strings.put("Proknjiži označenu primku", "" );
        strings.put("Otknjiži označenu primku", "" );
        strings.put("Popravljeni racuni na comp. broj", "" );
        strings.put("Operater vidi racune", "" );
        strings.put("Operater moze davati popust", "" );
        strings.put("U sustav PDV", "" );
        strings.put("Prag PDV-a", "" );
        strings.put("Prag PDV", "" );
        strings.put("Admin izdaje racun", "" );
        strings.put("Iznos ne podl opor", "" );
        strings.put("Obracun pdv prema naplacnoj naknadi", "" );
        strings.put("BRZI ULAZAK U PDV", "" );
        strings.put("Zovite knjigovodstvo", "" );
        strings.put("Ističe Vam digitalni certifikat. Nabavite novi u FINA-i", "" );
        strings.put("Certificate expired!", "" );
        strings.put("Kritična GREŠKA!!!", "" );
        strings.put("Vaš digitalni certifikat više ne vrijedi.", "" );
        strings.put("Nabavite novi u Fina-i", "" );
        strings.put("Greška kod čitanja certifikata", "" );
        strings.put("Provjera certifikata", "" );
        strings.put("Certifikat nije validan", "" );
        strings.put("Greška prilikom čitanja certifikata", "" );
        strings.put("POVRAT NOVCA", "" );
        strings.put("Povrat", "" );
        strings.put("Uplata", "" );
        strings.put("IMATE KRITIČNU GREŠKU", "" );
        strings.put("NAZOVITE PODRŠKU", "" );
        strings.put("KAKO NE BI PLATILI KAZNU !!!", "" );
        strings.put("Dijalog za povrat novca", "" );
        strings.put("Kratki naziv (Touch)", "" );
        strings.put("Izvršit će se nadogradnja kase.", "" );
        strings.put("Izvršit će se nadogradnja backoffice-a.", "" );
        strings.put("Molimo pričekajte.", "");
        strings.put("Poštovani, izvršava se prijenos poslovne godine.", "" );
        strings.put("Nikako nemojte gasiti računalo.", "" );
        strings.put("OBAVEZNO", "" );
        strings.put("NAKON PRIJENOSA GODINE", "" );
        strings.put("PREKONTROLIRAJTE DA LI JE", "" );
        strings.put("PRVI RAČUN BROJ 1.", "" );
        strings.put("Hvala što se pridržavate uputa !", "" );
        strings.put("Fiskalizira transakcijski racun", "" );
        strings.put("Dali ste sigurni da je porezna grupa", "" );
        strings.put("Popust detaljan", "" );
        strings.put("Passkey se koristi!", "" );
        strings.put("Sort na narudzba u kuhinji po ABC", "" );
        strings.put("Button NS u jar", "" );
        strings.put("Del stol", "" );
        strings.put("Logiraj akcije korisnika", "" );
        strings.put("Logiranje racuna i narudzbi yes ili no", "" );
        strings.put("Iznos računa", "" );
        strings.put("Button ladica na login dijalog", "" );
        strings.put("Default printer_id za poruke iz AllOrder", "" );
        strings.put("Poruka", "");
        strings.put("Napojnica", "" );
        strings.put("NAPOJNICA", "" );
        strings.put("RAČUN", "" );
        strings.put("RAČUN + NAPOJNICA", "" );
        strings.put("Iz. Računa", "" );
        strings.put("Račun + NAP", "" );
        strings.put("Rač.+NAP", "" );
        strings.put("Rad sa napojnicom", "" );
        strings.put("E-RACUN API URL", "" );
        strings.put("KPD dostava ukljucen za ercaun", "" );
        // Contains two "=" signs, so it is handled like the key above and always shows its default
        // text.
        strings.put("E-RACUN funkcionalnost omogucena (1=DA, 0=NE)", "" );
        strings.put("E-RACUN API kljuc", "" );
        strings.put("E-RACUN OIB tvrtke (sa HR prefiksom)", "" );
        strings.put("Broj dana rok placanja", "");
        strings.put("E-RACUN kasa broj", "");
        strings.put("Naziv firme koji ide u F2","");
        strings.put("Printer", "");
        // The pipes are part of the key, so "|Oper.(OIB)|" and "Oper.(OIB)" are separate entries,
        // each with its own default.
        strings.put("|Oper.(OIB)|","");
        strings.put("Oper.(OIB)","");
        strings.put("Tipk", "");
        strings.put("AllOrder sort","");
        strings.put("Cijene na sazeti ispis NS", "");
        strings.put("Prikazi popust u maloprodaja", "");
        strings.put("Prikazi dijalog za cijena u maloprodaja", "");
        strings.put("Molimo ispravna cijena i količina","");
        strings.put("Broj nije dobro unet", "");
        strings.put("Račun je 0, pa se ne može unjeti napojnica.", "");
        // The trailing space makes this another key that a file cannot supply, so only its default
        // text is ever shown.
        strings.put("Broj mora biti u formatu xx,yy ", "");
        strings.put("Oper.(OIB", "");
        strings.put("Neispravan format broja. Ponovo unijeti napojnicu s jednom točkom ili zarezom", "");
        strings.put("C. sa pop", "");
        strings.put("Cijene u dostavi","");
        strings.put("Normativ", "");
        strings.put("Aktivan", "");
        strings.put("Dostavljači", "");
        strings.put("NAČIN PLAĆANJA ZA NAPOJNICU", "");
        strings.put("Dodaj dostavljač", "");
        strings.put("Otkazi dostava", "");
        strings.put("Promet po dostavljačima", "");
        strings.put("Promet po dostavljaču","");
        strings.put("SVI","");
        strings.put("Operater vidi NC u maloprodaja","");
        strings.put("Otključaj stol?", "");
        strings.put("STS -", "");
        strings.put("Popunite naziv", "");
        strings.put("Artikl", "");
        strings.put("Pogrešan unos", "");
        strings.put("J. mj.","");
        strings.put("Nema kupac za taj loyality kod", "");
        strings.put("Ispis naziv stola na racun", "");
        strings.put("Stolovi u boja u AllOrder", "");
        strings.put("Normativi u boja u AllOrder", "");
        // The euro sign is matched only if the language file is read as UTF-8, which readFromFile
        // does.
        strings.put("Cijena (€)"	,"");
        strings.put("Prodajna Cijena (€)", "" );
        strings.put("Transition to EUR", "")	;
        strings.put("Cijena (kn)"	,"")	;
        strings.put("MAlO STRPLJENJA (1 MIN).. SPREMAM PODATKE STARE GODINE !!!!","")	;
        strings.put("Nakon što odaberete OK pričekajte","")	;
        strings.put("1 min za spremanje podataka.","")	;
        strings.put("Napomena uz račun", "");
        strings.put("Napomena za račun", "");
        strings.put("Napišite napomenu", "");
        strings.put("Valuta prikaza na ekranu/izvjescima", "");
        strings.put("Kolicina na 3 decimale", "");
        strings.put("T", "");
        strings.put("Cijena na dan", "");
        strings.put("Datum cijene", "");
        strings.put("Sidrena cijena", "");
        strings.put("Sidreni dan", "");
        strings.put("Labela ispis cijena na dan", "");
        strings.put("Ispis labela cijena na dan", "");
        strings.put("Prodajna Cijena (kn)", "");
        strings.put("Naziv u kuhinji", "");
        strings.put("Boja kucanja fonta", "");
        strings.put("ISTI KAO RAČUN", "");
        strings.put("Naruzdba velika slova", "");
        strings.put("NAČIN PLAĆANJA ZA NAPOJNICU", "");
        strings.put("NAČIN PLAĆANJA ZA RAČUN", "");
        strings.put("F2 Kupac", "");
        strings.put("Tip kupca", "");
        strings.put("ZATVORI BEZ SPREMANJA", "");
        strings.put("Odaberite tip kupca:!", "" );
        strings.put("Odabir tipa kupca", "" );
        strings.put("Naziv je obavezan!", "" );
        strings.put("Odabir tipa kupca:", "" );
        strings.put("Adresa je obavezna!", "" );
        strings.put("Grad je obavezan!", "" );
        strings.put("Poštanski broj je obavezan!", "" );
        strings.put("Bankovni račun je obavezan!", "" );
        strings.put("OIB je obavezan!", "" );
        strings.put("OIB kupca nHvalaije ispravan!", "" );
        strings.put("Odaberi tip kupca:", "" );
        strings.put("OIB kupca nije ispravan!", "" );
        strings.put("E-R", "" );
        strings.put("Eracun produkcija yes ili no", "" );
        strings.put("Ovaj podatak je obavezan!", "" );
        strings.put("Molimo popunite sva obavezna polja!","" );
        strings.put("OIB nije ispravan!","" );
        strings.put("Nadogradnja","" );
        strings.put("Nadogradnja je uspješno izvršena.","" );
        strings.put("Pokrenite program.","" );
        strings.put("Pokrenite program ponovo","" );
        strings.put("Int.br.","" );
        strings.put("kalkulacija broj","" );
        strings.put("interni broj","" );
        strings.put("E-RAČUNI Greška", "");
        strings.put("F2 Kupac mora imati uneseni OIB!", "");
        strings.put("Greška pri otvaranju E-RAČUN modula", "");
        strings.put("Isteče Vam digitalni certifikat. Nabavite novi u FINA-i", "");
        strings.put("Iznos Računa", "");
        strings.put("Need default table. Check your config.", "");
        strings.put("Neispravan format broja", "");

        // every non-blank key is its own default text
        for (String ss: strings.keySet()) {
            // The loop only replaces the values of existing keys. That is not a structural change,
            // so calling put while iterating over keySet does not throw a
            // ConcurrentModificationException. A blank key would keep its empty value.
            if("".equals(ss.trim())) continue;
            // After this step every listed key is its own default text. For example, get("Stol")
            // returns "Stol" when no file overrides it.
            strings.put(ss, ss);
        }

        // Both keys already map to themselves from the loop, so putting them again leaves the map
        // unchanged.
        strings.put("Noc", "Noc");
        strings.put("Cijena3", "Cijena3");
        // "Happy Hour" differs in case from the earlier "Happy hour", so it is a new entry. Like
        // the quoted price labels below it, it is added after the loop and so is given its own
        // text explicitly.
        strings.put("Happy Hour", "Happy Hour");
        strings.put("Cijena \"Noc\"", "Cijena \"Noc\"" );
        strings.put("Cijena \"Cijena3\"", "Cijena \"Cijena3\"" );
        strings.put("Cijena \"Happy Hour\"", "Cijena \"Happy Hour\"" );
        // From here on the key and the default text differ. With the "hr" language, get("Starting
        // dump") returns "Prebacujem podatke iz stare godine", not the key. A file missing these
        // seven keys has them appended like any others.
        strings.put("Starting dump", "Prebacujem podatke iz stare godine");
        strings.put("Dump finished", "Podaci prebaceni");
        strings.put("Creating DB", "Kreiram Novu Godinu");
        strings.put("DB Created", "Nova Godina postavljena");
        strings.put("Importing DB", "Prijenos skladišta");
        strings.put("Import finished", "Prijenos robe obavljen uspješno");
        strings.put("Calling procedure", "Završne provjere prije pokretanja Nove Godine");

        // Each call returns a new map. init is its only caller, and it modifies this map by
        // removing keys through the key-set view.
        return strings;
    }

    /**
     * Returns the display text for key, building the table on the first call. A key that is blank
     * after trimming returns "" without a lookup. A key not in the table is printed to the console
     * and null is returned, so callers get null, not the key. Apart from the blank check, matching
     * is exact: surrounding spaces and case count. A null key throws NullPointerException at trim.
     */
    public static String get(String key){
        // The null check is the only thing deciding whether to build. Once init has assigned lang,
        // every later call goes straight to the lookup.
        if(lang == null){
            init();
        }

        // The trimmed copy only decides whether the key is blank. The lookup below uses the key as
        // given, so " Stol" and "Stol" are looked up as different keys.
        if ("".equals(key.trim())) {
            return "";
        } else {
            // A missing key is printed on every call, not just the first, because nothing records
            // which keys have already been reported.
            if(!lang.containsKey(key)) {
                System.out.println("Language key does not exist: |" + key+"|");
            }
            // For a key that failed the check above, HashMap.get returns null, and that null is
            // what the caller receives.
            return lang.get(key);
        }
    }

}
