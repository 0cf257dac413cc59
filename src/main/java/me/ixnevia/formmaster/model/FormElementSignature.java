package me.ixnevia.formmaster.model;

/**
 * A signature: drawn on a pad, or typed as a name into the row's text field (the value). A
 * required signature is met by either (FormBuilder).
 */
public class FormElementSignature extends BaseFormElement {

    /**
     * The pad state, the drawing text and the typed name in the value are stored separately.
     * Nothing here keeps them in step.
     */
    private boolean mSigned;
    private String mSignature;

    /**
     * True once something is drawn on the pad.
     */
    public boolean getSigned() {
        return mSigned;
    }

    public FormElementSignature setSigned(boolean signed) {
        // setSigned(false) leaves the signature text in place; clear both together.
        mSigned = signed;
        return this;
    }

    /**
     * The drawing as text (SignatureView.getSignature), "" when nothing is drawn.
     */
    public String getSignature() {
        // A null drawing and an empty drawing both read as "".
        return (mSignature == null) ? "" : mSignature;
    }

    public FormElementSignature setSignature(String signature) {
        mSignature = signature;
        return this;
    }

    public static FormElementSignature createInstance() {
        FormElementSignature element = new FormElementSignature();
        element.setType(TYPE_SIGNATURE);
        return element;
    }

    @Override
    public FormElementSignature setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementSignature setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementSignature setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementSignature setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementSignature setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
