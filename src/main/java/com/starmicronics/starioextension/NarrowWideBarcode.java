/*
 * Renders a narrow/wide barcode. encodeNarrowWide maps each input byte to a ten-letter pattern and
 * wraps the result in the same framing pattern at both ends. render passes that string to
 * appendBars with wide and narrow sizes picked by the width mode, then calls renderRaster with the
 * input bytes. Null input, or any byte without a pattern, ends render without drawing anything.
 */
package com.starmicronics.starioextension;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;

import java.util.HashMap;
import java.util.Map;

class NarrowWideBarcode extends BarcodeEncoder {

	NarrowWideBarcode(int lineFeed) {
		super(lineFeed);
	}

	/**
	 * For n bytes the result has 10 × (n + 2) letters, so three bytes give 50. An empty array
	 * still yields the two framing patterns (20 letters), and render goes on to draw them.
	 */
	private static String encodeNarrowWide(byte[] bytes) {

		SparseArray<String> encodePattern = new SparseArray<String>() {
			{
				put(32, "NwWnNnWnNn");
				put(36, "NwNwNwNnNn");
				put(37, "NnNwNwNwNn");
				put(43, "NwNnNwNwNn");
				put(45, "NwNnNnWnWn");
				put(46, "WwNnNnWnNn");
				put(47, "NwNwNnNwNn");
				put(48, "NnNwWnWnNn");
				put(49, "WnNwNnNnWn");
				put(50, "NnWwNnNnWn");
				put(51, "WnWwNnNnNn");
				put(52, "NnNwWnNnWn");
				put(53, "WnNwWnNnNn");
				put(54, "NnWwWnNnNn");
				put(55, "NnNwNnWnWn");
				put(56, "WnNwNnWnNn");
				put(57, "NnWwNnWnNn");
				put(65, "WnNnNwNnWn");
				put(66, "NnWnNwNnWn");
				put(67, "WnWnNwNnNn");
				put(68, "NnNnWwNnWn");
				put(69, "WnNnWwNnNn");
				put(70, "NnWnWwNnNn");
				put(71, "NnNnNwWnWn");
				put(72, "WnNnNwWnNn");
				put(73, "NnWnNwWnNn");
				put(74, "NnNnWwWnNn");
				put(75, "WnNnNnNwWn");
				put(76, "NnWnNnNwWn");
				put(77, "WnWnNnNwNn");
				put(78, "NnNnWnNwWn");
				put(79, "WnNnWnNwNn");
				put(80, "NnWnWnNwNn");
				put(81, "NnNnNnWwWn");
				put(82, "WnNnNnWwNn");
				put(83, "NnWnNnWwNn");
				put(84, "NnNnWnWwNn");
				put(85, "WwNnNnNnWn");
				put(86, "NwWnNnNnWn");
				put(87, "WwWnNnNnNn");
				put(88, "NwNnWnNnWn");
				put(89, "WwNnWnNnNn");
				put(90, "NwWnWnNnNn");
			}
		};

		StringBuilder sb = new StringBuilder();

		sb.append("NwNnWnWnNn");

		// Lookups use the signed byte value. Bytes above 127, and any value not in the table (such
		// as the code of a lowercase letter), make the whole encode return null.
		for (byte b : bytes) {
			String str = encodePattern.get(b);
			if (str == null) {
				return null;
			}
			sb.append(str);
		}

		sb.append("NwNnWnWnNn");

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

		String binary = encodeNarrowWide(data);
		if (null == binary) {
			return;
		}

		// Gives the wide size per mode. Against narrowList, the wide-to-narrow ratio is 3 for
		// Mode1 to Mode3 (6/2, 9/3, 12/4), 5/2, 8/3 and 10/4 for Mode4 to Mode6, and 2 for Mode7
		// to Mode9. Each ExtMode uses the same pair as the Mode with its number.
		Map<BarcodeWidth, Integer> wideList = new HashMap<BarcodeWidth, Integer>() {
			{
				put(BarcodeWidth.Mode1, 6);
				put(BarcodeWidth.Mode2, 9);
				put(BarcodeWidth.Mode3, 12);
				put(BarcodeWidth.Mode4, 5);
				put(BarcodeWidth.Mode5, 8);
				put(BarcodeWidth.Mode6, 10);
				put(BarcodeWidth.Mode7, 4);
				put(BarcodeWidth.Mode8, 6);
				put(BarcodeWidth.Mode9, 8);
				put(BarcodeWidth.ExtMode1, 6);
				put(BarcodeWidth.ExtMode2, 9);
				put(BarcodeWidth.ExtMode3, 12);
				put(BarcodeWidth.ExtMode4, 5);
				put(BarcodeWidth.ExtMode5, 8);
				put(BarcodeWidth.ExtMode6, 10);
				put(BarcodeWidth.ExtMode7, 4);
				put(BarcodeWidth.ExtMode8, 6);
				put(BarcodeWidth.ExtMode9, 8);
			}
		};

		Map<BarcodeWidth, Integer> narrowList = new HashMap<BarcodeWidth, Integer>() {
			{
				put(BarcodeWidth.Mode1, 2);
				put(BarcodeWidth.Mode2, 3);
				put(BarcodeWidth.Mode3, 4);
				put(BarcodeWidth.Mode4, 2);
				put(BarcodeWidth.Mode5, 3);
				put(BarcodeWidth.Mode6, 4);
				put(BarcodeWidth.Mode7, 2);
				put(BarcodeWidth.Mode8, 3);
				put(BarcodeWidth.Mode9, 4);
				put(BarcodeWidth.ExtMode1, 2);
				put(BarcodeWidth.ExtMode2, 3);
				put(BarcodeWidth.ExtMode3, 4);
				put(BarcodeWidth.ExtMode4, 2);
				put(BarcodeWidth.ExtMode5, 3);
				put(BarcodeWidth.ExtMode6, 4);
				put(BarcodeWidth.ExtMode7, 2);
				put(BarcodeWidth.ExtMode8, 3);
				put(BarcodeWidth.ExtMode9, 4);
			}
		};

		appendBars(binary,
				wideList.get(width),
				narrowList.get(width));

		// No check character is added here, so renderRaster receives exactly the input bytes
		// widened to int.
		int[] intData = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			intData[i] = data[i];
		}

		renderRaster(intData);
	}
}
