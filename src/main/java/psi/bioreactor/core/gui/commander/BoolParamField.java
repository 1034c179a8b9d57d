/*
 * Adapts a Swing check box to the IParamField contract, so a boolean command parameter reads and
 * writes its value through the box's selected state and always counts as valid.
 */
package psi.bioreactor.core.gui.commander;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class BoolParamField implements IParamField<Boolean> {
	private final String key;
	private JCheckBox checkBox;
	
	public BoolParamField(String key) {
		this.key = key;
		checkBox = new JCheckBox();
	}
	
	public String getKey() {
		return key;
	}

	public Boolean getValue() {
		return checkBox.isSelected();
	}

	public boolean isCorrect() {
		return true;
	}

	public void setValue(Boolean value) {
		checkBox.setSelected(value);
	}

	public JComponent getField() {
		return checkBox;
	}
}
