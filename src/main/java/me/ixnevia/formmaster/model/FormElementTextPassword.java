/*
 * Defines the form element for hidden text. createInstance makes one with the
 * TYPE_EDITTEXT_PASSWORD type, and its setters store their values in BaseFormElement.
 */
package me.ixnevia.formmaster.model;

/**
 * A text field whose characters are hidden.
 */
public class FormElementTextPassword extends BaseFormElement {

    public static FormElementTextPassword createInstance() {
        FormElementTextPassword element = new FormElementTextPassword();
        element.setType(TYPE_EDITTEXT_PASSWORD);
        return element;
    }

    /**
     * Each override calls the parent setter and returns this object as a FormElementTextPassword.
     * A chain such as setTag(1).setTitle(...) therefore keeps the subclass type without a cast.
     */
    @Override
    public FormElementTextPassword setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementTextPassword setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementTextPassword setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementTextPassword setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextPassword setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
