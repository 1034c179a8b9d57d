package psi.bioreactor.core.gui.commander;

import javax.swing.JComponent;

import psi.bioreactor.core.gui.ValidatedTextField;
import psi.bioreactor.core.gui.validators.NumberValidator;

/**
 * Text field for a number parameter; the text must lie in the validator's range.
 */
public class NumberParamField<N extends Number> implements IParamField<N> {
	private final NumberValidator<N> validator;
	private final ValidatedTextField textField;

	/**
	 * The key (the parameter name) becomes the name of the text field.
	 */
	private NumberParamField(String key, NumberValidator<N> validator) {
		this.validator = validator;
		textField = new ValidatedTextField(validator);
		textField.setName(key);
	}

	public static NumberParamField<Double> createDouble(String key, double min, double max) {
		return new NumberParamField<Double>(key, NumberValidator.createDouble(min, max));
	}

	public static NumberParamField<Long> createLong(String key, long min, long max) {
		return new NumberParamField<Long>(key, NumberValidator.createLong(min, max));
	}

	/**
	 * Null for an empty text; a text that is not a number throws NumberFormatException.
	 */
	public N getValue() {
		return validator.getValue(textField.getText());
	}

	public boolean isCorrect() {
		return textField.isCorrect();
	}

	public void setValue(N value) {
		textField.setText(String.valueOf(value));
	}

	public JComponent getField() {
		return textField;
	}
}
