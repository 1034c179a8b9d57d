/*
 * Shows a focused text field in a real frame, then clicks VirtualKeyboard buttons through the
 * static Keyboard tables. It checks that shift changes the key label, that shift is released after
 * one key press, and that the typed characters reach the focused field. The test is skipped on a
 * headless display.
 */
package psi.bioreactor.core.gui.virtualkey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class VirtualKeyboardTest {

    @Test
    void shiftAndAltApplyToOneKeyPress() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        JTextField field = new JTextField(10);
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.add(field);
                frame.pack();
                frame.setVisible(true);
                field.requestFocus();
            });
            // Focus arrives asynchronously; this waits up to about five seconds so the key presses
            // land in the field.
            for (int i = 0; i < 100 && !field.isFocusOwner(); i++) {
                Thread.sleep(50);
            }
            VirtualKeyboard vk = new VirtualKeyboard(null);
            // As the asserted labels show, toggles[0] acts as shift and keys[0][1] types "1", or
            // "!" while shift is on.
            ToggleKey shift = Keyboard.toggles[0];
            VirtualKey one = Keyboard.keys[0][1];
            SwingUtilities.invokeAndWait(() -> {
                shift.button.doClick();
                assertEquals("!", one.button.getText());
                one.button.doClick();
                assertFalse(shift.button.isSelected());
                assertEquals("1", one.button.getText());
                one.button.doClick();
                // The second toggle followed by keys[1][2] is expected to produce é, the third
                // character checked below.
                Keyboard.toggles[1].button.doClick();
                Keyboard.keys[1][2].button.doClick();
            });
            // The typed characters reach the field after the clicks return, so this polls until
            // three characters have arrived or about five seconds have passed.
            for (int i = 0; i < 100 && field.getText().length() < 3; i++) {
                Thread.sleep(50);
            }
            assertEquals("!1\u00e9", field.getText());
            vk.dispose();
        } finally {
            frame.dispose();
        }
    }
}
