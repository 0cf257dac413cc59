package me.ixnevia.formmaster.model;

/**
 * The submit button; its title is the button's text. A disabled submit is drawn dimmed but still
 * reported when tapped, so the screen can say what is missing.
 */
public class FormElementSubmit extends BaseFormElement {

    /**
     * False by default, so a new submit is enabled.
     */
    private boolean mDisabled;

    public boolean isDisabled() {
        return mDisabled;
    }

    public FormElementSubmit setDisabled(boolean disabled) {
        mDisabled = disabled;
        return this;
    }

    public static FormElementSubmit createInstance() {
        FormElementSubmit element = new FormElementSubmit();
        element.setType(TYPE_SUBMIT);
        return element;
    }

    @Override
    public FormElementSubmit setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementSubmit setTitle(String title) {
        super.setTitle(title);
        return this;
    }
}
