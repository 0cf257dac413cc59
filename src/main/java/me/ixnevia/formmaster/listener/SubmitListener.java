package me.ixnevia.formmaster.listener;

/**
 * Lets the submit view holder report a tap on the submit element at its position.
 */
public interface SubmitListener {

    /**
     * The position is that of the submit element the holder is bound to.
     */
    void submitForm(int position);
}
