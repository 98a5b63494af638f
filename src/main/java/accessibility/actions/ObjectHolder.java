package accessibility.actions;

/**
 * Holder for an Object.
 */
public class ObjectHolder {

    /** The Object itself. */
    private final Object value;

    /**
     * Construct the holder.
     *
     * @param value  The Object itself.
     */
    public ObjectHolder(Object value) {
        // Null is accepted, and getValue then returns null.
        this.value = value;
    }

    /** @return The held Object. */
    public Object getValue() {
        return value;
    }
}
