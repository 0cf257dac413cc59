package me.ixnevia.formmaster.model;

/**
 * An image shown in the form. The value is the image's address (a URL or a res:// or file://
 * URI).
 */
public class FormElementImage extends BaseFormElement {

    public static FormElementImage createInstance() {
        FormElementImage element = new FormElementImage();
        // Without this line the type stays 0 (TYPE_HEADER), and the image would be drawn as a
        // header.
        element.setType(TYPE_IMAGE);
        return element;
    }

    @Override
    public FormElementImage setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementImage setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementImage setValue(String value) {
        super.setValue(value);
        return this;
    }
}
