/*
 * Emits the three-byte ESC R n command that selects an international character set and appends it
 * to the caller's list. Three writers share this shape and differ only in the table that turns
 * each InternationalType into n. The main table gives every listed type its own code. The legacy
 * table sends Ireland and Legal to 0x00. The alternate table also sends Denmark, Spain2,
 * LatinAmerica and Korea to 0x00. The unsupported writer adds nothing, and each table is rebuilt
 * as an anonymous HashMap on every call.
 */
package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InternationalCharsetWriter {
    static void writeInternationalCharset(List<byte[]> log,
                                                 ICommandBuilder.InternationalType data) {
        // Codes run from 0x00 to 0x0e in declaration order, with Legal set apart at 0x40; for
        // example, Spain2 yields the bytes 1b 52 0b.
        Map<ICommandBuilder.InternationalType, Byte> map = new HashMap<ICommandBuilder.InternationalType, Byte>() {{
            put(ICommandBuilder.InternationalType.USA,         (byte) 0x00);
            put(ICommandBuilder.InternationalType.France,      (byte) 0x01);
            put(ICommandBuilder.InternationalType.Germany,     (byte) 0x02);
            put(ICommandBuilder.InternationalType.UK,          (byte) 0x03);
            put(ICommandBuilder.InternationalType.Denmark,     (byte) 0x04);
            put(ICommandBuilder.InternationalType.Sweden,      (byte) 0x05);
            put(ICommandBuilder.InternationalType.Italy,       (byte) 0x06);
            put(ICommandBuilder.InternationalType.Spain,       (byte) 0x07);
            put(ICommandBuilder.InternationalType.Japan,       (byte) 0x08);
            put(ICommandBuilder.InternationalType.Norway,      (byte) 0x09);
            put(ICommandBuilder.InternationalType.Denmark2,    (byte) 0x0a);
            put(ICommandBuilder.InternationalType.Spain2,      (byte) 0x0b);
            put(ICommandBuilder.InternationalType.LatinAmerica,(byte) 0x0c);
            put(ICommandBuilder.InternationalType.Korea,       (byte) 0x0d);
            put(ICommandBuilder.InternationalType.Ireland,     (byte) 0x0e);
            put(ICommandBuilder.InternationalType.Legal,       (byte) 0x40);
        }};

        // ESC R n
        byte[] command = new byte[] { 0x1b, 82, map.get(data) };
        log.add(command);
    }

    /**
     * Accepts the same arguments as the other writers but leaves the list unchanged.
     */
    static void writeInternationalCharsetUnsupported(List<byte[]> log,
                                                 ICommandBuilder.InternationalType data) {
    }

    static void writeInternationalCharsetLegacy(List<byte[]> log,
                                          ICommandBuilder.InternationalType data) {
        // Matches the main table up to Korea, but Ireland and Legal map to 0x00, so choosing
        // either sends the same n as USA.
        Map<ICommandBuilder.InternationalType, Byte> map = new HashMap<ICommandBuilder.InternationalType, Byte>() {{
            put(ICommandBuilder.InternationalType.USA,         (byte) 0x00);
            put(ICommandBuilder.InternationalType.France,      (byte) 0x01);
            put(ICommandBuilder.InternationalType.Germany,     (byte) 0x02);
            put(ICommandBuilder.InternationalType.UK,          (byte) 0x03);
            put(ICommandBuilder.InternationalType.Denmark,     (byte) 0x04);
            put(ICommandBuilder.InternationalType.Sweden,      (byte) 0x05);
            put(ICommandBuilder.InternationalType.Italy,       (byte) 0x06);
            put(ICommandBuilder.InternationalType.Spain,       (byte) 0x07);
            put(ICommandBuilder.InternationalType.Japan,       (byte) 0x08);
            put(ICommandBuilder.InternationalType.Norway,      (byte) 0x09);
            put(ICommandBuilder.InternationalType.Denmark2,    (byte) 0x0a);
            put(ICommandBuilder.InternationalType.Spain2,      (byte) 0x0b);
            put(ICommandBuilder.InternationalType.LatinAmerica,(byte) 0x0c);
            put(ICommandBuilder.InternationalType.Korea,       (byte) 0x0d);
            put(ICommandBuilder.InternationalType.Ireland,     (byte) 0x00);
            put(ICommandBuilder.InternationalType.Legal,       (byte) 0x00);
        }};

        // ESC R n
        byte[] command = new byte[] { 0x1b, 82, map.get(data) };
        log.add(command);
    }

    static void writeInternationalCharsetAlternate(List<byte[]> log,
                                                    ICommandBuilder.InternationalType data) {
        // Six types share the USA code 0x00 here: Denmark, Spain2, LatinAmerica, Korea, Ireland
        // and Legal. For example, Korea sends 1b 52 00 instead of the 1b 52 0d of the main table,
        // while Denmark2 still sends 0x0a.
        Map<ICommandBuilder.InternationalType, Byte> map = new HashMap<ICommandBuilder.InternationalType, Byte>() {{
            put(ICommandBuilder.InternationalType.USA,         (byte) 0x00);
            put(ICommandBuilder.InternationalType.France,      (byte) 0x01);
            put(ICommandBuilder.InternationalType.Germany,     (byte) 0x02);
            put(ICommandBuilder.InternationalType.UK,          (byte) 0x03);
            put(ICommandBuilder.InternationalType.Denmark,     (byte) 0x00);
            put(ICommandBuilder.InternationalType.Sweden,      (byte) 0x05);
            put(ICommandBuilder.InternationalType.Italy,       (byte) 0x06);
            put(ICommandBuilder.InternationalType.Spain,       (byte) 0x07);
            put(ICommandBuilder.InternationalType.Japan,       (byte) 0x08);
            put(ICommandBuilder.InternationalType.Norway,      (byte) 0x09);
            put(ICommandBuilder.InternationalType.Denmark2,    (byte) 0x0a);
            put(ICommandBuilder.InternationalType.Spain2,      (byte) 0x00);
            put(ICommandBuilder.InternationalType.LatinAmerica,(byte) 0x00);
            put(ICommandBuilder.InternationalType.Korea,       (byte) 0x00);
            put(ICommandBuilder.InternationalType.Ireland,     (byte) 0x00);
            put(ICommandBuilder.InternationalType.Legal,       (byte) 0x00);
        }};

        // ESC R n
        byte[] command = new byte[] { 0x1b, 82, map.get(data) };
        log.add(command);
    }
}
