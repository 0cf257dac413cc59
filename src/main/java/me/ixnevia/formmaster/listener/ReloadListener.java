package me.ixnevia.formmaster.listener;

/**
 * Lets a view holder hand a new value for the element at its position back to the adapter, which
 * stores it, redraws the form and tells the value listener.
 */
public interface ReloadListener {

    /**
     * The position must be the holder's current one, or another element receives the value.
     */
    void updateValue(int position, String value);

    /**
     * For switches, whose value is a boolean.
     */
    void updateBool(int position, Boolean value);
}
