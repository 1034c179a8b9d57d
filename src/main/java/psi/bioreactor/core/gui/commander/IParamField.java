package psi.bioreactor.core.gui.commander;

import javax.swing.JComponent;

/**
 * Input field for one command parameter of type T.
 */
public interface IParamField<T> {
	T getValue();

	boolean isCorrect();

	void setValue(T value);

	JComponent getField();
}
