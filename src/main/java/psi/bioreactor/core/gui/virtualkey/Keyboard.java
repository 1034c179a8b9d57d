/*
 * Builds the static key grid of the on-screen keyboard once, at class load. Each character row
 * comes from row, which pairs plain and shifted strings and derives the Alt characters. The three
 * modifier toggles are shared between the toggles array and the grid.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.event.KeyEvent;
import java.util.Arrays;

/**
 * Layout of the on-screen keyboard: rows of keys (US-like; Alt gives accented letters) and the
 * modifier toggles among them.
 */
public class Keyboard {

    private static final String ALT_FROM = "acdeinorstuyz";
    /**
     * Same length as ALT_FROM: the char at index i is the Alt form of ALT_FROM's char at index i.
     */
    private static final String ALT_TO = "\u00e1\u010d\u010f\u00e9\u00ed\u0148\u00f3\u0159\u0161\u0165\u00fa\u00fd\u017e";
    private static final ToggleKey SHIFT = new ToggleKey("Shift", KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, 2);
    private static final ToggleKey ALT = new ToggleKey("Alt", KeyEvent.VK_ALT, KeyEvent.ALT_DOWN_MASK, 2);
    private static final ToggleKey CTRL = new ToggleKey("Ctrl", KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK, 2);

    public static final ToggleKey[] toggles = {SHIFT, ALT, CTRL};

    public static final VirtualKey[][] keys = {
        row("`1234567890-=", "~!@#$%^&*()_+"),
        row("qwertyuiop[]\\", "QWERTYUIOP{}|"),
        row("asdfghjkl;'", "ASDFGHJKL:\""),
        row("zxcvbnm,./", "ZXCVBNM<>?", SHIFT),
        {CTRL, ALT, new OtherKey(' ', 9)}
    };

    /**
     * The keys after the leading ones type plain.charAt(i), with Shift shifted.charAt(i).
     */
    private static VirtualKey[] row(String plain, String shifted, VirtualKey... leading) {
        VirtualKey[] row = Arrays.copyOf(leading, leading.length + plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            // shifted must be at least as long as plain, or charAt throws.
            char s = shifted.charAt(i);
            int a = ALT_FROM.indexOf(c);
            char alt = a < 0 ? c : ALT_TO.charAt(a);
            // Example: 'z' is at index 12 of ALT_FROM, so Alt gives ALT_TO.charAt(12) and
            // Shift+Alt gives its upper case. ',' is absent from ALT_FROM, so Alt gives ',' and
            // Shift+Alt gives '<'.
            row[leading.length + i] = new OtherKey(c, s, alt, a < 0 ? s : Character.toUpperCase(alt));
        }
        return row;
    }
}
