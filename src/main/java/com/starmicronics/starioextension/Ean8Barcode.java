/*
 * Builds an EAN-8 barcode. render accepts seven or eight bytes and replaces the eighth with a
 * check digit computed from the first seven. encodeEan8Bars turns the eight digits into a string
 * of '0'/'1' modules, and appendBinary receives that string with a multiplier chosen by width.
 * renderRaster then receives the digits. Any rejected input makes render return without drawing.
 */
package com.starmicronics.starioextension;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;

import java.util.HashMap;
import java.util.Map;

class Ean8Barcode extends BarcodeEncoder {

	Ean8Barcode(int lineFeed) {
		super(lineFeed);
	}

	/**
	 * The result always has 3 + 4×7 + 5 + 4×7 + 3 = 67 characters. Keys are the characters '0' to
	 * '9', so only ASCII digit bytes match. Any other byte, including in the check digit slot,
	 * makes this return null.
	 */
	private static String encodeEan8Bars(byte[] bytes) {

		SparseArray<String> leftPattern = new SparseArray<String>() {
			{
				append('0', "0001101");
				append('1', "0011001");
				append('2', "0010011");
				append('3', "0111101");
				append('4', "0100011");
				append('5', "0110001");
				append('6', "0101111");
				append('7', "0111011");
				append('8', "0110111");
				append('9', "0001011");
			}
		};

		SparseArray<String> rightPattern = new SparseArray<String>() {
			{
				append('0', "1110010");
				append('1', "1100110");
				append('2', "1101100");
				append('3', "1000010");
				append('4', "1011100");
				append('5', "1001110");
				append('6', "1010000");
				append('7', "1000100");
				append('8', "1001000");
				append('9', "1110100");
			}
		};

		StringBuilder sb = new StringBuilder();

		sb.append("101");

		for (int index = 0; index < 4; index++) {
			String str = leftPattern.get(bytes[index]);
			if (str == null) {
				return null;
			}
			sb.append(str);
		}

		sb.append("01010");

		for (int index = 4; index < 8; index++) {
			String str = rightPattern.get(bytes[index]);
			if (str == null) {
				return null;
			}
			sb.append(str);
		}

		sb.append("101");

		return sb.toString();
	}

	@Override
	public void render(
			@NonNull
			byte[] data,
			BarcodeWidth width) {
		// 	byte[] -> String to barcode image
		if (null == data) {
			return;
		}

		if (data.length != 7 &&
				data.length != 8) {
			return;
		}

		// An eighth input byte is never used: only seven bytes are copied, and slot 7 always
		// receives the computed check digit.
		byte[] targetData = new byte[8];
		System.arraycopy(data, 0, targetData, 0, 7);
		targetData[7] = CheckDigitCalculator
				.calculateCheckDigit(
						data,
						7);

		String binary = encodeEan8Bars(targetData);
		if (null == binary) {
			return;
		}

		// Maps each width mode to the multiplier given to appendBinary. For example, Mode1 and
		// ExtMode1 give 2, and modes 6 to 9 give 1.
		Map<BarcodeWidth, Integer> magnifyMap = new HashMap<BarcodeWidth, Integer>() {
			{
				put(BarcodeWidth.Mode1, 2);
				put(BarcodeWidth.Mode2, 3);
				put(BarcodeWidth.Mode3, 4);
				put(BarcodeWidth.Mode4, 5);
				put(BarcodeWidth.Mode5, 6);
				put(BarcodeWidth.Mode6, 1);
				put(BarcodeWidth.Mode7, 1);
				put(BarcodeWidth.Mode8, 1);
				put(BarcodeWidth.Mode9, 1);
				put(BarcodeWidth.ExtMode1, 2);
				put(BarcodeWidth.ExtMode2, 3);
				put(BarcodeWidth.ExtMode3, 4);
				put(BarcodeWidth.ExtMode4, 5);
				put(BarcodeWidth.ExtMode5, 6);
				put(BarcodeWidth.ExtMode6, 1);
				put(BarcodeWidth.ExtMode7, 1);
				put(BarcodeWidth.ExtMode8, 1);
				put(BarcodeWidth.ExtMode9, 1);
			}
		};

		appendBinary(binary,
				magnifyMap.get(
						width));

		// The raster step gets all eight digits, including the computed check digit, widened to
		// int.
		int[] intData = new int[targetData.length];
		for (int i = 0; i < targetData.length; i++) {
			intData[i] = targetData[i];
		}

		renderRaster(intData);
	}
}
