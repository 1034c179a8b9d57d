/*
 * Text field that recolours itself and changes its tool tip on every document change, using the
 * optional Validator. isCorrect asks the validator again instead of reading the colour.
 */
package psi.bioreactor.core.gui;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import psi.bioreactor.core.gui.validators.Validator;

/**
 * Text field checked by a Validator while typing: a wrong text turns the background red and the
 * tool tip tells why. Without a validator every text is correct.
 */
public class ValidatedTextField extends JTextField {

    private static final Color ERROR_BG = new Color(255, 190, 190);
    private final Validator validator;
    private final Color normalBg;

    public ValidatedTextField() {
        this(null);
    }

    public ValidatedTextField(Validator validator) {
        this.validator = validator;
        // Captured before any error colour is set, so a valid text can restore the look-and-feel
        // background.
        normalBg = getBackground();
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                showState();
            }

            public void removeUpdate(DocumentEvent e) {
                showState();
            }

            public void changedUpdate(DocumentEvent e) {
                showState();
            }
        });
        // Shows the state of the initial empty text, so a validator that rejects "" makes a new
        // field start red.
        showState();
    }

    public boolean isCorrect() {
        return validator == null || validator.validate(getText()) == null;
    }

    private void showState() {
        if (validator == null) {
            return;
        }
        String error = validator.validate(getText());
        setBackground(error == null ? normalBg : ERROR_BG);
        // A valid text shows the validator's info message, and an invalid one shows the error.
        setToolTipText(error == null ? validator.getInfoMsg() : error);
    }
}
