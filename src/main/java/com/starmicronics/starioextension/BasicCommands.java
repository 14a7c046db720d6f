package com.starmicronics.starioextension;

import java.util.List;

class BasicCommands {
  static void appendLineFeedCommand(List<byte[]> commands) {
    commands.add(new byte[] {0x0A});
  }

  static void appendEmpty(List<byte[]> commands) {
    // no-op
  }

  static void appendLineFeed(List<byte[]> commands) {
    byte[] command = new byte[] {
            0x0a,
    };
    commands.add(command);
  }

  /**
   * Feeds lineCount lines with ESC a n. Clamps to 0..127 before the byte cast. A result of 0,
   * which includes any negative input, appends nothing, and 300 is sent as 127.
   */
  static void appendLineFeed(List<byte[]> commands, int lineCount) {
    lineCount = (lineCount < 0) ? 0 : lineCount;
    lineCount = (lineCount > 127) ? 127 : lineCount;

    if (lineCount != 0) {
      byte[] command = new byte[] {
              0x1b,
              0x61,
              (byte) lineCount
      };
      commands.add(command);
    }

  }

  static void appendEmptyLines(List<byte[]> commands, int lineCount) {
    // no-op
  }

  /**
   * Clamps to 0..255 so the count fits one unsigned byte, for example 255 goes out as (byte) 0xFF.
   * Zero still appends a command.
   */
  static void appendFeedLines(List<byte[]> commands, int lineCount) {
    if (lineCount < 0) {
      lineCount = 0;
    }

    if (lineCount > 255) {
      lineCount = 255;
    }

    byte[] command = new byte[] {
            0x1b, 0x64, (byte) lineCount
    };

    commands.add(command);
  }
}
