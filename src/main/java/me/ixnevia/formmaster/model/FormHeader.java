package me.ixnevia.formmaster.model;

/**
 * A section heading drawn on the primary colour. Its title is read again on every redraw, so it
 * may be changed after the form is built.
 */
public class FormHeader extends BaseFormElement {

    /**
     * False by default, so a header sits at the start of its row.
     */
    private boolean mAlignRight;

    /**
     * The title is the only thing a header row shows.
     */
    public static FormHeader createInstance(String title) {
        FormHeader formHeader = new FormHeader();
        formHeader.setType(TYPE_HEADER);
        formHeader.setTitle(title);
        return formHeader;
    }

    public boolean isAlignRight() {
        return mAlignRight;
    }

    public FormHeader setAlignRight(boolean alignRight) {
        mAlignRight = alignRight;
        return this;
    }
}
