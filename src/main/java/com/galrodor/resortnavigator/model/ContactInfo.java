package com.galrodor.resortnavigator.model;

/**
 * A staff contact row: name, position, phone and e-mail, and optionally a form (formKey) to
 * contact them through. With a form, the e-mail is shown only when displayEmail is true.
 */
public class ContactInfo {
    private String name;
    private String position;
    private String phone;
    private String email;
    /**
     * When a formKey is set, the contact is reached through that form.
     */
    private String formKey;
    /**
     * Defaults to false, so a contact with a form keeps the e-mail hidden until this is set.
     */
    private boolean displayEmail;

    /**
     * A public no-argument constructor for creating an empty contact before its setters fill it.
     */
    public ContactInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public boolean isDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(boolean displayEmail) {
        this.displayEmail = displayEmail;
    }
}
