package com.starmicronics.starioextension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LedCommandBuilder2 implements ILedCommandBuilder {
	private List<byte[]> commands = new ArrayList<>();

	@Override
	public byte[] getCommands() {
		// Commands are joined in the order they were added.
		return CommandConcatenator.concatenate(this.commands);
	}

	/**
	 * Append a command that selects the LED(s) to blink automatically.
	 *
	 * @param led The LED(s) to represent the state of printer.
	 * @throws IllegalArgumentException Unavailable combination of LED(s).
	 */
	@Override
	public void appendAutomaticBlinkMode(Led... led) {
		// Idle anywhere in the list rejects the call, even alongside other LEDs. An empty list
		// gives mode 0.
		List<Led> ledList = Arrays.asList(led);

		if (ledList.contains(Led.Idle)) {
			throw new IllegalArgumentException(
					"Unavailable combination of LED(s).");
		}

		// Printing adds 1 and Error adds 2, so both give 3. Duplicates do not change the mode.
		int mode = 0x00;

		if (ledList.contains(Led.Printing) && ledList.contains(Led.Error)) {
			mode = 0x03;
		} else if (ledList.contains(Led.Printing)) {
			mode = 0x01;
		} else if (ledList.contains(Led.Error)) {
			mode = 0x02;
		}

		commands.add(
				new byte[]{
						27, 29, 26, 17, (byte) mode, 0, 0
				});
	}

	/**
	 * Append a command that will set automatic blink cycle for the LED.
	 *
	 * @param led     The LED to automatic blink configuration.
	 * @param onTime  Interval time for the LED to be turned on.
	 * @param offTime Interval time for the LED to be turned off.
	 * @throws IllegalArgumentException The LED is Idle.
	 * @throws IllegalArgumentException The onTime is out of range.(1-12750)
	 * @throws IllegalArgumentException The offTime is out of range.(1-12750)
	 */
	@Override
	public void appendAutomaticBlinkInterval(Led led, int onTime, int offTime) {

		// A null led is not Idle, so it passes this check and fails later when ledTag.get(null) is
		// unboxed.
		if (led == Led.Idle) {
			throw new IllegalArgumentException(
					String.format(
							"LED %s is unavailable.",
							led.toString()));
		}

		final Map<Led, Byte> ledTag = new HashMap<Led, Byte>() {
			{
				put(Led.Printing, (byte) 0x01);
				put(Led.Error, (byte) 0x02);
			}
		};

		// Validate the parameter range
		if (onTime < 1 || onTime > 255 * 50) {
			throw new IllegalArgumentException(
					String.format(
							"OnTime %d is out of range. (1-12750)",
							onTime));
		}

		// Rounds up to steps of 50: 1 and 50 become 1, 51 becomes 2, 12750 becomes 255. The range
		// check keeps the result between 1 and 255, which the byte cast stores as 0x01 to 0xFF.
		onTime = (onTime + 49) / 50;

		if (offTime < 1 || offTime > 255 * 50) {
			throw new IllegalArgumentException(
					String.format(
							"OffTime %d is out of range. (1-12750)",
							offTime));
		}

		offTime = (offTime + 49) / 50;

		// Validation comes before this single add, so a rejected call leaves the list unchanged.
		commands.add(
				new byte[]{
						27, 29, 26, 18, ledTag.get(led), (byte) onTime, (byte) offTime
				});
	}

	@Override
	public void appendBlink(Led led, int repeat, int onTime, int offTime) {

		if (led == Led.Idle) {
			throw new IllegalArgumentException(
					String.format(
							"LED %s is unavailable.",
							led.toString()));
		}

		final Map<Led, Byte> ledTag = new HashMap<Led, Byte>() {
			{
				put(Led.Printing, (byte) 0x01);
				put(Led.Error, (byte) 0x02);
			}
		};

		// Validate the parameter range
		if (repeat < 0) {
			// Every check runs before anything is added, so a rejected call leaves the list
			// unchanged.
			throw new IllegalArgumentException(
					String.format(
							"Repeat %d is out of range. (0 or more)",
							repeat));
		}

		if (onTime < 1 || onTime > 255 * 50) {
			throw new IllegalArgumentException(
					String.format(
							"OnTime %d is out of range. (1-12750)",
							onTime));
		}

		onTime = (onTime + 49) / 50;

		if (offTime < 1 || offTime > 255 * 50) {
			throw new IllegalArgumentException(
					String.format(
							"OffTime %d is out of range. (1-12750)",
							offTime));
		}

		offTime = (offTime + 49) / 50;

		// Adds one identical seven-byte command per repetition. A repeat of 0 adds nothing but
		// still validates the times.
		for (int index = 0; index < repeat; ++index) {
			commands.add(
					new byte[]{
							27, 29, 26, 19, ledTag.get(led), (byte) onTime, (byte) offTime
					});
		}
	}
}
