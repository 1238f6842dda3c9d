// Stand-in for Brigadier's StringReader: a cursor over the input of a command.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads a command's input from a cursor on; words are separated by spaces. */
public class StringReader {
    /** The input, and the index of the next char to read; the dispatcher moves it back to retry another node. */
    final String string;
    int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    /** The input from the cursor on. */
    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(string.charAt(cursor))) cursor++;
    }

    /** The chars up to the next whitespace or the end; empty if the cursor is at whitespace. */
    public String readWord() {
        int start = cursor;
        while (canRead() && !Character.isWhitespace(string.charAt(cursor))) cursor++;
        return string.substring(start, cursor);
    }

    /** The next word as an int; throws if it is not one. */
    public int readInt() throws CommandSyntaxException {
        String word = readWord();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(word.isEmpty() ? "expected an integer" : "invalid integer '" + word + "'");
        }
    }
}
