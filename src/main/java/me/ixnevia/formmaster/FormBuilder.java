package me.ixnevia.formmaster;

import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.listener.OnFormElementValueChangedListener;
import me.ixnevia.formmaster.listener.OnFormSubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementSignature;
import me.ixnevia.formmaster.model.FormElementSwitch;
import me.ixnevia.formmaster.model.FormElementTextEmail;
import me.ixnevia.formmaster.model.FormElementTextNumber;
import me.ixnevia.formmaster.model.FormElementTextPhone;

/**
 * Main API for handling form related operations.
 * <p/>
 * Provides APIs to perform operations like validation, managing form elements, retrieving data as
 * well as listening to events.
 */

public class FormBuilder {

    private FormAdapter mFormAdapter;

    public FormBuilder(Context context, RecyclerView recyclerView) {
        mFormAdapter = new FormAdapter(context);
        initializeFormBuildHelper(context, recyclerView);
    }

    /**
     * Constructor that allows setting a listener to be notified when the value of a form element
     * changes.
     *
     * @param context             android context
     * @param recyclerView        the recycler view to perform binding on
     * @param formValueChangedListener listener object to be notified of form element value changes
     */
    public FormBuilder(Context context, RecyclerView recyclerView,
                       OnFormElementValueChangedListener formValueChangedListener) {
        mFormAdapter = new FormAdapter(context, formValueChangedListener);
        initializeFormBuildHelper(context, recyclerView);
    }

    /**
     * Constructor that allows setting a listener to be notified when the form is submitted.
     *
     * @param context            android context
     * @param recyclerView       the recycler view to perform binding on
     * @param formSubmitListener listener object to be notified of form submissions
     */
    public FormBuilder(Context context, RecyclerView recyclerView,
                       OnFormElementValueChangedListener formValueChangedListener,
                       OnFormSubmitListener formSubmitListener) {
        mFormAdapter = new FormAdapter(context, formValueChangedListener, formSubmitListener);
        initializeFormBuildHelper(context, recyclerView);
    }

    /**
     * Constructor that allows setting a listener to be notified when the form is submitted.
     *
     * @param context            android context
     * @param recyclerView       the recycler view to perform binding on
     * @param formSubmitListener listener object to be notified of form submissions
     */
    public FormBuilder(Context context, RecyclerView recyclerView,
                       OnFormSubmitListener formSubmitListener) {
        mFormAdapter = new FormAdapter(context, formSubmitListener);
        initializeFormBuildHelper(context, recyclerView);
    }

    /**
     * Sets a listener to be notified when the value of a form element changes
     *
     * @param formValueChangedListener listener object to be notified of form element value changes
     */
    public void setOnFormElementValueChangedListener(
                                OnFormElementValueChangedListener formValueChangedListener) {
        mFormAdapter.setOnFormElementValueChangedListener(formValueChangedListener);
    }

    /**
     * Shared by every constructor, so all forms get the same vertical, top-anchored layout with
     * the adapter attached.
     */
    private void initializeFormBuildHelper(Context context, RecyclerView recyclerView) {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setStackFromEnd(false);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mFormAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Add multiple form elements on the recycler view.
     *
     * @param baseFormElements form elements to be added
     */
    public void addFormElements(List<BaseFormElement> baseFormElements) {
        mFormAdapter.addElements(baseFormElements);
    }

    /**
     * Add a single form element on the recycler view.
     *
     * @param baseFormElement form element to be added
     */
    public void addFormElement(BaseFormElement baseFormElement) {
        mFormAdapter.addElement(baseFormElement);
    }

    /**
     * Add a single form element at a certain position.
     *
     * @param baseFormElement form element to be added
     */
    public void addFormElementAfter(BaseFormElement baseFormElement, int tag) {
        mFormAdapter.addFormElementAfter(baseFormElement, tag);
    }

    /**
     * Remove a single form element at a certain position.
     *
     * @param tag tag for form element to be removed
     */
    public void removeElementatTag(int tag) {
        mFormAdapter.removeElementAtTag(tag);
    }

    /**
     * Get form element at a certain position.
     *
     * @param tag tag for form element to be retreived
     */
    public BaseFormElement getFormElement(int tag) {
        return mFormAdapter.getValueAtTag(tag);
    }

    /**
     * Method that determines a form element's validity.
     * <p>
     * if required flag of a form element is checked then and only then the element is called for
     * validity.
     *
     * @param baseFormElement element to be checked for validity
     * @return true if valid, false if invalid
     */
    public static boolean isElementValid(BaseFormElement baseFormElement) {

        // Elements not marked required always pass, even with malformed values.
        if (baseFormElement.isRequired()) {

            // Switches and signatures are exempt from this empty check because their own branches
            // below decide their validity. Branches are tested in order and the first match wins,
            // so an empty required number or email fails here before its regex runs.
            if (TextUtils.isEmpty(baseFormElement.getValue()) &&
                    !(baseFormElement instanceof FormElementSwitch) &&
                    !(baseFormElement instanceof FormElementSignature)) {

                return false;

            } else if (baseFormElement instanceof FormElementSwitch
                    && !((FormElementSwitch) baseFormElement).getIsTrue()) {

                return false;

            } else if (baseFormElement instanceof FormElementTextNumber
                    && !baseFormElement.getValue().matches("[-+]?\\d*\\.?\\d+")) {

                return false;

            } else if (baseFormElement instanceof FormElementTextEmail &&
                    !baseFormElement.getValue().matches("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\." +
                            "[\\w!#$%&'*+/=?`{|}~^-]+)*@(?!-)(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$")) {

                return false;

            } else if (baseFormElement instanceof FormElementTextPhone &&
                    !baseFormElement.getValue().matches("^\\(?([0-9]{3})\\)?[-.\\s]?([0-9]{3})[-.\\s]?([0-9]{4})$")) {

                return false;


            } else if (baseFormElement instanceof FormElementSignature &&
                       !((FormElementSignature) baseFormElement).getSigned() &&
                       TextUtils.isEmpty(baseFormElement.getValue())) {

                return false;
            }
        }

        return true;
    }

    /**
     * Checks validity of all form elements.
     *
     * @return true if all form elements are valid, false if at least one is invalid
     */
    public boolean isValidForm() {

        // Stops at the first invalid element. It then flags the adapter and rebinds every row so
        // the error state shows on all invalid elements, not just the first.
        for (int i = 0; i < mFormAdapter.getItemCount(); i++) {
            if (!isElementValid(mFormAdapter.getValueAtIndex(i))) {
                // Set submit failed true so that the invalid views take into effect on bind view
                mFormAdapter.setSubmitFailed(true);
                mFormAdapter.notifyDataSetChanged();
                return false;
            }
        }

        return true;
    }

    /**
     * Refreshes the contents of the form. Should be called when data changes and to be displayed
     * on the form.
     */
    public void updateForm() {
        mFormAdapter.notifyDataSetChanged();
    }

}
