/*
 * Defines the one-line text element. createInstance makes one with the
 * TYPE_EDITTEXT_TEXT_SINGLELINE type, and the class adds a disabled flag to the values stored in
 * BaseFormElement.
 */
package me.ixnevia.formmaster.model;

/**
 * A one-line text field.
 */
public class FormElementTextSingleLine extends BaseFormElement {

    /**
     * False on a new object, as Java starts every boolean field false; only setDisabled changes
     * it.
     */
    private boolean mDisabled;

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * A disabled field is read only; it shows its hint, e.g. a total worked out by the screen.
     */
    public FormElementTextSingleLine setDisabled(boolean disabled) {
        mDisabled = disabled;
        return this;
    }

    public static FormElementTextSingleLine createInstance() {
        FormElementTextSingleLine element = new FormElementTextSingleLine();
        element.setType(TYPE_EDITTEXT_TEXT_SINGLELINE);
        return element;
    }

    /**
     * Like the other setters below, this calls the parent and returns this object as a
     * FormElementTextSingleLine. A chain therefore keeps the subclass type and can still reach
     * setDisabled.
     */
    @Override
    public FormElementTextSingleLine setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementTextSingleLine setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementTextSingleLine setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementTextSingleLine setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextSingleLine setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
