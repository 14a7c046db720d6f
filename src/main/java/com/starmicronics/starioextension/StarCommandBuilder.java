/*
 * Implements the command builder for one printer command set. Each request is routed to a helper
 * that appends bytes to the commands list inherited from CommandBuilderBase. Every method passes
 * that one shared list, so the order of calls sets the order of commands in the output. The
 * WithAbsolutePosition methods are built from two other methods of this class rather than from
 * helpers called directly.
 */
package com.starmicronics.starioextension;

import android.graphics.Rect;

class StarCommandBuilder extends CommandBuilderBase {
    @Override
    public void beginDocument() {
        // addInitialize's bytes end up ahead of later commands only if beginDocument is called
        // first, because every method appends to the end of the same list.
        SetupCommands.addInitialize(commands);
    }

    @Override
    public void endDocument() {
        // Whatever addSetup appends follows everything added before endDocument.
        ControlCommands.addSetup(commands);
    }

    @Override
    public void appendInitialization(InitializationType initialization) {
        InitializationCommand.appendInitialization(commands, initialization);
    }

    @Override
    public void append(byte data) {
        // append raw binary
        RawByteCommands.appendByte(commands, data);
    }

    @Override
    public void append(byte[] data) {
        // append raw binary
        RawByteCommands.appendBytes(commands, data);
    }

    @Override
    public void appendFontStyle(FontStyleType fontStyle) {
        FontStyleCommand.appendFontStyle(commands, fontStyle);
    }

    @Override
    public void appendCodePage(CodePageType codePage) {
        CodePageCommands.appendFsCodePageBlank(commands, codePage);
    }

    /**
     * Uses the main table, where every type has its own code; for example, Ireland sends 1b 52 0e,
     * where the legacy and alternate tables would send 00.
     */
    @Override
    public void appendInternational(InternationalType international) {
        // ESC R n
        InternationalCharsetWriter.writeInternationalCharset(commands, international);
    }

    @Override
    public void appendLineFeed() {
        BasicCommands.appendLineFeedCommand(commands);
    }

    @Override
    public void appendLineFeed(int n) {
        BasicCommands.appendLineFeed(commands, n);
    }

    @Override
    public void appendUnitFeed(int unit) {
        PrintParamCommands.addPrintDensity(commands, unit);
    }

    /**
     * Uses the pitch variant, which clamps space to 0..7. Space 3 yields 1b 20 03, 1b 73 00 0a and
     * 1b 74 00 05, since the middle value is 4+2*3 and the last is half of it.
     */
    @Override
    public void appendCharacterSpace(int space) {
        // ESC SP, ESC s, ESC t
        CharacterSpacingWriter.writeCharacterSpacingPitch(commands, space);
    }

    @Override
    public void appendLineSpace(int space) {
        LineSpaceCommand.appendLineSpace(commands, space);
    }

    @Override
    public void appendEmphasis(boolean data) {
        EmphasisCommand.appendEmphasis(commands, data);
    }

    /**
     * true sends 1b 34 and false sends 1b 35.
     */
    @Override
    public void appendInvert(boolean data) {
        // invert / ESC 4, ESC 5
        InvertWriter.writeInvertMode(commands, data);
    }

    @Override
    public void appendMultiple(int height, int width) {
        MultipleSizeCommand.appendMultiple(commands, height, width);
    }

    @Override
    public void appendUnderLine(boolean data) {
        UnderLineCommand.appendUnderLine(commands, data);
    }

    @Override
    public void appendLogo(LogoSize logoSize, int number) {
        LogoCommand.appendLogo(commands, logoSize, number);
    }

    @Override
    public void appendAbsolutePosition(int position) {
        AbsolutePositionCommand.appendAbsolutePosition(commands, position);
    }

    @Override
    public void appendAlignment(AlignmentPosition alignment) {
        AlignmentCommand.appendAlignment(commands, alignment);
    }

    @Override
    public void appendHorizontalTabPosition(int[] positions) {
        HorizontalTabCommand.appendHorizontalTabPosition(commands, positions);
    }

    @Override
    public void appendCutPaper(CutPaperAction cutPaperAction) {
        CutPaperCommand.appendCutPaper(commands, cutPaperAction);
    }

    @Override
    public void appendPeripheral(PeripheralChannel channel, int onTime) {
        PeripheralCommands.addPeripheralTimed(commands, channel, onTime);
    }

    /**
     * Repeat is clamped to 1..20, and pitch and time are divided by 20 and capped at 255. So (No1,
     * 3, 1000, 2000) sends 1b 1d 19 11 31 32 64 followed by 1b 1d 19 12 31 03 00.
     */
    @Override
    public void appendSound(SoundChannel channel, int repeat, int pitch, int time) {
        // sound / ESC GS EM DC1, ESC GS EM DC2
        SoundWriter.writeSound(commands, channel, repeat, pitch, time);
    }

    @Override
    public void appendBarcode(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean barChar) {
        BarcodeCommandWriter.appendEscBarcode(commands, data, symbology, width, height, barChar);
    }

    @Override
    public void appendBarcodeWithAbsolutePosition(byte[] data, BarcodeSymbology symbology,
                                                 BarcodeWidth width, int height, boolean barChar, int position) {
        // The position command is appended before the barcode so that it comes first in the
        // output. Both calls go through overridable methods, so a subclass that overrides either
        // one also changes this path.
        appendAbsolutePosition(position);
        appendBarcode(data, symbology, width, height, barChar);
    }

    @Override
    public void appendPdf417(byte[] data, int column, int row, Pdf417Level level, int horizontal, int vertical) {
        Pdf417Commands.skipPdf417(commands, data, column, row, level, horizontal, vertical);
    }

    @Override
    public void appendPdf417WithAbsolutePosition(byte[] data, int column, int row, Pdf417Level level, int horizontal, int vertical, int position) {
        // As with barcodes, the position is appended ahead of the PDF417 bytes.
        appendAbsolutePosition(position);
        appendPdf417(data, column, row, level, horizontal, vertical);
    }

    @Override
    public void appendQrCode(byte[] data, QrCodeModel model, QrCodeLevel level, int cell) {
        QrCodeCommand.appendQrCode(commands, data, model, level, cell);
    }

    @Override
    public void appendQrCodeWithAbsolutePosition(byte[] data, QrCodeModel model, QrCodeLevel level, int cell, int position) {
        // The position is appended ahead of the QR code bytes, through the overridable
        // appendQrCode.
        appendAbsolutePosition(position);
        appendQrCode(data, model, level, cell);
    }

    @Override
    protected void appendBitmap(BitmapData data, int width, boolean b1, boolean b2) {
        RasterImageEncoder.buildSingleDensityRaster(commands, data, width, b1, b2);
    }

    @Override
    public void appendBlackMark(BlackMarkType blackMarkType) {
        BlackMarkCommand.appendBlackMark(commands, blackMarkType);
    }

    @Override
    public void beginPageMode(Rect rect, BitmapConverterRotation rotation) {
        BitmapRectCommands.skipRectC(commands, rect, rotation);
    }

    @Override
    public void endPageMode() {
        EndPageModeCommand.appendEndPageMode(commands);
    }

    @Override
    public void appendPageModeVerticalAbsolutePosition(int position) {
        PageModeVerticalCommands.appendVerticalAbsolutePosition(commands, position);
    }

    @Override
    public void appendPageModeRotation(BitmapConverterRotation rotation) {
        PageModeRotationCommands.reserveRotationC(commands, rotation);
    }

    @Override
    public void appendTopMargin(int margin) {
        TopMarginCommand.appendTopMargin(commands, margin);
    }

    @Override
    public void appendPrintableArea(PrintableAreaType printableAreaType) {
        PrintableAreaCommand.appendPrintableArea(commands, printableAreaType);
    }

    @Override
    public void appendCjkUnifiedIdeographFont(CjkUnifiedIdeographFont... cjkUnifiedIdeographFont) {
        // The chosen CJK writer has an empty body, so the fonts passed here add no bytes to
        // commands.
        CjkFontWriter.writeCjkFontSkipped(commands, cjkUnifiedIdeographFont);
    }

    @Override
    public void appendHoldPrint(HoldPrintType holdPrintType) {
        HoldPrintCommands.skipHoldPrintC(commands, holdPrintType);
    }

    @Override
    public void appendPaperPresentStatus(PaperPresentStatusType paperPresentStatusType) {
        PaperPresentStatusCommand.appendPaperPresentStatus(commands, paperPresentStatusType);
    }

    @Override
    public void appendLabel(LabelType labelType) {
        LabelCommands.appendEmptyLabelB(commands, labelType);
    }
}
