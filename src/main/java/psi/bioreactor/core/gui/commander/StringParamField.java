/*
 * Adapts a ValidatedTextField to the IParamField contract for string command parameters. The
 * field's own validity check decides whether the value may be sent, and its text serves as the
 * value.
 */
package psi.bioreactor.core.gui.commander;

import javax.swing.JComponent;

import psi.bioreactor.core.gui.ValidatedTextField;

public class StringParamField implements IParamField<String> {
	private final String key;
	private ValidatedTextField textField;
	
	public StringParamField(String key) {
		this.key = key;
		textField = new ValidatedTextField();
	}
	
	public String getKey() {
		return key;
	}

	public String getValue() {
		return textField.getText();
	}

	public boolean isCorrect() {
		return textField.isCorrect();
	}

	public void setValue(String value) {
		textField.setText(value);
	}

	public JComponent getField() {
		return textField;
	}
}
