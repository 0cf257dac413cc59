package me.ixnevia.formmaster.model;

/**
 * Parent of every form element: its type, tag, title, value, hint and required flag. The type is
 * the view type FormAdapter draws the element with. The setters here return BaseFormElement; the
 * input elements override them to return their own class so a whole element is built in one chain.
 */
public class BaseFormElement {

    // View types, one per element class (FormAdapter.onCreateViewHolder)
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_EDITTEXT_TEXT_SINGLELINE = 1;
    public static final int TYPE_EDITTEXT_TEXT_MULTILINE = 2;
    public static final int TYPE_EDITTEXT_NUMBER = 3;
    public static final int TYPE_EDITTEXT_EMAIL = 4;
    public static final int TYPE_EDITTEXT_PHONE = 5;
    public static final int TYPE_EDITTEXT_PASSWORD = 6;
    public static final int TYPE_PICKER_DATE = 7;
    public static final int TYPE_PICKER_TIME = 8;
    public static final int TYPE_PICKER_SINGLE = 9;
    public static final int TYPE_PICKER_MULTI = 10;
    public static final int TYPE_SWITCH = 11;
    public static final int TYPE_STAR_RATING = 12;
    public static final int TYPE_PAYMENT_STRIPE = 13;
    public static final int TYPE_SIGNATURE = 14;
    public static final int TYPE_IMAGE = 15;
    /**
     * Each type number must stay distinct from the others, because it selects exactly one view
     * type.
     */
    public static final int TYPE_SUBMIT = 21;
    public static final int TYPE_LABEL = 22;

    // An element given no tag carries -1
    private int mTag = -1;
    /**
     * This defaults to 0, which is TYPE_HEADER, so an element whose type is never set is drawn as
     * a header.
     */
    private int mType;
    private String mTitle;
    private String mValue;
    private String mHint;
    /**
     * False by default, so an element is optional unless it is marked otherwise.
     */
    private boolean mRequired;

    public int getTag() {
        return mTag;
    }

    public BaseFormElement setTag(int tag) {
        mTag = tag;
        return this;
    }

    public int getType() {
        return mType;
    }

    public BaseFormElement setType(int type) {
        mType = type;
        return this;
    }

    public String getTitle() {
        // Returns "" for an unset or null title, so callers need no null checks.
        return (mTitle == null) ? "" : mTitle;
    }

    public BaseFormElement setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Never null: an element with no value gives "".
     */
    public String getValue() {
        return (mValue == null) ? "" : mValue;
    }

    public BaseFormElement setValue(String value) {
        // Null may be passed here; getValue then reads "".
        mValue = value;
        return this;
    }

    public String getHint() {
        return (mHint == null) ? "" : mHint;
    }

    public BaseFormElement setHint(String hint) {
        mHint = hint;
        return this;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public BaseFormElement setRequired(boolean required) {
        mRequired = required;
        return this;
    }
}
