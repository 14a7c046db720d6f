package com.starmicronics.starioextension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LogoCommand {
    /** ESC FS p n m: prints stored logo n (clamped to 1..255) in size m. */
    static void appendLogo(List<byte[]> commands, ICommandBuilder.LogoSize logoSize, int number) {
        commands.add(new byte[] { 0x1b, 0x1c, 0x70, (byte) clamp(number), sizes().get(logoSize) });
    }

    /** FS p n m: prints stored logo n (clamped to 1..255) in size m. */
    static void addLogo(List<byte[]> commands, ICommandBuilder.LogoSize logoSize, int number) {
        commands.add(new byte[] { 0x1c, 0x70, (byte) clamp(number), sizes().get(logoSize) });
    }

    /** The raster printer holds no logos; nothing is sent. */
    static void writeLogo(List<byte[]> commands, ICommandBuilder.LogoSize logoSize, int number) {
    }

    private static int clamp(int number) {
        return Math.max(1, Math.min(255, number));
    }

    private static Map<ICommandBuilder.LogoSize, Byte> sizes() {
        Map<ICommandBuilder.LogoSize, Byte> sizes = new HashMap<ICommandBuilder.LogoSize, Byte>();
        sizes.put(ICommandBuilder.LogoSize.Normal, (byte) 0x00);
        sizes.put(ICommandBuilder.LogoSize.DoubleWidth, (byte) 0x01);
        sizes.put(ICommandBuilder.LogoSize.DoubleHeight, (byte) 0x02);
        sizes.put(ICommandBuilder.LogoSize.DoubleWidthDoubleHeight, (byte) 0x03);
        return sizes;
    }
}
