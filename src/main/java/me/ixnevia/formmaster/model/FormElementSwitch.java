package me.ixnevia.formmaster.model;

/**
 * An on/off switch. A required switch must be on (FormBuilder). Its value is "true" or "false", so
 * it reads like any other element.
 */
public class FormElementSwitch extends BaseFormElement {

    /**
     * The state lives only here. setValue does not call the parent, so the inherited value stays
     * unset.
     */
    private boolean mIsTrue;

    public static FormElementSwitch createInstance() {
        FormElementSwitch element = new FormElementSwitch();
        element.setType(TYPE_SWITCH);
        return element;
    }

    public boolean getIsTrue() {
        return mIsTrue;
    }

    public FormElementSwitch setIsTrue(Boolean isTrue) {
        // Null counts as off, which avoids a NullPointerException when unboxing.
        mIsTrue = (isTrue != null) && isTrue;
        return this;
    }

    @Override
    public String getValue() {
        return String.valueOf(mIsTrue);
    }

    @Override
    public FormElementSwitch setValue(String value) {
        // parseBoolean gives true only for "true" in any letter case; "yes", "1" and null all give
        // false.
        mIsTrue = Boolean.parseBoolean(value);
        return this;
    }

    @Override
    public FormElementSwitch setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementSwitch setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementSwitch setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
