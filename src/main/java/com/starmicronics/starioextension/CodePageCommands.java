/*
 * Turns a CodePageType into one printer command and appends it to a command list the caller owns.
 * Each variant looks the type up in its own table. The three-byte variants send 0x1b 0x74 and the
 * looked-up code, and the four-byte variants send 0x1b 0x1d 0x74 and the code. The variants differ
 * only in their table values and in what Blank maps to. Every call builds its table afresh, so the
 * methods share no state and need no call order. NativeCommandBuilder sends appendCodePage through
 * appendFsCodePage.
 */
package com.starmicronics.starioextension;

import com.starmicronics.starioextension.ICommandBuilder.CodePageType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CodePageCommands {

  /**
   * Takes the same arguments as the other appenders but leaves the list unchanged for any type,
   * including null.
   */
  static void appendEmptyCodePage(List<byte[]> commands, CodePageType codePageType) {
    // no-op
  }

  /**
   * Appends one three-byte command whose last byte comes from this method's table. Many types
   * share 0x00 here, for example CP437, CP737 and UTF8, so their commands are byte-identical.
   * CP999 and CP1252 both give 0x10. Blank is the only entry that yields 0xff.
   */
  static void appendEscTCodePage(List<byte[]> commands, CodePageType codePageType) {
    // The table is an anonymous HashMap subclass filled in an instance initializer. Such a
    // subclass is Serializable without a serialVersionUID, and that is the warning this annotation
    // silences. A new map is built and discarded on every call.
    @SuppressWarnings("serial")
    Map<CodePageType, Byte> codePageMap = new HashMap<CodePageType, Byte>() {
      {
        put(CodePageType.CP437, (byte) 0x00);
        put(CodePageType.CP737, (byte) 0x00);
        put(CodePageType.CP772, (byte) 0x00);
        put(CodePageType.CP774, (byte) 0x00);
        put(CodePageType.CP851, (byte) 0x00);
        put(CodePageType.CP852, (byte) 0x12);
        put(CodePageType.CP855, (byte) 0x00);
        put(CodePageType.CP857, (byte) 0x00);
        put(CodePageType.CP858, (byte) 0x13);
        put(CodePageType.CP860, (byte) 0x03);
        put(CodePageType.CP861, (byte) 0x00);
        put(CodePageType.CP862, (byte) 0x00);
        put(CodePageType.CP863, (byte) 0x04);
        put(CodePageType.CP864, (byte) 0x00);
        put(CodePageType.CP865, (byte) 0x05);
        put(CodePageType.CP866, (byte) 0x11);
        put(CodePageType.CP869, (byte) 0x00);
        put(CodePageType.CP874, (byte) 0x00);
        put(CodePageType.CP928, (byte) 0x00);
        put(CodePageType.CP932, (byte) 0x01);
        put(CodePageType.CP998, (byte) 0x00);
        put(CodePageType.CP999, (byte) 0x10);
        put(CodePageType.CP1001, (byte) 0x00);
        put(CodePageType.CP1250, (byte) 0x00);
        put(CodePageType.CP1251, (byte) 0x00);
        put(CodePageType.CP1252, (byte) 0x10);
        put(CodePageType.CP2001, (byte) 0x00);
        put(CodePageType.CP3001, (byte) 0x00);
        put(CodePageType.CP3002, (byte) 0x00);
        put(CodePageType.CP3011, (byte) 0x00);
        put(CodePageType.CP3012, (byte) 0x00);
        put(CodePageType.CP3021, (byte) 0x00);
        put(CodePageType.CP3041, (byte) 0x00);
        put(CodePageType.CP3840, (byte) 0x00);
        put(CodePageType.CP3841, (byte) 0x00);
        put(CodePageType.CP3843, (byte) 0x00);
        put(CodePageType.CP3844, (byte) 0x00);
        put(CodePageType.CP3845, (byte) 0x00);
        put(CodePageType.CP3846, (byte) 0x00);
        put(CodePageType.CP3847, (byte) 0x00);
        put(CodePageType.CP3848, (byte) 0x00);
        put(CodePageType.UTF8, (byte) 0x00);
        put(CodePageType.Blank, (byte) 0xff);
      }
    };

    // get returns a Byte that is unboxed to byte here. A type with no entry, or null, makes get
    // return null, and the unboxing then throws NullPointerException before anything is appended,
    // so the list is left unchanged.
    byte code = codePageMap.get(codePageType);

    // Worked example: CP858 looks up 0x13 and produces {0x1b, 0x74, 0x13}.
    byte[] command = new byte[]{
      0x1b, 0x74, code
    };

    // The whole array is added as a single list element, so one successful call adds exactly one
    // entry.
    commands.add(command);
  }

  /**
   * Builds the same three-byte command as appendEscTCodePage but from a different table. CP858
   * gives 0x02 here instead of 0x13, and CP874 gets 0x10. Blank maps to 0x00 rather than 0xff, so
   * Blank produces the same bytes as CP437. CP999 and CP1252 share 0x11.
   */
  static void appendEscTCodePageAlt(List<byte[]> commands, CodePageType codePageType) {
    @SuppressWarnings("serial")
    Map<CodePageType, Byte> codePageMap = new HashMap<CodePageType, Byte>() {
      {
        put(CodePageType.CP437, (byte) 0x00);
        put(CodePageType.CP737, (byte) 0x0D);
        put(CodePageType.CP772, (byte) 0x0E);
        put(CodePageType.CP774, (byte) 0x0F);
        put(CodePageType.CP851, (byte) 0x00);
        put(CodePageType.CP852, (byte) 0x06);
        put(CodePageType.CP855, (byte) 0x09);
        put(CodePageType.CP857, (byte) 0x0A);
        put(CodePageType.CP858, (byte) 0x02);
        put(CodePageType.CP860, (byte) 0x03);
        put(CodePageType.CP861, (byte) 0x07);
        put(CodePageType.CP862, (byte) 0x0B);
        put(CodePageType.CP863, (byte) 0x04);
        put(CodePageType.CP864, (byte) 0x0C);
        put(CodePageType.CP865, (byte) 0x05);
        put(CodePageType.CP866, (byte) 0x08);
        put(CodePageType.CP869, (byte) 0x00);
        put(CodePageType.CP874, (byte) 0x10);
        put(CodePageType.CP928, (byte) 0x00);
        put(CodePageType.CP932, (byte) 0x01);
        put(CodePageType.CP998, (byte) 0x00);
        put(CodePageType.CP999, (byte) 0x11);
        put(CodePageType.CP1001, (byte) 0x00);
        put(CodePageType.CP1250, (byte) 0x00);
        put(CodePageType.CP1251, (byte) 0x00);
        put(CodePageType.CP1252, (byte) 0x11);
        put(CodePageType.CP2001, (byte) 0x00);
        put(CodePageType.CP3001, (byte) 0x00);
        put(CodePageType.CP3002, (byte) 0x00);
        put(CodePageType.CP3011, (byte) 0x00);
        put(CodePageType.CP3012, (byte) 0x00);
        put(CodePageType.CP3021, (byte) 0x00);
        put(CodePageType.CP3041, (byte) 0x00);
        put(CodePageType.CP3840, (byte) 0x00);
        put(CodePageType.CP3841, (byte) 0x00);
        put(CodePageType.CP3843, (byte) 0x00);
        put(CodePageType.CP3844, (byte) 0x00);
        put(CodePageType.CP3845, (byte) 0x00);
        put(CodePageType.CP3846, (byte) 0x00);
        put(CodePageType.CP3847, (byte) 0x00);
        put(CodePageType.CP3848, (byte) 0x00);
        put(CodePageType.UTF8, (byte) 0x00);
        put(CodePageType.Blank, (byte) 0x00);
      }
    };

    // Follows the same unboxing rule as appendEscTCodePage: an unmapped type or null throws
    // NullPointerException and nothing is appended.
    byte code = codePageMap.get(codePageType);

    byte[] command = new byte[]{
      0x1b, 0x74, code
    };

    commands.add(command);
  }

  /**
   * Appends a four-byte command. In this table every type has its own code except CP999 and
   * CP1252, which share 0x20. For example, CP1250 gives 0x21, CP3840 through CP3848 give 0x40
   * through 0x47, UTF8 gives 0x80 and Blank gives 0xff.
   */
  static void appendFsCodePage(List<byte[]> commands, CodePageType codePageType) {
    @SuppressWarnings("serial")
    Map<CodePageType, Byte> codePageMap = new HashMap<CodePageType, Byte>() {
      {
        put(CodePageType.CP437, (byte) 0x01);
        put(CodePageType.CP737, (byte) 0x0F);
        put(CodePageType.CP772, (byte) 0x13);
        put(CodePageType.CP774, (byte) 0x14);
        put(CodePageType.CP851, (byte) 0x10);
        put(CodePageType.CP852, (byte) 0x05);
        put(CodePageType.CP855, (byte) 0x0B);
        put(CodePageType.CP857, (byte) 0x0C);
        put(CodePageType.CP858, (byte) 0x04);
        put(CodePageType.CP860, (byte) 0x06);
        put(CodePageType.CP861, (byte) 0x07);
        put(CodePageType.CP862, (byte) 0x0D);
        put(CodePageType.CP863, (byte) 0x08);
        put(CodePageType.CP864, (byte) 0x0E);
        put(CodePageType.CP865, (byte) 0x09);
        put(CodePageType.CP866, (byte) 0x0A);
        put(CodePageType.CP869, (byte) 0x11);
        put(CodePageType.CP874, (byte) 0x15);
        put(CodePageType.CP928, (byte) 0x12);
        put(CodePageType.CP932, (byte) 0x02);
        put(CodePageType.CP998, (byte) 0x00);
        put(CodePageType.CP999, (byte) 0x20);
        put(CodePageType.CP1001, (byte) 0x48);
        put(CodePageType.CP1250, (byte) 0x21);
        put(CodePageType.CP1251, (byte) 0x22);
        put(CodePageType.CP1252, (byte) 0x20);
        put(CodePageType.CP2001, (byte) 0x49);
        put(CodePageType.CP3001, (byte) 0x4A);
        put(CodePageType.CP3002, (byte) 0x4B);
        put(CodePageType.CP3011, (byte) 0x4C);
        put(CodePageType.CP3012, (byte) 0x4D);
        put(CodePageType.CP3021, (byte) 0x4E);
        put(CodePageType.CP3041, (byte) 0x4F);
        put(CodePageType.CP3840, (byte) 0x40);
        put(CodePageType.CP3841, (byte) 0x41);
        put(CodePageType.CP3843, (byte) 0x42);
        put(CodePageType.CP3844, (byte) 0x43);
        put(CodePageType.CP3845, (byte) 0x44);
        put(CodePageType.CP3846, (byte) 0x45);
        put(CodePageType.CP3847, (byte) 0x46);
        put(CodePageType.CP3848, (byte) 0x47);
        put(CodePageType.UTF8, (byte) 0x80);
        put(CodePageType.Blank, (byte) 0xff);
      }
    };

    // An unmapped type or null fails here with NullPointerException, leaving the list untouched.
    byte code = codePageMap.get(codePageType);

    // Worked example: UTF8 produces {0x1b, 0x1d, 0x74, 0x80}, and Blank produces {0x1b, 0x1d,
    // 0x74, (byte) 0xff}.
    byte[] command = new byte[]{
      0x1b, 0x1d, 0x74, code
    };

    commands.add(command);
  }

  /**
   * Matches appendFsCodePage entry for entry except that Blank maps to 0x00. That is also CP998's
   * code, so in this variant Blank and CP998 produce the same four bytes.
   */
  static void appendFsCodePageBlank(List<byte[]> commands, CodePageType codePageType) {
    @SuppressWarnings("serial")
    Map<CodePageType, Byte> codePageMap = new HashMap<CodePageType, Byte>() {
      {
        put(CodePageType.CP437, (byte) 0x01);
        put(CodePageType.CP737, (byte) 0x0F);
        put(CodePageType.CP772, (byte) 0x13);
        put(CodePageType.CP774, (byte) 0x14);
        put(CodePageType.CP851, (byte) 0x10);
        put(CodePageType.CP852, (byte) 0x05);
        put(CodePageType.CP855, (byte) 0x0B);
        put(CodePageType.CP857, (byte) 0x0C);
        put(CodePageType.CP858, (byte) 0x04);
        put(CodePageType.CP860, (byte) 0x06);
        put(CodePageType.CP861, (byte) 0x07);
        put(CodePageType.CP862, (byte) 0x0D);
        put(CodePageType.CP863, (byte) 0x08);
        put(CodePageType.CP864, (byte) 0x0E);
        put(CodePageType.CP865, (byte) 0x09);
        put(CodePageType.CP866, (byte) 0x0A);
        put(CodePageType.CP869, (byte) 0x11);
        put(CodePageType.CP874, (byte) 0x15);
        put(CodePageType.CP928, (byte) 0x12);
        put(CodePageType.CP932, (byte) 0x02);
        put(CodePageType.CP998, (byte) 0x00);
        put(CodePageType.CP999, (byte) 0x20);
        put(CodePageType.CP1001, (byte) 0x48);
        put(CodePageType.CP1250, (byte) 0x21);
        put(CodePageType.CP1251, (byte) 0x22);
        put(CodePageType.CP1252, (byte) 0x20);
        put(CodePageType.CP2001, (byte) 0x49);
        put(CodePageType.CP3001, (byte) 0x4A);
        put(CodePageType.CP3002, (byte) 0x4B);
        put(CodePageType.CP3011, (byte) 0x4C);
        put(CodePageType.CP3012, (byte) 0x4D);
        put(CodePageType.CP3021, (byte) 0x4E);
        put(CodePageType.CP3041, (byte) 0x4F);
        put(CodePageType.CP3840, (byte) 0x40);
        put(CodePageType.CP3841, (byte) 0x41);
        put(CodePageType.CP3843, (byte) 0x42);
        put(CodePageType.CP3844, (byte) 0x43);
        put(CodePageType.CP3845, (byte) 0x44);
        put(CodePageType.CP3846, (byte) 0x45);
        put(CodePageType.CP3847, (byte) 0x46);
        put(CodePageType.CP3848, (byte) 0x47);
        put(CodePageType.UTF8, (byte) 0x80);
        put(CodePageType.Blank, (byte) 0x00);
      }
    };

    // Uses the same unboxing as the other variants, so an unmapped type throws here before the
    // list changes.
    byte code = codePageMap.get(codePageType);

    byte[] command = new byte[]{
      0x1b, 0x1d, 0x74, code
    };

    commands.add(command);
  }
}
