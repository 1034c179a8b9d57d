/*
 * Defines a character key on the virtual keyboard that can carry up to four characters, chosen by
 * the Shift and Alt bits in the keyboard's shared modifiers. A press builds a key event for the
 * keyboard to post, and then clears the one-shot toggles. recompute relabels the button to match
 * the current modifiers.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.KeyStroke;

public class OtherKey extends VirtualKey {
    
    char shiftValue;
    char altValue;
    char altShiftValue;

    public OtherKey(char val, char shiftValue, char altValue, char altShiftValue) {
        super(val);
        this.shiftValue = shiftValue;
        this.altValue = altValue;
        this.altShiftValue = altShiftValue;
    }

    public OtherKey(char val, char shiftValue) {
        super(val);
        this.shiftValue = shiftValue;
    }

    /**
     * Shift gives the same character, and the key spans cols grid columns.
     */
    public OtherKey(char val, int cols) {
        super(val);
        shiftValue = val;
        setCols(cols);
    }

    protected AbstractButton createButtonInt() {
        // Without a fixed label, the button shows the unmodified character.
        button = new JButton(label != null ? label : new String(new char[]{getChar(0)}));
        return button;
    }

    public AWTEvent createEvent(VirtualKeyboard vk) {
        AWTEvent event;
        int modifiers = vk.modifiers;
        // only shift/alt pressed - send the typed character; Alt is left off the event, as text
        // fields drop a typed character that comes with Alt alone
        if ((modifiers & ~(KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0) {
            event = new KeyEvent(vk, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
                    modifiers & ~KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_UNDEFINED, getChar(vk.modifiers));
        } else { // combinations needed for mask
            // Any other held modifier, such as Ctrl, sends a key press carrying a key code, so
            // shortcuts reach their handlers.
            KeyStroke ks = KeyStroke.getKeyStroke(getValue(), modifiers);
            event = new KeyEvent(vk, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    modifiers, ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED);
        }
        // Runs after every press, so Shift or Ctrl toggles act on the next key only.
        vk.resetToggles();
        return event;
    }

    /**
     * Shift+Alt picks altShiftValue, Shift alone shiftValue, Alt alone altValue, and neither picks
     * value.
     */
    public Character getChar(int modifiers) {
        boolean isShift = (modifiers & KeyEvent.SHIFT_DOWN_MASK) > 0;
        boolean isAlt = (modifiers & KeyEvent.ALT_DOWN_MASK) > 0;
        if (isShift) {
            if (isAlt) {
                return altShiftValue;
            } else {
                return shiftValue;
            }
        } else {
            if (isAlt) {
                return altValue;
            } else {
                return value;
            }
        }
    }

    public void recompute(int modifiers) {
        button.setText(label != null ? label : new String(new char[]{getChar(modifiers)}));
    }

}
