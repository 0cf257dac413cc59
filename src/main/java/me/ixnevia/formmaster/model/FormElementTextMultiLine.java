/*
 * Describes a multi-line text element as data: createInstance gives it its view type, and each
 * setter hands on to BaseFormElement but returns this class so a chain keeps the subtype.
 */
package me.ixnevia.formmaster.model;

/**
 * A text field of several lines.
 */
public class FormElementTextMultiLine extends BaseFormElement {

    public static FormElementTextMultiLine createInstance() {
        FormElementTextMultiLine element = new FormElementTextMultiLine();
        // Without this call the type stays at the int default 0, which is TYPE_HEADER, so the
        // element would be drawn as a header.
        element.setType(TYPE_EDITTEXT_TEXT_MULTILINE);
        return element;
    }

    @Override
    public FormElementTextMultiLine setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementTextMultiLine setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    /**
     * A null hint is kept and read back as "" through getHint.
     */
    @Override
    public FormElementTextMultiLine setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementTextMultiLine setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextMultiLine setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
