package me.ixnevia.formmaster.model;

/**
 * A line of plain text on the form's background colour, drawn like a header.
 */
public class FormLabel extends BaseFormElement {

    /**
     * The text is kept as the title, which is what the header row shows.
     */
    public static FormLabel createInstance(String label) {
        FormLabel formLabel = new FormLabel();
        formLabel.setType(TYPE_LABEL);
        formLabel.setTitle(label);
        return formLabel;
    }
}
