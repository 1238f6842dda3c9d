// Stand-in for Minecraft's KeyEvent: a key going down, by key code: a letter or digit key is its upper-case
// character, the others are the constants below.
package net.minecraft.client.input;

public record KeyEvent(int key) {
    public static final int ESCAPE = 256;
    public static final int BACKSPACE = 259;

    public boolean isEscape() {
        return key == ESCAPE;
    }
}
