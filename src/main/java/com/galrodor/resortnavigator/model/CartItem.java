package com.galrodor.resortnavigator.model;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.database.IgnoreExtraProperties;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerDate;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementPickerTime;
import me.ixnevia.formmaster.model.FormElementTextEmail;
import me.ixnevia.formmaster.model.FormElementTextMultiLine;
import me.ixnevia.formmaster.model.FormElementTextNumber;
import me.ixnevia.formmaster.model.FormElementTextPhone;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;

/**
 * One line of the store cart (user-written/{location}/cart/{uid}/{key}) and of a placed order:
 * the store item, how many, the chosen rate keys and their titles, the guest's details and the
 * delivery time in epoch ms (0 when none was asked). formEntryKey is the entry of the item's
 * extra form; confirmed and completed (1 = cancelled, 2 = completed) are set by staff.
 */
@IgnoreExtraProperties
public class CartItem {

    /**
     * The order form's fields. getDbField names the flag in a store item's requestedInfo that asks
     * for the field (null: always asked); getTag is the element's tag in the order form; fields
     * with getSaveValue are remembered for the next order under "STORE_VALUE_" + name().
     */
    public enum Tags {
        /**
         * The numbers 1 to 9 are the elements' tags in the order form, and getValue finds an
         * element by this number, so no two fields may share one. QUANTITY and PRIMARY_OPTION have
         * no dbField, so every order form asks for them.
         */
        QUANTITY(null, 1, false),
        PRIMARY_OPTION(null, 2, false),
        NAME("name", 3, true),
        EMAIL("email", 4, true),
        PHONE("phone", 5, true),
        SITE("site", 6, true),
        DELIVERY_DATE("deliveryDate", 7, false),
        DELIVERY_TIME("deliveryTime", 8, false),
        ADDITIONAL_INFO("additionalInfo", 9, false);

        private final String dbField;
        private final int tag;
        private final boolean saveValue;

        Tags(String dbField, int tag, boolean saveValue) {
            this.dbField = dbField;
            this.tag = tag;
            this.saveValue = saveValue;
        }

        public String getDbField() {
            return dbField;
        }

        public int getTag() {
            return tag;
        }

        public boolean getSaveValue() {
            return saveValue;
        }

        /**
         * A new, empty element for this field, carrying the field's tag. Required fields end
         * their title with " *".
         */
        public BaseFormElement getFormElement() {
            // Only ADDITIONAL_INFO reaches the default branch. A new constant without its own case
            // would get this optional multi-line element with the additional-information title.
            switch (this) {
                case QUANTITY:
                    return FormElementTextNumber.createInstance().setTag(tag)
                            .setTitle("Quantity *").setHint("Enter Quantity").setRequired(true);
                case PRIMARY_OPTION:
                    return FormElementPickerSingle.createInstance().setTag(tag)
                            .setTitle("Option *").setHint("Select Option").setRequired(true);
                case NAME:
                    return FormElementTextSingleLine.createInstance().setTag(tag)
                            .setTitle("Name *").setHint("Enter Name").setRequired(true);
                case EMAIL:
                    return FormElementTextEmail.createInstance().setTag(tag)
                            .setTitle("Email *").setHint("Enter Email").setRequired(true);
                case PHONE:
                    return FormElementTextPhone.createInstance().setTag(tag)
                            .setTitle("Phone *").setHint("Enter Phone").setRequired(true);
                case SITE:
                    return FormElementTextSingleLine.createInstance().setTag(tag)
                            .setTitle("Site *").setHint("Enter Site").setRequired(true);
                case DELIVERY_DATE:
                    return FormElementPickerDate.createInstance().setTag(tag)
                            .setTitle("Delivery Date *").setHint("Select Date").setRequired(true);
                case DELIVERY_TIME:
                    return FormElementPickerTime.createInstance().setTag(tag)
                            .setTitle("Delivery Time *").setHint("Select Time").setRequired(true);
                default:
                    return FormElementTextMultiLine.createInstance().setTag(tag)
                            .setTitle("Additional Information").setHint("Enter Additional Information")
                            .setRequired(false);
            }
        }
    }

    private String storeItemKey;
    private String storeItemTitle;
    /**
     * Defaults to 1 when the form's quantity is empty or missing.
     */
    private int quantity;
    private String primaryOption;
    private String primaryOptionTitle;
    private String secondaryOption;
    private String secondaryOptionTitle;
    private String name;
    private String email;
    private String phone;
    private String site;
    private String additionalInfo;
    /**
     * Stays 0 when no delivery date was entered or asked for.
     */
    private long deliveryTime;
    private String formEntryKey;
    private boolean confirmed;
    /**
     * Stays 0 until staff set it.
     */
    private int completed;

    /**
     * Firebase needs this public no-argument constructor to build the item from a database node.
     */
    public CartItem() {
    }

    /**
     * Builds the cart line from a filled order form. The delivery date and time are read with
     * dateFormat ("date pattern" + " " + "time pattern") in the community's time zone; a date
     * without a time is read with the date picker's own pattern, as the start of that day. The
     * fields the guest may reuse are staged in spEditor, and a saved site is dated so it expires.
     */
    public CartItem(FormBuilder form, StoreItem storeItem, String primaryRateKey, String secondaryRateKey,
                    String primaryOptionText, String secondaryOptionText, SharedPreferences.Editor spEditor,
                    String dateFormat, String timeZone) {
        this.storeItemKey = storeItem.getKey();
        this.storeItemTitle = storeItem.getTitle();
        this.primaryOption = primaryRateKey;
        this.primaryOptionTitle = primaryOptionText;
        this.secondaryOption = secondaryRateKey;
        this.secondaryOptionTitle = secondaryOptionText;

        // The number field accepts decimals such as "2.0", so it is read as a number first.
        String quantityValue = getValue(form, Tags.QUANTITY);
        // The value is truncated, not rounded: "2.0" gives 2 and "2.7" also gives 2. A value that
        // is not a number makes Double.valueOf throw NumberFormatException.
        this.quantity = TextUtils.isEmpty(quantityValue) ? 1 : Double.valueOf(quantityValue).intValue();

        this.name = getValue(form, Tags.NAME);
        this.email = getValue(form, Tags.EMAIL);
        this.phone = getValue(form, Tags.PHONE);
        this.site = getValue(form, Tags.SITE);
        this.additionalInfo = getValue(form, Tags.ADDITIONAL_INFO);

        String date = getValue(form, Tags.DELIVERY_DATE);
        String time = getValue(form, Tags.DELIVERY_TIME);
        if (!TextUtils.isEmpty(date)) {
            // Joda throws IllegalArgumentException for an unknown zone id, and a null id gives the
            // device's default zone.
            DateTimeZone dtz = DateTimeZone.forID(timeZone);
            if (!TextUtils.isEmpty(time)) {
                // dateFormat has to match the pickers' output joined by one space, for example
                // "MM/dd/yyyy" + " " + "hh:mm a" for "03/14/2024 09:30 AM". If the text does not
                // match, parseMillis throws IllegalArgumentException.
                this.deliveryTime = DateTimeFormat.forPattern(dateFormat).withZone(dtz)
                        .parseMillis(date + " " + time);
            } else {
                // The cast holds because Tags.DELIVERY_DATE.getFormElement builds a
                // FormElementPickerDate. The element exists here because its value was not empty.
                String datePattern = ((FormElementPickerDate) form.getFormElement(Tags.DELIVERY_DATE.getTag())).getDateFormat();
                // With no time fields in the pattern, the result is midnight at the start of that
                // day in dtz.
                this.deliveryTime = DateTimeFormat.forPattern(datePattern).withZone(dtz).parseMillis(date);
            }
        }

        // Only NAME, EMAIL, PHONE and SITE are saved. A null value means the form did not ask for
        // the field, so the value saved earlier is kept, while an empty entry overwrites it. The
        // editor only stages the changes, and the caller has to apply or commit them.
        for (Tags tag : Tags.values()) {
            String value = getValue(form, tag);
            if (tag.getSaveValue() && value != null) {
                spEditor.putString("STORE_VALUE_" + tag.name(), value);
                if (tag == Tags.SITE) {
                    // The save time of the site is stored so a later read can tell how old it is
                    // and let it expire.
                    spEditor.putLong("STORE_VALUE_SITE_DATE", System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * The value of the form's element for the field, or null when the form does not ask for it.
     */
    private static String getValue(FormBuilder form, Tags tag) {
        // The lookup uses the tag number set in getFormElement, so a form built without that
        // element returns null.
        BaseFormElement element = form.getFormElement(tag.getTag());
        return element == null ? null : element.getValue();
    }

    public String getStoreItemKey() {
        return storeItemKey;
    }

    public void setStoreItemKey(String storeItemKey) {
        this.storeItemKey = storeItemKey;
    }

    public String getStoreItemTitle() {
        return storeItemTitle;
    }

    public void setStoreItemTitle(String storeItemTitle) {
        this.storeItemTitle = storeItemTitle;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getPrimaryOption() {
        return primaryOption;
    }

    public void setPrimaryOption(String primaryOption) {
        this.primaryOption = primaryOption;
    }

    public String getPrimaryOptionTitle() {
        return primaryOptionTitle;
    }

    public void setPrimaryOptionTitle(String primaryOptionTitle) {
        this.primaryOptionTitle = primaryOptionTitle;
    }

    public String getSecondaryOption() {
        return secondaryOption;
    }

    public void setSecondaryOption(String secondaryOption) {
        this.secondaryOption = secondaryOption;
    }

    public String getSecondaryOptionTitle() {
        return secondaryOptionTitle;
    }

    public void setSecondaryOptionTitle(String secondaryOptionTitle) {
        this.secondaryOptionTitle = secondaryOptionTitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getFormEntryKey() {
        return formEntryKey;
    }

    public void setFormEntryKey(String formEntryKey) {
        this.formEntryKey = formEntryKey;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }
}
