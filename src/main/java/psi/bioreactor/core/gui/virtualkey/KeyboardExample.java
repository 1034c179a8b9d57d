package psi.bioreactor.core.gui.virtualkey;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Example: a frame with a text field and the on-screen keyboard, which types into the field.
 */
public class KeyboardExample {

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            JFrame frame = new JFrame("Keyboard example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JTextField(40), BorderLayout.NORTH);
            frame.setSize(700, 400);
            frame.setVisible(true);
            VirtualKeyboard.createInstance(null);
            VirtualKeyboard vk = VirtualKeyboard.getInstance();
            vk.setVkLocation();
            vk.setVisible(true);
        });
    }
}
