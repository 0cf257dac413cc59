/*
 * Defines the form element for a phone number. createInstance makes one with the
 * TYPE_EDITTEXT_PHONE type, and its setters store their values in BaseFormElement.
 */
package me.ixnevia.formmaster.model;

/**
 * A field for a ten-digit phone number; when required, it must look like one (FormBuilder).
 */
public class FormElementTextPhone extends BaseFormElement {

    public static FormElementTextPhone createInstance() {
        FormElementTextPhone element = new FormElementTextPhone();
        element.setType(TYPE_EDITTEXT_PHONE);
        return element;
    }

    /**
     * Each override calls the parent setter and returns this object as a FormElementTextPhone. A
     * chain such as setTag(2).setHint(...) therefore keeps the subclass type without a cast.
     */
    @Override
    public FormElementTextPhone setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementTextPhone setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementTextPhone setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementTextPhone setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextPhone setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
