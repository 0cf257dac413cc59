/*
 * Describes an e-mail text element as data: createInstance gives it its view type, and each setter
 * hands on to BaseFormElement but returns this class so a chain keeps the subtype.
 */
package me.ixnevia.formmaster.model;

/**
 * A field for an e-mail address; when required, it must look like one (FormBuilder).
 */
public class FormElementTextEmail extends BaseFormElement {

    public static FormElementTextEmail createInstance() {
        FormElementTextEmail element = new FormElementTextEmail();
        // FormAdapter picks the row to draw from this type.
        element.setType(TYPE_EDITTEXT_EMAIL);
        return element;
    }

    @Override
    public FormElementTextEmail setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementTextEmail setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementTextEmail setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    /**
     * Stores the text as given, with no format check here; a null is kept and read back as "".
     */
    @Override
    public FormElementTextEmail setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextEmail setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
