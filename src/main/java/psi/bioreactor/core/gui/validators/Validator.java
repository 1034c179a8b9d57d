package psi.bioreactor.core.gui.validators;

/**
 * Checks the text of an input field and converts it to a value.
 */
public abstract class Validator {

    /**
     * Returns null when s is valid, else a message saying what is wrong.
     */
    public abstract String validate(String s);

    public abstract Object getValue(String s);

    /**
     * Says which values are valid.
     */
    public abstract String getInfoMsg();
}
