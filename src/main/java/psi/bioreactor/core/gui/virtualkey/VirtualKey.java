package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;

/**
 * One key of the on-screen keyboard: a character or a labelled key code, its width in grid
 * columns, and the button made for it.
 */
public abstract class VirtualKey {

    protected AbstractButton button;
    /** Fixed button text; null shows the key's character. */
    protected String label;
    protected char value;
    private int cols = 1;
    private float fontSize = 1f;

    public VirtualKey(char value) {
        this.value = value;
    }

    public VirtualKey(String label, int keyCode) {
        this.label = label;
        this.value = (char) keyCode;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public int getCols() {
        return cols;
    }

    /**
     * Size of the button font relative to the default button font.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * The key code: a letter's upper case is its VK_ code, digits are their own.
     */
    public char getValue() {
        return Character.toUpperCase(value);
    }

    /**
     * Makes the button, which never takes the focus and carries this key as client property "key".
     * It is wide enough for any one character, so relabelling does not cut the text.
     */
    public AbstractButton createButton() {
        AbstractButton b = createButtonInt();
        b.putClientProperty("key", this);
        b.setFocusable(false);
        b.setMargin(new Insets(2, 2, 2, 2));
        if (fontSize != 1f) {
            b.setFont(b.getFont().deriveFont(b.getFont().getSize2D() * fontSize));
        }
        Dimension size = b.getPreferredSize();
        size.width = Math.max(size.width, size.height * 3 / 2);
        b.setPreferredSize(size);
        return b;
    }

    protected abstract AbstractButton createButtonInt();

    /**
     * The event the key press posts, or null for none.
     */
    public abstract AWTEvent createEvent(VirtualKeyboard vk);

    /**
     * Updates the button for the pressed modifiers (KeyEvent *_DOWN_MASK bits).
     */
    public abstract void recompute(int modifiers);
}
