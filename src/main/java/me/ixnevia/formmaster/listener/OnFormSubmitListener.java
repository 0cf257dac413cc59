package me.ixnevia.formmaster.listener;

import me.ixnevia.formmaster.model.FormElementSubmit;

/**
 * Told when a submit element is tapped. A disabled submit is delivered too, so the listener
 * decides what a tap on it means.
 */
public interface OnFormSubmitListener {

    /**
     * Check isDisabled() on the element before acting on a tap.
     */
    void onSubmit(FormElementSubmit formElementSubmit);
}
