/*
 * Implements the command-builder operations mostly by handing each call to a static helper that
 * appends printer bytes to the inherited commands list. The list therefore grows in the order the
 * methods are called. The class's only state of its own is pageModeActive. beginPageMode sets it,
 * and beginDocument, appendInitialization and endPageMode clear it. appendBitmap reads the flag to
 * choose between the normal raster encoding and the page-mode band encoding. The
 * WithAbsolutePosition methods each combine two public calls, a position command followed by the
 * symbol.
 */
package com.starmicronics.starioextension;

import android.graphics.Rect;

class NativeCommandBuilder extends CommandBuilderBase {

  /**
   * Chooses how appendBitmap encodes bitmaps. Only beginPageMode sets it, and beginDocument,
   * appendInitialization and endPageMode clear it.
   */
  private boolean pageModeActive = false;

  @Override
  public void beginDocument() {
    // Initialization bytes are appended first, and then the flag is reset. A bitmap after
    // beginDocument therefore uses the normal raster encoding even if an earlier document left
    // page mode open in this builder.
    SetupCommands.addInitialize(commands);
    pageModeActive = false;
  }

  @Override
  public void endDocument() {
    // Only appends bytes; pageModeActive keeps whatever value it had.
    ControlCommands.addSetup(commands);
  }

  @Override
  public void appendInitialization(InitializationType initializationType) {
    InitializationCommand.appendInitialization(commands, initializationType);
    // Clearing the flag after initialization makes later bitmaps take the normal raster path until
    // beginPageMode is called again.
    pageModeActive = false;
  }

  @Override
  public void append(byte value) {
    RawByteCommands.appendByte(commands, value);
  }

  @Override
  public void append(byte[] value) {
    RawByteCommands.appendBytes(commands, value);
  }

  @Override
  public void appendFontStyle(FontStyleType fontStyleType) {
    FontStyleCommand.appendFontStyle(commands, fontStyleType);
  }

  @Override
  public void appendCodePage(CodePageType codePageType) {
      // Uses the four-byte table variant, so Blank is sent as 0xff. A type missing from that table
      // throws NullPointerException inside the helper.
      CodePageCommands.appendFsCodePage(commands, codePageType);
  }

  @Override
  public void appendInternational(InternationalType internationalType) {
    InternationalCharsetWriter.writeInternationalCharset(commands, internationalType);
  }

  @Override
  public void appendLineFeed() {
    // Appends the single byte 0x0A. The int overload instead clamps its argument to 0..127 and
    // appends nothing when the clamped value is 0.
    BasicCommands.appendLineFeedCommand(commands);
  }

  @Override
  public void appendLineFeed(int value) {
    BasicCommands.appendLineFeed(commands, value);
  }

  @Override
  public void appendUnitFeed(int value) {
    PrintParamCommands.addPrintDensity(commands, value);
  }

  @Override
  public void appendCharacterSpace(int value) {
    CharacterSpacingWriter.writeCharacterSpacingStyled(commands, value);
  }

  @Override
  public void appendLineSpace(int value) {
    LineSpaceCommand.appendLineSpace(commands, value);
  }

  @Override
  public void appendEmphasis(boolean on) {
    EmphasisCommand.appendEmphasis(commands, on);
  }

  @Override
  public void appendInvert(boolean on) {
    InvertWriter.writeInvertMode(commands, on);
  }

  @Override
  public void appendMultiple(int width, int height) {
    MultipleSizeCommand.appendMultiple(commands, width, height);
  }

  @Override
  public void appendUnderLine(boolean on) {
    UnderLineCommand.appendUnderLine(commands, on);
  }

  @Override
  public void appendLogo(LogoSize size, int number) {
    LogoCommand.appendLogo(commands, size, number);
  }

  @Override
  public void appendAbsolutePosition(int value) {
    AbsolutePositionCommand.appendAbsolutePosition(commands, value);
  }

  @Override
  public void appendAlignment(AlignmentPosition value) {
    AlignmentCommand.appendAlignment(commands, value);
  }

  @Override
  public void appendHorizontalTabPosition(int[] value) {
    HorizontalTabCommand.appendHorizontalTabPosition(commands, value);
  }

  @Override
  public void appendCutPaper(CutPaperAction cutPaperAction) {
    CutPaperCommand.appendCutPaper(commands, cutPaperAction);
  }

  @Override
  public void appendPeripheral(PeripheralChannel value, int number) {
    PeripheralCommands.addPeripheralTimed(commands, value, number);
  }

  @Override
  public void appendSound(SoundChannel value, int times, int interval, int frequency) {
    SoundWriter.writeSound(commands, value, times, interval, frequency);
  }

  @Override
  public void appendBarcode(byte[] value, BarcodeSymbology barcodeSymbology, BarcodeWidth barcodeWidth, int height, boolean hri) {
    BarcodeCommandWriter.appendEscBarcode(commands, value, barcodeSymbology, barcodeWidth, height, hri);
  }

  @Override
  public void appendBarcodeWithAbsolutePosition(byte[] value, BarcodeSymbology barcodeSymbology, BarcodeWidth barcodeWidth, int height, boolean hri, int position) {
    // The position command is appended before the barcode bytes. Both go through overridable
    // public methods, so a subclass overriding either one also changes this output.
    appendAbsolutePosition(position);
    appendBarcode(value, barcodeSymbology, barcodeWidth, height, hri);
  }

  @Override
  public void appendPdf417(byte[] value, int column, int line, Pdf417Level pdf417Level, int width, int height) {
    Pdf417Commands.buildPdf417Star(commands, value, column, line, pdf417Level, width, height);
  }

  @Override
  public void appendPdf417WithAbsolutePosition(byte[] value, int column, int line, Pdf417Level pdf417Level, int width, int height, int position) {
    // Same order as the barcode case: the position entry comes first, then the PDF417 bytes.
    appendAbsolutePosition(position);
    appendPdf417(value, column, line, pdf417Level, width, height);
  }

  @Override
  public void appendQrCode(byte[] value, QrCodeModel qrCodeModel, QrCodeLevel qrCodeLevel, int cell) {
    QrCodeCommand.appendQrCode(commands, value, qrCodeModel, qrCodeLevel, cell);
  }

  @Override
  public void appendQrCodeWithAbsolutePosition(byte[] value, QrCodeModel qrCodeModel, QrCodeLevel qrCodeLevel, int cell, int position) {
    // Same order again: the position entry comes first, then the QR code bytes.
    appendAbsolutePosition(position);
    appendQrCode(value, qrCodeModel, qrCodeLevel, cell);
  }

  @Override
  protected void appendBitmap(BitmapData bitmapData, int threshold, boolean compress, boolean absoluteWidth) {
    // Example: between beginPageMode and endPageMode, bitmaps go through buildBandRaster. Anywhere
    // else, including right after beginDocument or appendInitialization, they go through
    // buildRasterData. threshold, compress and absoluteWidth pass through unchanged on either
    // path.
    if (!pageModeActive)
      RasterImageEncoder.buildRasterData(commands, bitmapData, threshold, compress, absoluteWidth);
    else
      RasterImageEncoder.buildBandRaster(commands, bitmapData, threshold, compress, absoluteWidth);
  }

  @Override
  public void appendBlackMark(BlackMarkType blackMarkType) {
    BlackMarkCommand.appendBlackMark(commands, blackMarkType);
  }

  @Override
  public void beginPageMode(Rect printArea, ICommandBuilder.BitmapConverterRotation direction) {
    // The area command is appended before the flag is set. A second beginPageMode without
    // endPageMode appends another area command and leaves the flag true.
    BitmapRectCommands.addRectPrint(commands, printArea, direction);
    pageModeActive = true;
  }

  @Override
  public void endPageMode() {
    // Clearing the flag sends later bitmaps back to buildRasterData.
    EndPageModeCommand.appendEndPageMode(commands);
    pageModeActive = false;
  }

  @Override
  public void appendPageModeVerticalAbsolutePosition(int verticalAbsolutePrintPosition) {
    PageModeVerticalCommands.appendVerticalAbsolutePosition(commands, verticalAbsolutePrintPosition);
  }

  @Override
  public void appendPageModeRotation(BitmapConverterRotation rotation) {
    PageModeRotationCommands.appendPageModeRotation(commands, rotation);
  }

  @Override
  public void appendTopMargin(int value) {
    TopMarginCommand.appendTopMargin(commands, value);
  }

  @Override
  public void appendPrintableArea(PrintableAreaType value) {
    PrintableAreaCommand.appendPrintableArea(commands, value);
  }

  @Override
  public void appendCjkUnifiedIdeographFont(CjkUnifiedIdeographFont... cjkUnifiedIdeographFonts) {
    // A call with no arguments passes an empty array to the helper rather than null.
    CjkFontWriter.writeCjkFontSelection(commands, cjkUnifiedIdeographFonts);
  }

  @Override
  public void appendHoldPrint(HoldPrintType value) {
    HoldPrintCommands.addHoldPrintSetting(commands, value);
  }

  @Override
  public void appendPaperPresentStatus(PaperPresentStatusType value) {
    PaperPresentStatusCommand.appendPaperPresentStatus(commands, value);
  }

  @Override
  public void appendLabel(LabelType value) {
    LabelCommands.appendLabelValidity(commands, value);
  }
}
