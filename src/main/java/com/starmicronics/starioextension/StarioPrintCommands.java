/*
 * Implements the command-builder calls for a raster target by routing each call to a static helper
 * that writes into the inherited commands buffer. Most methods forward their arguments unchanged.
 * The two raw append overloads drop their input. The barcode, PDF417 and QR calls without a
 * position reuse the helper of their WithAbsolutePosition twin and pass 0. The only state held
 * here is pageDirty, which is changed by the document-start, initialization, page-mode and bitmap
 * calls. beginDocument and endDocument write the raster start and end helpers, so calls made
 * between them land inside that pair.
 */
package com.starmicronics.starioextension;

import android.graphics.Rect;

class StarioPrintCommands extends CommandBuilderBase {
    /**
     * Starts false and becomes true only when a bitmap is appended. beginDocument,
     * appendInitialization and beginPageMode reset it to false.
     */
    private boolean pageDirty = false;

    @Override
    public void beginDocument() {
        // A new document resets pageDirty because no bitmap has been written into it yet.
        SetupCommands.addRasterModeStart(commands);
        pageDirty = false;
    }

    @Override
    public void endDocument() {
        // Leaves pageDirty as it is, since only the start, initialization and page-mode paths
        // clear it.
        ControlCommands.addRasterEnd(commands);
    }

    @Override
    public void appendInitialization(ICommandBuilder.InitializationType initializationType) {
        InitializationCommand.writeInitialization(commands, initializationType);
        // Initialization clears pageDirty, just as starting a new document does.
        pageDirty = false;
    }

    /**
     * A single raw byte is accepted and discarded, so nothing from it reaches commands.
     */
    @Override
    public void append(byte b) {
        // NOP for this target
    }

    /**
     * Raw byte arrays are discarded too, whether they are empty or null.
     */
    @Override
    public void append(byte[] data) {
        // NOP for this target
    }

    /**
     * From here on, apart from appendBitmap and beginPageMode, each method hands its arguments to
     * one helper and leaves pageDirty alone.
     */
    @Override
    public void appendFontStyle(ICommandBuilder.FontStyleType fontStyleType) {
        FontStyleCommand.writeFontStyle(commands, fontStyleType);
    }

    @Override
    public void appendCodePage(ICommandBuilder.CodePageType codePageType) {
        CodePageCommands.appendEmptyCodePage(commands, codePageType);
    }

    @Override
    public void appendInternational(ICommandBuilder.InternationalType internationalType) {
        InternationalCharsetWriter.writeInternationalCharsetUnsupported(commands, internationalType);
    }

    @Override
    public void appendLineFeed() {
        BasicCommands.appendEmpty(commands);
    }

    /**
     * n is forwarded without a range check, so zero or negative counts are handled only by
     * appendEmptyLines.
     */
    @Override
    public void appendLineFeed(int n) {
        // repeat linefeed
        BasicCommands.appendEmptyLines(commands, n);
    }

    @Override
    public void appendUnitFeed(int dots) {
        // appendUnitFeed and appendCharacterSpace call the same helper with their single number,
        // so equal arguments produce identical output.
        PrintParamCommands.addNumericParam(commands, dots);
    }

    @Override
    public void appendCharacterSpace(int n) {
        PrintParamCommands.addNumericParam(commands, n);
    }

    @Override
    public void appendLineSpace(int n) {
        LineSpaceCommand.writeLineSpace(commands, n);
    }

    @Override
    public void appendEmphasis(boolean enable) {
        EmphasisCommand.writeEmphasis(commands, enable);
    }

    @Override
    public void appendInvert(boolean enable) {
        InvertWriter.writeInvertNoop(commands, enable);
    }

    @Override
    public void appendMultiple(int horizontal, int vertical) {
        MultipleSizeCommand.writeMultiple(commands, horizontal, vertical);
    }

    @Override
    public void appendUnderLine(boolean enable) {
        UnderLineCommand.writeUnderLine(commands, enable);
    }

    @Override
    public void appendLogo(ICommandBuilder.LogoSize logoSize, int number) {
        LogoCommand.writeLogo(commands, logoSize, number);
    }

    @Override
    public void appendAbsolutePosition(int n) {
        AbsolutePositionCommand.writeAbsolutePosition(commands, n);
    }

    @Override
    public void appendAlignment(ICommandBuilder.AlignmentPosition alignmentPosition) {
        AlignmentCommand.writeAlignment(commands, alignmentPosition);
    }

    @Override
    public void appendHorizontalTabPosition(int[] positionList) {
        HorizontalTabCommand.writeHorizontalTabs(commands, positionList);
    }

    @Override
    public void appendCutPaper(ICommandBuilder.CutPaperAction cutPaperAction) {
        CutPaperCommand.writeCutPaper(commands, cutPaperAction);
    }

    @Override
    public void appendPeripheral(ICommandBuilder.PeripheralChannel channel, int onTime) {
        PeripheralCommands.addPeripheralTimed(commands, channel, onTime);
    }

    @Override
    public void appendSound(ICommandBuilder.SoundChannel channel, int repeat, int bpmFeed, int loopCount) {
        SoundWriter.writeSound(commands, channel, repeat, bpmFeed, loopCount);
    }

    /**
     * Passes absolutePosition 0 to the same helper that appendBarcodeWithAbsolutePosition uses, so
     * a parameter change has to be made in both methods.
     */
    @Override
    public void appendBarcode(byte[] s,
                              ICommandBuilder.BarcodeSymbology symbology,
                              ICommandBuilder.BarcodeWidth width,
                              int height,
                              boolean hri) {
        BarcodeCommandWriter.appendRasterBarcode(commands, s, symbology, width, height, hri, 0);
    }

    @Override
    public void appendBarcodeWithAbsolutePosition(byte[] s, ICommandBuilder.BarcodeSymbology symbology, ICommandBuilder.BarcodeWidth width, int height, boolean hri, int absolutePosition) {
        BarcodeCommandWriter.appendRasterBarcode(commands, s, symbology, width, height, hri, absolutePosition);
    }

    /**
     * Same pattern as the barcode calls: this plain form is the positioned form with
     * absolutePosition fixed at 0.
     */
    @Override
    public void appendPdf417(byte[] data, int column, int row, ICommandBuilder.Pdf417Level level, int width, int height) {
        Pdf417Commands.buildPdf417Bitmap(commands, data, column, row, level, width, height, 0);
    }

    @Override
    public void appendPdf417WithAbsolutePosition(byte[] data, int column, int row, ICommandBuilder.Pdf417Level level, int width, int height, int absolutePosition) {
        Pdf417Commands.buildPdf417Bitmap(commands, data, column, row, level, width, height, absolutePosition);
    }

    /**
     * QR codes follow the same rule, with 0 standing in for the position in the plain call.
     */
    @Override
    public void appendQrCode(byte[] data, ICommandBuilder.QrCodeModel model, ICommandBuilder.QrCodeLevel level, int cell) {
        QrCodeCommand.buildQrCode(commands, data, model, level, cell, 0);
    }

    @Override
    public void appendQrCodeWithAbsolutePosition(byte[] data, ICommandBuilder.QrCodeModel model, ICommandBuilder.QrCodeLevel level, int cell, int absolutePosition) {
        QrCodeCommand.buildQrCode(commands, data, model, level, cell, absolutePosition);
    }

    /**
     * The only place pageDirty becomes true, and it is set after the image bytes are appended.
     * backgroundLevel and rasterImageOffset reach the encoder unchanged.
     */
    @Override
    protected void appendBitmap(BitmapData bitmapData, int backgroundLevel, boolean compressed, boolean rasterImageOffset) {
        RasterImageEncoder.buildOffsetRaster(commands, bitmapData, backgroundLevel, rasterImageOffset);
        pageDirty = true;
    }

    @Override
    public void appendBlackMark(ICommandBuilder.BlackMarkType blackMarkType) {
        BlackMarkCommand.writeBlackMark(commands, blackMarkType);
    }

    /**
     * pageDirty is cleared when page mode opens, so a bitmap appended inside the page sets it
     * again.
     */
    @Override
    public void beginPageMode(final Rect rect, ICommandBuilder.BitmapConverterRotation rotation) {
        BitmapRectCommands.skipRectD(commands, rect, rotation);
        pageDirty = false;
    }

    /**
     * Like endDocument, closing page mode does not change pageDirty.
     */
    @Override
    public void endPageMode() {
        EndPageModeCommand.writeEndPageMode(commands);
    }

    @Override
    public void appendPageModeVerticalAbsolutePosition(int absolutePosition) {
        PageModeVerticalCommands.writeVerticalAbsolutePosition(commands, absolutePosition);
    }

    @Override
    public void appendPageModeRotation(ICommandBuilder.BitmapConverterRotation rotation) {
        PageModeRotationCommands.appendPageModeRotation(commands, rotation);
    }

    @Override
    public void appendTopMargin(int margin) {
        TopMarginCommand.writeTopMargin(commands, margin);
    }

    @Override
    public void appendPrintableArea(ICommandBuilder.PrintableAreaType printableAreaType) {
        PrintableAreaCommand.writePrintableArea(commands, printableAreaType);
    }

    /**
     * A call with no fonts forwards a zero-length array rather than null.
     */
    @Override
    public void appendCjkUnifiedIdeographFont(ICommandBuilder.CjkUnifiedIdeographFont... cjkUnifiedIdeographFonts) {
        CjkFontWriter.writeCjkFontIgnored(commands, cjkUnifiedIdeographFonts);
    }

    @Override
    public void appendHoldPrint(ICommandBuilder.HoldPrintType holdPrintType) {
        HoldPrintCommands.skipHoldPrintD(commands, holdPrintType);
    }

    @Override
    public void appendPaperPresentStatus(ICommandBuilder.PaperPresentStatusType paperPresentStatusType) {
        PaperPresentStatusCommand.writePaperPresentStatus(commands, paperPresentStatusType);
    }

    @Override
    public void appendLabel(ICommandBuilder.LabelType labelType) {
        LabelCommands.appendEmptyLabelC(commands, labelType);
    }
}
