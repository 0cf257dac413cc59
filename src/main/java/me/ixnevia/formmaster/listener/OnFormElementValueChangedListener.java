package me.ixnevia.formmaster.listener;

import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Told each time the value of a form element changes, after the new value is stored.
 */
public interface OnFormElementValueChangedListener {

    /**
     * The element is passed itself, so getValue() already returns the new value.
     */
    void onValueChanged(BaseFormElement baseFormElement);
}
