/*
 * Declares the public operations of every printer command builder and the option enums they take.
 * The helper classes write several of these enums straight into command bytes by ordinal or by
 * fixed mapping, so reordering or inserting constants changes what is printed. An implementation
 * gathers byte arrays in call order, and getCommands joins them with nothing added between.
 * CommandBuilderFactory picks the implementation, and so the command set, for a Target.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Builds the command bytes of one printer command set. Every append call adds its bytes after
 * those of the earlier calls, and getCommands returns them joined in that order. Builders are
 * made by CommandBuilderFactory.
 */
public interface ICommandBuilder {

    /**
     * The initialization helpers ignore this value and send ESC @ in line mode.
     */
    enum InitializationType {
        Command
    }

    /**
     * The font helpers map only B to font number 1; A sends 0.
     */
    enum FontStyleType {
        A,
        B
    }

    enum CodePageType {
        CP437, CP737, CP772, CP774, CP851, CP852, CP855, CP857, CP858, CP860, CP861, CP862, CP863,
        CP864, CP865, CP866, CP869, CP874, CP928, CP932, CP998, CP999, CP1001, CP1250, CP1251,
        CP1252, CP2001, CP3001, CP3002, CP3011, CP3012, CP3021, CP3041, CP3840, CP3841, CP3843,
        CP3844, CP3845, CP3846, CP3847, CP3848, UTF8, Blank
    }

    enum InternationalType {
        USA, France, Germany, UK, Denmark, Sweden, Italy, Spain, Japan, Norway, Denmark2, Spain2,
        LatinAmerica, Korea, Ireland, Legal
    }

    enum LogoSize {
        Normal,
        DoubleWidth,
        DoubleHeight,
        DoubleWidthDoubleHeight
    }

    /**
     * AlignmentCommand sends the ordinal as n of ESC GS a n and ESC a n, so 0 left, 1 centre and 2
     * right depend on this order.
     */
    enum AlignmentPosition {
        Left,
        Center,
        Right
    }

    /**
     * CutPaperCommand sends the ordinal as n of ESC d n and picks its raster EOT mode from {8, 12,
     * 9, 13} by it; FullCutWithFeed, ordinal 2, gives ESC d 2 and mode 9.
     */
    enum CutPaperAction {
        FullCut,
        PartialCut,
        FullCutWithFeed,
        PartialCutWithFeed
    }

    enum PeripheralChannel {
        No1,
        No2
    }

    enum SoundChannel {
        No1,
        No2
    }

    /**
     * BarcodeEncoder.EncoderFactory has its own encoders for UPCA, JAN8, Code39, ITF, Code93 and
     * NW7; UPCE, JAN13 and Code128 go to ZxingBarcode.
     */
    enum BarcodeSymbology {
        UPCE, UPCA, JAN8, JAN13, Code39, ITF, Code128, Code93, NW7
    }

    enum BarcodeWidth {
        Mode1, Mode2, Mode3, Mode4, Mode5, Mode6, Mode7, Mode8, Mode9,
        ExtMode1, ExtMode2, ExtMode3, ExtMode4, ExtMode5, ExtMode6, ExtMode7, ExtMode8, ExtMode9
    }

    enum Pdf417Level {
        ECC0, ECC1, ECC2, ECC3, ECC4, ECC5, ECC6, ECC7, ECC8
    }

    enum QrCodeModel {
        No1,
        No2
    }

    enum QrCodeLevel {
        L,
        M,
        Q,
        H
    }

    /**
     * In BitmapConverter, Left90 and Right90 swap the output width and height, while Normal and
     * Rotate180 keep them.
     */
    enum BitmapConverterRotation {
        Normal,
        Left90,
        Rotate180,
        Right90
    }

    /**
     * BlackMarkCommand sends the ordinal as n of ESC RS m n; its ESC/POS form sends the same
     * setting for Valid and ValidWithDetection.
     */
    enum BlackMarkType {
        Invalid,
        Valid,
        ValidWithDetection
    }

    enum PrintableAreaType {
        Standard
    }

    enum CjkUnifiedIdeographFont {
        Japanese,
        SimplifiedChinese,
        TraditionalChinese,
        Hangul
    }

    enum HoldPrintType {
        Invalid,
        Valid,
        Default
    }

    enum PaperPresentStatusType {
        Invalid,
        Valid,
        Default
    }

    enum LabelType {
        Invalid,
        Valid,
        ValidWithDetection
    }

    /** All bytes appended so far, in call order. */
    byte[] getCommands();

    void beginDocument();

    void endDocument();

    void appendInitialization(InitializationType initializationType);

    void append(byte data);

    void append(byte[] data);

    void appendFontStyle(FontStyleType fontStyleType);

    void appendCodePage(CodePageType codePageType);

    void appendInternational(InternationalType internationalType);

    void appendLineFeed();

    void appendLineFeed(int line);

    void appendUnitFeed(int unit);

    void appendCharacterSpace(int space);

    /**
     * The line space helpers clamp the space to 0..255 before ESC 3 n, so 300 sends 255 and -5
     * sends 0.
     */
    void appendLineSpace(int space);

    void appendEmphasis(boolean on);

    void appendInvert(boolean on);

    void appendMultiple(int width, int height);

    void appendUnderLine(boolean on);

    void appendLogo(LogoSize logoSize, int number);

    /**
     * A negative position is sent as 0; the two-byte forms split the dots as nL = position % 256
     * and nH = position / 256, so 300 gives 44 and 1.
     */
    void appendAbsolutePosition(int position);

    void appendAlignment(AlignmentPosition alignmentPosition);

    /**
     * Each stop is cast to a single byte, and the command is closed by the NUL in the array's
     * last, unwritten slot.
     */
    void appendHorizontalTabPosition(int[] positions);

    void appendCutPaper(CutPaperAction cutPaperAction);

    /** Drives the cash drawer on the channel for the time in milliseconds. */
    void appendPeripheral(PeripheralChannel channel, int time);

    /** Sounds the buzzer: repeat count, then pitch and duration in milliseconds. */
    void appendSound(SoundChannel channel, int repeat, int pitch, int duration);

    void appendBarcode(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean hri);

    void appendBarcodeWithAbsolutePosition(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean hri, int position);

    void appendPdf417(byte[] data, int column, int line, Pdf417Level level, int width, int height);

    void appendPdf417WithAbsolutePosition(byte[] data, int column, int line, Pdf417Level level, int width, int height, int position);

    void appendQrCode(byte[] data, QrCodeModel model, QrCodeLevel level, int cell);

    void appendQrCodeWithAbsolutePosition(byte[] data, QrCodeModel model, QrCodeLevel level, int cell, int position);

    /** Prints the bitmap at its own size, dithered when diffusion is set, else by threshold. */
    void appendBitmap(Bitmap bitmap, boolean diffusion);

    /**
     * CommandBuilderBase encodes this with positionSetting set, so the position is sent even when
     * it is 0, while appendBitmap uses position 0 without it.
     */
    void appendBitmapWithAbsolutePosition(Bitmap bitmap, boolean diffusion, int position);

    void appendBlackMark(BlackMarkType blackMarkType);

    void beginPageMode(Rect printArea, BitmapConverterRotation rotation);

    void endPageMode();

    void appendPageModeVerticalAbsolutePosition(int position);

    void appendPageModeRotation(BitmapConverterRotation rotation);

    void appendTopMargin(int margin);

    void appendPrintableArea(PrintableAreaType printableAreaType);

    void appendCjkUnifiedIdeographFont(CjkUnifiedIdeographFont... fonts);

    void appendHoldPrint(HoldPrintType holdPrintType);

    void appendPaperPresentStatus(PaperPresentStatusType paperPresentStatusType);

    void appendLabel(LabelType labelType);
}
