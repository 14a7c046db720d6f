/*
 * Turns each ICommandBuilder call into one call on a static helper that appends byte arrays to the
 * inherited commands list, so the list order is the call order. Its own state is pageModeActive,
 * which records whether beginPageMode has opened a page-mode window. beginDocument,
 * appendInitialization and endPageMode clear it, beginPageMode sets it, and appendBitmap hands it
 * to the raster encoder. The position-prefixed barcode, PDF417 and QR methods emit an
 * absolute-position command and then the symbol by reusing the single-step methods.
 */
package com.starmicronics.starioextension;

import android.graphics.Rect;

class DefaultCommandBuilder extends CommandBuilderBase {

    /**
     * True between beginPageMode and the next endPageMode, appendInitialization or beginDocument;
     * appendBitmap is the only reader.
     */
    private boolean pageModeActive = false;

    @Override
    public void beginDocument() {
        // Initialization bytes go in before anything else this document appends. The flag is
        // cleared so that a page mode left open by an earlier document on this builder does not
        // reach this document's bitmaps.
        SetupCommands.addInitializeAlt(commands);
        pageModeActive = false;
    }

    @Override
    public void endDocument() {
        // Only appends the closing bytes and leaves pageModeActive alone, so an unclosed page mode
        // stays recorded until the next beginDocument.
        ControlCommands.addTeardown(commands);
    }

    //
    // InitializationCommand
    //

    @Override
    public void appendInitialization(InitializationType initializationType) {
        InitializationCommand.addInitialization(commands, initializationType);
        // Initialization counts as leaving page mode, so bitmaps appended after it are passed on
        // as outside page mode even if endPageMode was never called.
        pageModeActive = false;
    }

    //
    // RawByteCommands
    //

    @Override
    public void append(byte value) {
        RawByteCommands.addRawByte(commands, value);
    }

    @Override
    public void append(byte[] value) {
        RawByteCommands.addRawBytes(commands, value);
    }

    //
    // FontStyleCommand
    //

    @Override
    public void appendFontStyle(FontStyleType fontStyleType) {
        FontStyleCommand.addFontStyle(commands, fontStyleType);
    }

    //
    // CodePageCommands
    //

    @Override
    public void appendCodePage(CodePageType codePageType) {
        CodePageCommands.appendEscTCodePageAlt(commands, codePageType);
    }

    //
    // InternationalCharsetWriter
    //

    @Override
    public void appendInternational(InternationalType internationalType) {
        InternationalCharsetWriter.writeInternationalCharsetAlternate(commands, internationalType);
    }

    //
    // BasicCommands
    //

    @Override
    public void appendLineFeed() {
        BasicCommands.appendLineFeed(commands);
    }

    @Override
    public void appendLineFeed(int value) {
        BasicCommands.appendFeedLines(commands, value);
    }

    @Override
    public void appendUnitFeed(int value) {
        PrintParamCommands.addFeedDotsAlternate(commands, value);
    }

    //
    // CharacterSpacingWriter
    //

    @Override
    public void appendCharacterSpace(int value) {
        CharacterSpacingWriter.writeKanjiSpacing(commands, value);
    }

    //
    // LineSpaceCommand
    //

    @Override
    public void appendLineSpace(int value) {
        LineSpaceCommand.addLineSpace(commands, value);
    }

    //
    // EmphasisCommand
    //

    @Override
    public void appendEmphasis(boolean on) {
        EmphasisCommand.addEmphasis(commands, on);
    }

    //
    // InvertWriter
    //

    @Override
    public void appendInvert(boolean on) {
        InvertWriter.writeReverseColor(commands, on);
    }

    //
    // MultipleSizeCommand
    //

    @Override
    public void appendMultiple(int width, int height) {
        MultipleSizeCommand.addMultiple(commands, width, height);
    }

    //
    // UnderLineCommand
    //

    @Override
    public void appendUnderLine(boolean on) {
        UnderLineCommand.addUnderLine(commands, on);
    }

    //
    // LogoCommand
    //

    @Override
    public void appendLogo(LogoSize logoSize, int logoNumber) {
        LogoCommand.addLogo(commands, logoSize, logoNumber);
    }

    //
    // AbsolutePositionCommand
    //

    @Override
    public void appendAbsolutePosition(int value) {
        AbsolutePositionCommand.addAbsolutePosition(commands, value);
    }

    //
    // AlignmentCommand
    //

    @Override
    public void appendAlignment(AlignmentPosition alignmentPosition) {
        AlignmentCommand.addAlignment(commands, alignmentPosition);
    }

    //
    // HorizontalTabCommand
    //

    @Override
    public void appendHorizontalTabPosition(int[] positions) {
        HorizontalTabCommand.addHorizontalTabs(commands, positions);
    }

    //
    // CutPaperCommand
    //

    @Override
    public void appendCutPaper(CutPaperAction cutPaperAction) {
        CutPaperCommand.addCutPaper(commands, cutPaperAction);
    }

    //
    // PeripheralCommands
    //

    @Override
    public void appendPeripheral(PeripheralChannel channel, int time) {
        PeripheralCommands.addPeripheralPulse(commands, channel, time);
    }

    //
    // SoundWriter
    //

    @Override
    public void appendSound(SoundChannel soundChannel, int onTime, int offTime, int cycle) {
        SoundWriter.writeSoundPlaceholder(commands, soundChannel, onTime, offTime, cycle);
    }

    //
    // BarcodeCommandWriter
    //

    @Override
    public void appendBarcode(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean hri) {
        BarcodeCommandWriter.appendGsBarcode(commands, data, symbology, width, height, hri);
    }

    @Override
    public void appendBarcodeWithAbsolutePosition(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean hri, int position) {
        // The position goes into the list first so it precedes the barcode bytes. Both steps
        // dispatch through overridable methods, so a subclass that overrides
        // appendAbsolutePosition or appendBarcode also changes this method.
        appendAbsolutePosition(position);
        appendBarcode(data, symbology, width, height, hri);
    }

    //
    // Pdf417Commands
    //

    @Override
    public void appendPdf417(byte[] data, int column, int row, Pdf417Level level, int dotWidth, int dotHeight) {
        Pdf417Commands.buildPdf417Legacy(commands, data, column, row, level, dotWidth, dotHeight);
    }

    @Override
    public void appendPdf417WithAbsolutePosition(byte[] data, int column, int row, Pdf417Level level, int dotWidth, int dotHeight, int position) {
        // Same order as the barcode variant: position bytes first, then the PDF417 bytes.
        appendAbsolutePosition(position);
        appendPdf417(data, column, row, level, dotWidth, dotHeight);
    }

    //
    // QrCodeCommand
    //

    @Override
    public void appendQrCode(byte[] data, QrCodeModel model, QrCodeLevel level, int cell) {
        QrCodeCommand.addQrCode(commands, data, model, level, cell);
    }

    @Override
    public void appendQrCodeWithAbsolutePosition(byte[] data, QrCodeModel model, QrCodeLevel level, int cell, int position) {
        // Position first, then the QR code, through the overridable single-step methods.
        appendAbsolutePosition(position);
        appendQrCode(data, model, level, cell);
    }

    //
    // RasterImageEncoder
    //

    @Override
    protected void appendBitmap(BitmapData bitmapData, int width, boolean fitPageWidth, boolean rotation) {
        // The encoder gets the page-mode state at the moment of this call, so the order of
        // beginPageMode, appendBitmap and endPageMode calls decides what it sees.
        RasterImageEncoder.buildPageRaster(commands, bitmapData, width, fitPageWidth, rotation, pageModeActive);
    }

    //
    // BlackMarkCommand
    //

    @Override
    public void appendBlackMark(BlackMarkType blackMarkType) {
        BlackMarkCommand.addBlackMark(commands, blackMarkType);
    }

    //
    // BitmapRectCommands
    //

    @Override
    public void beginPageMode(Rect rect, BitmapConverterRotation rotation){
        BitmapRectCommands.addRectWindow(commands, rect, rotation);
        // The flag is set after the window command is appended, so bitmaps appended from here
        // until endPageMode reach the encoder with pageModeActive true.
        pageModeActive = true;
    }

    //
    // EndPageModeCommand
    //
    @Override
    public void endPageMode(){
        EndPageModeCommand.addEndPageMode(commands);
        // Cleared after the end command, so later bitmaps reach the encoder as outside page mode.
        pageModeActive = false;
    }
    //
    // PageModeVerticalCommands
    //
    @Override
    public void appendPageModeVerticalAbsolutePosition(int position){
        PageModeVerticalCommands.addVerticalPosition(commands, position);
    }

    //
    // PageModeRotationCommands
    //
    @Override
    public void appendPageModeRotation(BitmapConverterRotation rotation){
        // Uses the three-byte rotation form; the five-byte appendPageModeRotation in the same
        // helper class is not called from this class.
        PageModeRotationCommands.appendRotation(commands, rotation);
    }

    //
    // TopMarginCommand
    //
    @Override
    public void appendTopMargin(int value){
        TopMarginCommand.addTopMargin(commands, value);
    }

    //
    // PrintableAreaCommand
    //
    @Override
    public void appendPrintableArea(PrintableAreaType printableAreaType){
        PrintableAreaCommand.addPrintableArea(commands, printableAreaType);
    }

    //
    // CjkFontWriter
    //
    @Override
    public void appendCjkUnifiedIdeographFont(CjkUnifiedIdeographFont... fonts){
        CjkFontWriter.writeCjkFontEmpty(commands, fonts);
    }

    //
    // HoldPrintCommands
    //
    @Override
    public void appendHoldPrint(HoldPrintType holdPrintType){
        HoldPrintCommands.skipHoldPrintA(commands, holdPrintType);
    }

    //
    // PaperPresentStatusCommand
    //
    @Override
    public void appendPaperPresentStatus(PaperPresentStatusType paperPresentStatusType){
        PaperPresentStatusCommand.addPaperPresentStatus(commands, paperPresentStatusType);
    }

    //
    // LabelCommands
    //
    @Override
    public void appendLabel(LabelType labelType){
        LabelCommands.appendEmptyLabelA(commands, labelType);
    }

}
