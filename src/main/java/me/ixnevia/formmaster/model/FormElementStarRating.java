package me.ixnevia.formmaster.model;

/**
 * A rating of one to five stars. The value is the number of stars, "" while none is given.
 */
public class FormElementStarRating extends BaseFormElement {

    public static FormElementStarRating createInstance() {
        FormElementStarRating element = new FormElementStarRating();
        element.setType(TYPE_STAR_RATING);
        return element;
    }

    @Override
    public FormElementStarRating setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementStarRating setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    /**
     * The stars are stored as text. Check for "" (no rating) before parsing the value as a number.
     */
    @Override
    public FormElementStarRating setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementStarRating setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
