/*
 * Reads a WAVE file held in a byte array into a WavData holder. parse checks the minimum length
 * and the RIFF, WAVE and fmt tags at fixed offsets, then reads the format fields little-endian
 * from the fixed positions 20 to 35. It then searches forward for the data tag, checks the size
 * that follows it, and copies that many bytes as samples, recentring 8-bit samples. Every rejected
 * input raises IllegalArgumentException with the same message.
 */
package com.starmicronics.starioextension;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class WavParser {

    /**
     * Smallest canonical file: a 12-byte RIFF descriptor, an 8-byte fmt header with 16 bytes of
     * fields, and an 8-byte data header, so 12 + 24 + 8 = 44.
     */
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Mutable holder filled by parse through its setters; counts and sizes are kept as int even
     * where the file stores only two bytes.
     */
    static class WavData {
        private int riffSize;

        private int fmtChunkSize;
        private WavFormat format;
        private int channels;
        private int sampleRate;
        private int byteRate;
        private int bitsPerSample;
        private int blockAlign;

        private int dataSize;

        private byte[] samples;


        public int getRiffSize(){
            return this.riffSize ;
        }

        public void setRiffSize(int value){
            this.riffSize = value;
        }

        public int getFmtChunkSize(){
            return this.fmtChunkSize ;
        }

        public void setFmtChunkSize(int value){
            this.fmtChunkSize = value;
        }

        public WavFormat getFormat(){
            return this.format;
        }

        public void setFormat(WavFormat value){
            this.format = value;
        }

        public int getChannels(){
            return this.channels;
        }

        public void setChannels(int value){
            this.channels = value;
        }

        public int getSampleRate(){
            return this.sampleRate;
        }

        public void setSampleRate(int value){
            this.sampleRate = value;
        }

        public int getByteRate(){
            return this.byteRate;
        }

        public void setByteRate(int value){
            this.byteRate = value;
        }

        public int getBitsPerSample(){
            return this.bitsPerSample;
        }

        public void setBitsPerSample(int value){
            this.bitsPerSample = value;
        }

        public int getBlockAlign(){
            return this.blockAlign;
        }

        public void setBlockAlign(int value){
            this.blockAlign = value;
        }

        public int getDataSize(){
            return this.dataSize;
        }

        public void setDataSize(int value){
            this.dataSize = value;
        }

        public byte[] getSamples(){
            return this.samples;
        }

        public void setSamples(byte[] value){
            this.samples = value;
        }

        public int getExtraParamSize(){  return this.extraParamSize;  }

        public void setExtraParamSize(int value){ this.extraParamSize = value;  }

        private int extraParamSize;

    }

    enum WavFormat
    {
        Unknown,
        Linear_PCM,
        MS_ADPCM,
        IBM_CSVD,
        A_Law,
        Micro_Law,
    }

    /**
     * A null array throws NullPointerException at the length check, not IllegalArgumentException.
     */
    public static WavData parse(byte[] wavBytes) {
        if (wavBytes.length < WAV_HEADER_SIZE)
            throw new IllegalArgumentException("Unsupported sound format. Please refer to the SDK manual for supported format.");

        final WavData wavData = new WavData();
        //chunk descriptor section
        if (wavBytes[0] != 'R' || wavBytes[1] != 'I' || wavBytes[2] != 'F' || wavBytes[3] != 'F')
            throw new IllegalArgumentException("Unsupported sound format. Please refer to the SDK manual for supported format."); //NOT RIFF

        // Bytes 4 to 7, the RIFF size, are skipped without being read.
        if (wavBytes[8] != 'W' || wavBytes[9] != 'A' || wavBytes[10] != 'V' || wavBytes[11] != 'E')
            throw new IllegalArgumentException("Unsupported sound format. Please refer to the SDK manual for supported format."); //NOT WAVE

        //fmt chunk section
        if (wavBytes[12] != 'f' || wavBytes[13] != 'm' || wavBytes[14] != 't' || wavBytes[15] != ' ')
            throw new IllegalArgumentException("Unsupported sound format. Please refer to the SDK manual for supported format.");

        int idx = 16;
        // The fmt chunk size is stored but does not move idx, so the fields that follow are read
        // at offsets 20 to 35 whatever its value.
        int fmtChunkSize = ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        wavData.setFmtChunkSize(fmtChunkSize);
        idx += 4;

        // The two-byte code is read as a signed short and widened to int for formatFromCode.
        short format = ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        wavData.setFormat(formatFromCode(format));
        idx += 2;

        short channels = ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        wavData.setChannels(channels);
        idx += 2;

        int sampleRate = ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        wavData.setSampleRate(sampleRate);
        idx += 4;

        int byteRate = ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        wavData.setByteRate(byteRate);
        idx += 4;

        short blockAlign = ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        wavData.setBlockAlign(blockAlign);
        idx += 2;

        short bitsPerSample = ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        wavData.setBitsPerSample(bitsPerSample);

        idx += 2;

        //data chunk section
        boolean wln = false;
        // Scanning from offset 36 passes over any extra fmt bytes or other chunks before the data
        // tag, and stops at the first "data" found. The bound keeps i+3 inside the array and
        // leaves idx at most length-1 for the size read.
        for (int i = idx; i < wavBytes.length - 4; i++)
        {
            if (wavBytes[i] == 'd' && wavBytes[i + 1] == 'a' && wavBytes[i + 2] == 't' && wavBytes[i + 3] == 'a')
            {
                idx = i + 4;
                wln = true;
                break;
            }
        }
        if (!wln)
            throw new IllegalArgumentException("Unsupported sound format. Please refer to the SDK manual for supported format.");

        int dataSize =  ByteBuffer.wrap(Arrays.copyOfRange(wavBytes, idx, idx + 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        idx += 4;
        // copyOfRange pads with zeros when the size field runs past the end, but then
        // wavBytes.length - idx is negative and any non-negative size fails here. Example: a
        // 44-byte file with the tag at 36 puts idx at 44, so only a size of 0 passes. A size with
        // the top bit set reads as negative and is also rejected.
        if (dataSize < 0 || dataSize > wavBytes.length - idx)
            throw new IllegalArgumentException("Unsupported sound format. Please refer to the SDK manual for supported format.");
        wavData.setDataSize(dataSize);

        // Exactly dataSize bytes are copied, and anything after the data chunk is ignored.
        byte[] samples = Arrays.copyOfRange(wavBytes, idx, idx + wavData.getDataSize());

        // 8-bit samples are unsigned; shift them to signed
        if(bitsPerSample == 8){
            // In effect each unsigned value u becomes u - 128. So 1 becomes -127, 255 (read as -1)
            // becomes 127, 128 (read as -128) becomes 0, and 0 becomes 128, which the compound
            // assignment narrows to -128.
            for (int i = 0; i < samples.length; ++i) {
              if(samples[i] > 0){
                samples[i] -= 128;
              }else{
                samples[i] += 128;
              }
            }
        }
        wavData.setSamples(samples);

        return wavData;
    }

    /**
     * Codes 1, 2, 5, 6 and 7 map to named formats; any other code, such as 3 or a negative one,
     * gives Unknown.
     */
    private static WavFormat formatFromCode(int code) {
        WavFormat format = WavFormat.Unknown;
        switch (code) {
            case 1:
                format = WavFormat.Linear_PCM;
                break;
            case 2:
                format = WavFormat.MS_ADPCM;
                break;
            case 5:
                format = WavFormat.IBM_CSVD;
                break;
            case 6:
                format = WavFormat.A_Law;
                break;
            case 7:
                format = WavFormat.Micro_Law;
                break;
        }
        return format;
    }
}
