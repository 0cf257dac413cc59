package me.ixnevia.formmaster.model;

/**
 * A field for a number; when required, its value must be a number (FormBuilder).
 */
public class FormElementTextNumber extends BaseFormElement {

    // 0 leaves the keyboard's action as it is
    private int mImeOptions;

    public int getImeOptions() {
        return mImeOptions;
    }

    /**
     * The keyboard action, e.g. EditorInfo.IME_ACTION_DONE.
     */
    public FormElementTextNumber setImeOptions(int imeOptions) {
        // Takes an EditorInfo IME_ACTION_* constant. The default, 0, leaves the keyboard's action
        // unchanged.
        mImeOptions = imeOptions;
        return this;
    }

    public static FormElementTextNumber createInstance() {
        FormElementTextNumber element = new FormElementTextNumber();
        element.setType(TYPE_EDITTEXT_NUMBER);
        return element;
    }

    @Override
    public FormElementTextNumber setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementTextNumber setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementTextNumber setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementTextNumber setValue(String value) {
        // The number is kept as text. Convert it when reading, and expect "" when nothing has been
        // entered.
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementTextNumber setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
