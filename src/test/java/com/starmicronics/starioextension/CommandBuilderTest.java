package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;

import com.starmicronics.starioextension.CommandBuilderFactory.Target;
import com.starmicronics.starioextension.ICommandBuilder.AlignmentPosition;
import com.starmicronics.starioextension.ICommandBuilder.BlackMarkType;
import com.starmicronics.starioextension.ICommandBuilder.CodePageType;
import com.starmicronics.starioextension.ICommandBuilder.CutPaperAction;
import com.starmicronics.starioextension.ICommandBuilder.PaperPresentStatusType;
import com.starmicronics.starioextension.ICommandBuilder.PeripheralChannel;
import com.starmicronics.starioextension.ICommandBuilder.PrintableAreaType;
import com.starmicronics.starioextension.ICommandBuilder.SoundChannel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommandBuilderTest {

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    private static String receipt(Target target) {
        ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(target);
        builder.beginDocument();
        builder.appendCodePage(CodePageType.CP1252);
        builder.appendAlignment(AlignmentPosition.Center);
        builder.append("Ugo".getBytes(StandardCharsets.US_ASCII));
        builder.appendLineFeed();
        builder.appendCutPaper(CutPaperAction.PartialCutWithFeed);
        builder.appendPeripheral(PeripheralChannel.No1, 200);
        builder.appendSound(SoundChannel.No2, 2, 1000, 500);
        builder.endDocument();
        return hex(builder.getCommands());
    }

    /** Text, alignment, cut, drawer and buzzer through each builder, in call order. */
    @Test
    public void eachBuilderWritesAReceiptInItsCommandSet() {
        String text = "55676f" + "0a";
        String drawer = "1b07141407";
        String sound = "1b1d19113232191b1d1912320200";
        // ESC @, ESC GS t 0x20 (Blank would be 0), ESC GS a 1, ..., ESC d 3
        String lineMode = "1b40" + "1b1d7420" + "1b1d6101" + text + "1b6403" + drawer + sound;
        assertEquals(lineMode, receipt(Target.Star));
        assertEquals(lineMode, receipt(Target.Printer));
        assertEquals(lineMode, receipt(Target.Native));
        // ESC @, ESC t 0x11, ESC a 1, ..., GS V 'B' 0, ESC p '0' 100 100; no buzzer command
        assertEquals("1b40" + "1b7411" + "1b6101" + text + "1d564200" + "1b70306464", receipt(Target.Default));
        // raster mode: the cut (ESC * r E "13" NUL, ESC FF EOT, ESC * r E "1" NUL), the drawer
        // and the buzzer between ESC * r A .. and ESC * r B
        assertEquals("1b2a7241" + "1b2a72503000" + "1b2a72453100" + "1b2a7245313300" + "1b0c04" + "1b2a72453100"
                + drawer + sound + "1b2a7242", receipt(Target.StarioPrint));
    }

    private static String paperSettings(Target target) {
        ICommandBuilder builder = CommandBuilderFactory.createCommandBuilder(target);
        builder.appendBlackMark(BlackMarkType.ValidWithDetection);
        builder.appendPrintableArea(PrintableAreaType.Standard);
        builder.appendTopMargin(2);
        builder.appendPaperPresentStatus(PaperPresentStatusType.Valid);
        return hex(builder.getCommands());
    }

    /** Black mark, printable area, top margin and paper present status where a command set has them. */
    @Test
    public void eachBuilderSetsThePaperInItsCommandSet() {
        // ESC RS m 2, ESC RS A 0
        String lineMode = "1b1e6d02" + "1b1e4100";
        assertEquals(lineMode, paperSettings(Target.Star));
        assertEquals(lineMode, paperSettings(Target.Printer));
        assertEquals(lineMode, paperSettings(Target.Native));
        // FS ( L 8 0 33 '3' and six empty layout values
        assertEquals("1c284c080021" + "33" + "3b3b3b3b3b3b", paperSettings(Target.Default));
        // ESC * r T "2" NUL
        assertEquals("1b2a72543200", paperSettings(Target.StarioPrint));
    }
}
