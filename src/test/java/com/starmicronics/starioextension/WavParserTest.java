/*
 * Builds a 46-byte little-endian WAV file in memory and checks what WavParser.parse reads from it.
 * The file is a 12-byte RIFF header, a 24-byte fmt chunk for mono 8-bit PCM at 8000 Hz, and an
 * 8-byte data header followed by two sample bytes.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class WavParserTest {

    @Test
    public void readsTheFormatAndMakes8BitSamplesSigned() {
        ByteBuffer wav = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(38).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(2).put((byte) 0x80).put((byte) 0xff);

        WavParser.WavData data = WavParser.parse(wav.array());
        assertEquals(1, data.getBlockAlign());
        assertEquals(8, data.getBitsPerSample());
        // 8-bit samples come back with 128 subtracted: 0x80 (128) becomes 0 and 0xff (255) becomes
        // 127.
        assertArrayEquals(new byte[] {0, 127}, data.getSamples());
    }
}
