/*
 * Defines a modifier key such as Shift or Ctrl, shown as a toggle button. Pressing it sets or
 * clears its mask bits in the keyboard's shared modifiers, and then has every key relabel itself.
 * It never produces an event of its own.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

public class ToggleKey extends VirtualKey {
    private int mask;
    
    public ToggleKey(String label, int keyCode, int mask) {
        super(label, keyCode);
        // Toggle labels are words, so they use a smaller font than character keys.
        this.setFontSize(0.8f);
        this.mask = mask;
    }

    public ToggleKey(String label, int keyCode, int mask, int cols) {
        this(label, keyCode, mask);
        setCols(cols);
    }

    public ToggleKey(String label, int keyCode, int mask, int cols, float fontSize) {
        this(label, keyCode, mask);
        setCols(cols);
        setFontSize(fontSize);
    }

    protected AbstractButton createButtonInt() {
        button = new JToggleButton(label);
        return button;
    }

    public AWTEvent createEvent(VirtualKeyboard vk) {
            // The button has already changed its selected state when the action fires, so the new
            // state decides whether the bits go on or off.
            if (button.isSelected()) {
                vk.modifiers |= mask;
            } else {
                vk.modifiers &= ~mask;
            }
            vk.recompute();
        // A null result tells the action listener to post nothing.
        return null;
    }

    public void recompute(int modifiers) {
    }

    public Character getChar(int modifiers) {
        return null;
    }

    public int getMask() {
        return mask;
    }
}
