/*
 * Turns command-builder calls into printer bytes by handing each call to a static helper that
 * appends to the inherited commands list, which keeps commands in call order. The positioned
 * variants append an absolute-position command first and then call the plain symbol method. The
 * pageModeActive flag is set by beginPageMode and cleared by beginDocument, appendInitialization
 * and endPageMode.
 */
package com.starmicronics.starioextension;

import android.graphics.Rect;

/**
 * Builds the byte commands of a printer into the command list.
 */
class PrinterCommandBuilder extends CommandBuilderBase {
	/** Tracks whether page mode is active. */
	private boolean pageModeActive = false;

	/** {@inheritDoc} */
	@Override
	public void beginDocument() {
		// The document starts with the initialize command, and page-mode tracking is reset to
		// match, since initialization is treated as leaving page mode.
		SetupCommands.addInitialize(this.commands);
		this.pageModeActive = false;
	}

	/** {@inheritDoc} */
	@Override
	public void endDocument() {
		// Only appends the closing commands. The list is not cleared, so calls made after this
		// keep adding to the same list.
		ControlCommands.addSetup(this.commands);
	}

	/** {@inheritDoc} */
	@Override
	public void appendInitialization(InitializationType type) {
		InitializationCommand.appendInitialization(this.commands, type);
		// Any initialization type clears the flag, the same as beginDocument.
		this.pageModeActive = false;
	}

	/** {@inheritDoc} */
	@Override
	public void append(byte item) {
		// The single byte goes to RawByteCommands unchanged; the array overload below does the
		// same for a whole array.
		RawByteCommands.appendByte(this.commands, item);
	}

	/** {@inheritDoc} */
	@Override
	public void append(byte[] item) {
		RawByteCommands.appendBytes(this.commands, item);
	}

	/** {@inheritDoc} */
	@Override
	public void appendFontStyle(FontStyleType type) {
		FontStyleCommand.appendFontStyle(this.commands, type);
	}

	/** {@inheritDoc} */
	@Override
	public void appendCodePage(CodePageType type) {
		CodePageCommands.appendFsCodePage(this.commands, type);
	}

	/** {@inheritDoc} */
	@Override
	public void appendInternational(InternationalType type) {
		InternationalCharsetWriter.writeInternationalCharset(this.commands, type);
	}

	/** {@inheritDoc} */
	@Override
	public void appendLineFeed() {
		BasicCommands.appendLineFeedCommand(this.commands);
	}

	/** {@inheritDoc} */
	@Override
	public void appendLineFeed(int n) {
		// The no-argument overload uses appendLineFeedCommand, while this one passes the count n
		// to appendLineFeed.
		BasicCommands.appendLineFeed(this.commands, n);
	}

	/** {@inheritDoc} */
	@Override
	public void appendUnitFeed(int n) {
		// The unit feed amount n is handed to PrintParamCommands.addPrintDensity.
		PrintParamCommands.addPrintDensity(this.commands, n);
	}

	/** {@inheritDoc} */
	@Override
	public void appendCharacterSpace(int n) {
		CharacterSpacingWriter.writeCharacterSpacingStyled(this.commands, n);
	}

	/** {@inheritDoc} */
	@Override
	public void appendLineSpace(int n) {
		LineSpaceCommand.appendLineSpace(this.commands, n);
	}

	/** {@inheritDoc} */
	@Override
	public void appendEmphasis(boolean isSet) {
		EmphasisCommand.appendEmphasis(this.commands, isSet);
	}

	/** {@inheritDoc} */
	@Override
	public void appendInvert(boolean isSet) {
		InvertWriter.writeInvertMode(this.commands, isSet);
	}

	/** {@inheritDoc} */
	@Override
	public void appendMultiple(int width, int height) {
		MultipleSizeCommand.appendMultiple(this.commands, width, height);
	}

	/** {@inheritDoc} */
	@Override
	public void appendUnderLine(boolean isSet) {
		UnderLineCommand.appendUnderLine(this.commands, isSet);
	}

	/** {@inheritDoc} */
	@Override
	public void appendLogo(LogoSize type, int n) {
		LogoCommand.appendLogo(this.commands, type, n);
	}

	/** {@inheritDoc} */
	@Override
	public void appendAbsolutePosition(int position) {
		AbsolutePositionCommand.appendAbsolutePosition(this.commands, position);
	}

	/** {@inheritDoc} */
	@Override
	public void appendAlignment(AlignmentPosition position) {
		AlignmentCommand.appendAlignment(this.commands, position);
	}

	/** {@inheritDoc} */
	@Override
	public void appendHorizontalTabPosition(int[] positions) {
		HorizontalTabCommand.appendHorizontalTabPosition(this.commands, positions);
	}

	/** {@inheritDoc} */
	@Override
	public void appendCutPaper(CutPaperAction action) {
		CutPaperCommand.appendCutPaper(this.commands, action);
	}

	/** {@inheritDoc} */
	@Override
	public void appendPeripheral(PeripheralChannel channel, int onTime) {
		// Only the channel and a single on-time go to addPeripheralTimed. The sound method below
		// passes three timing values.
		PeripheralCommands.addPeripheralTimed(commands, channel, onTime);
	}

	/** {@inheritDoc} */
	@Override
	public void appendSound(SoundChannel channel, int buzzerTime, int buzzerOnTime, int buzzerOffTime) {
		SoundWriter.writeSound(this.commands, channel, buzzerTime, buzzerOnTime, buzzerOffTime);
	}

	/** {@inheritDoc} */
	@Override
	public void appendBarcode(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean hri) {
		BarcodeCommandWriter.appendEscBarcode(this.commands, data, symbology, width, height, hri);
	}

	/** {@inheritDoc} */
	@Override
	public void appendBarcodeWithAbsolutePosition(byte[] data, BarcodeSymbology symbology, BarcodeWidth width,
			int height, boolean hri, int position) {
		// The position command is appended before the barcode bytes. The barcode itself goes
		// through this.appendBarcode, so a subclass override of appendBarcode also applies here.
		this.appendAbsolutePosition(position);
		this.appendBarcode(data, symbology, width, height, hri);
	}

	/** {@inheritDoc} */
	@Override
	public void appendPdf417(byte[] data, int column, int line, Pdf417Level level, int ww, int wh) {
		Pdf417Commands.buildPdf417Star(this.commands, data, column, line, level, ww, wh);
	}

	/** {@inheritDoc} */
	@Override
	public void appendPdf417WithAbsolutePosition(byte[] data, int column, int line, Pdf417Level level, int ww, int wh,
			int position) {
		// Same order as the barcode variant: position first, then the PDF417 symbol through
		// appendPdf417.
		this.appendAbsolutePosition(position);
		this.appendPdf417(data, column, line, level, ww, wh);
	}

	/** {@inheritDoc} */
	@Override
	public void appendQrCode(byte[] data, QrCodeModel model, QrCodeLevel level, int cell) {
		QrCodeCommand.appendQrCode(this.commands, data, model, level, cell);
	}

	/** {@inheritDoc} */
	@Override
	public void appendQrCodeWithAbsolutePosition(byte[] data, QrCodeModel model, QrCodeLevel level, int cell,
			int position) {
		// Same order again: position first, then the QR code through appendQrCode.
		this.appendAbsolutePosition(position);
		this.appendQrCode(data, model, level, cell);
	}

	/** {@inheritDoc} */
	@Override
	protected void appendBitmap(BitmapData data, int width, boolean compression, boolean pageMode) {
		// The pageMode here is the caller's argument passed on to buildColumnRaster; it is not
		// read from pageModeActive.
		RasterImageEncoder.buildColumnRaster(this.commands, data, width, compression, pageMode);
	}

	/** {@inheritDoc} */
	@Override
	public void appendBlackMark(BlackMarkType blackMarkType) {
		BlackMarkCommand.appendBlackMark(this.commands, blackMarkType);
	}

	/** {@inheritDoc} */
	@Override
	public void beginPageMode(android.graphics.Rect area, BitmapConverterRotation rotation) {
		BitmapRectCommands.addRectPrint(this.commands, area, rotation);
		// The flag is set only after the page area and rotation commands are in the list.
		this.pageModeActive = true;
	}

	/** {@inheritDoc} */
	@Override
	public void endPageMode() {
		EndPageModeCommand.appendEndPageMode(this.commands);
		this.pageModeActive = false;
	}

	/** {@inheritDoc} */
	@Override
	public void appendPageModeVerticalAbsolutePosition(int position) {
		// Vertical position and rotation commands are appended whether or not pageModeActive is
		// set.
		PageModeVerticalCommands.appendVerticalAbsolutePosition(this.commands, position);
	}

	/** {@inheritDoc} */
	@Override
	public void appendPageModeRotation(BitmapConverterRotation rotation) {
		PageModeRotationCommands.appendPageModeRotation(this.commands, rotation);
	}

	/** {@inheritDoc} */
	@Override
	public void appendTopMargin(int pos) {
		TopMarginCommand.appendTopMargin(commands, pos);
	}

	/** {@inheritDoc} */
	@Override
	public void appendPrintableArea(PrintableAreaType type) {
		PrintableAreaCommand.appendPrintableArea(commands, type);
	}

	/** {@inheritDoc} */
	@Override
	public void appendCjkUnifiedIdeographFont(CjkUnifiedIdeographFont ... font) {
		// All selected CJK fonts reach writeCjkFontSelection as one varargs array in a single
		// call.
		CjkFontWriter.writeCjkFontSelection(commands, font);
	}

	/** {@inheritDoc} */
	@Override
	public void appendHoldPrint(HoldPrintType printHoldType) {
		HoldPrintCommands.addHoldPrintOption(commands, printHoldType);
	}

	/** {@inheritDoc} */
	@Override
	public void appendPaperPresentStatus(PaperPresentStatusType statusType) {
		PaperPresentStatusCommand.appendPaperPresentStatus(commands, statusType);
	}

	/** {@inheritDoc} */
	@Override
	public void appendLabel(LabelType type) {
		// The label type is passed to appendEmptyLabelD.
		LabelCommands.appendEmptyLabelD(commands, type);
	}
}
