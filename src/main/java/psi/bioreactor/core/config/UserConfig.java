/*
 * Describes one user-editable setting: a fixed key, a value of type T with optional minimum and
 * maximum, and a label and description for display. It is exchanged as a six-item ParSequence, in
 * which item 0 names the value's class, items 1 to 3 hold the value, min and max, and items 4 and
 * 5 hold the label and description. The key is not part of the sequence, so the receiver must
 * already have it from the constructor.
 */
package psi.bioreactor.core.config;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.IIdentificable;

public class UserConfig<T> implements IIdentificable, PacketSerializable {

    private final String key;
    private String label;
    private String description;
    private T val;
    private T min;
    private T max;

    public UserConfig(String key) {
        this.key = key;
    }

    public UserConfig(String key, T defVal, T min, T max, String label, String descr) {
        this.val = defVal;
        this.min = min;
        this.max = max;
        this.key = key;
        this.label = label;
        this.description = descr;
    }

    public Class<?> getType() {
        // The value must be non-null, or this throws NullPointerException; serialize depends on
        // it.
        return val.getClass();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        // Without a label, the key is used as the display name.
        return (label == null) ? key : label;
    }

    public String getDescription() {
        return (description == null) ? key : description;
    }

    public T getValue() {
        return val;
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object val) {
        // The cast is unchecked, so a value of the wrong type is stored without error and fails
        // only where a T is actually used.
        this.val = (T) val;
    }

    public T getMax() {
        return max;
    }

    public T getMin() {
        return min;
    }

    // ------------------------------------------------------------------
    // Packet Serializable
    // ------------------------------------------------------------------

    @Override
    public ParBase serialize() {
        String clazz = getType().getSimpleName();
        return ParSequence.newVA(clazz, val, min, max, label, description);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deserialize(ParBase o) {
        // Item 0, the class name, is skipped; the values are taken as they arrive in the packet.
        val = (T) o.getItem(1).getValue();
        min = (T) o.getItem(2).getValue();
        max = (T) o.getItem(3).getValue();
        label = o.getItem(4).getString();
        description = o.getItem(5).getString();
    }

    public boolean valueEquals(Object newValue) {
        // The current value must be non-null; the comparison uses T's equals against the raw
        // object.
        return val.equals(newValue);
    }

}
