package com.starmicronics.starioextension;

import java.util.List;

/**
 * No command for the black mark setting is known for any of the three command sets, so every form
 * leaves the list as it is.
 */
class BlackMarkCommand {
    static void appendBlackMark(List<byte[]> commands, ICommandBuilder.BlackMarkType blackMarkType) {
    }

    static void addBlackMark(List<byte[]> commands, ICommandBuilder.BlackMarkType blackMarkType) {
    }

    static void writeBlackMark(List<byte[]> commands, ICommandBuilder.BlackMarkType blackMarkType) {
    }
}
