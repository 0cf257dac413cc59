package me.ixnevia.formmaster.listener;

import android.text.Editable;
import android.text.TextWatcher;

import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Text watcher of the text rows. It writes what is typed straight into the element at its
 * position and tells the value listener, without redrawing the form on every key.
 */
public class FormItemEditTextListener implements TextWatcher {

    /**
     * One watcher serves one row and is reused as the row is rebound, so this index changes over
     * its life.
     */
    private int mPosition;
    private FormAdapter mFormAdapter;

    public FormItemEditTextListener(FormAdapter formAdapter) {
        mFormAdapter = formAdapter;
    }

    /**
     * Set by the adapter each time the row is bound to another element.
     */
    public void updatePosition(int position) {
        mPosition = position;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Uses the position from the last updatePosition call. The adapter must update the
        // position before it sets the row's text, or the typed value is written into the
        // previously bound element.
        BaseFormElement baseFormElement = mFormAdapter.getDataset().get(mPosition);
        String newValue = charSequence.toString();

        // Binding a row sets its text to the element's own value; only a real change is passed on.
        if (!baseFormElement.getValue().equals(newValue)) {
            baseFormElement.setValue(newValue);
            if (mFormAdapter.getValueChangeListener() != null) {
                mFormAdapter.getValueChangeListener().onValueChanged(baseFormElement);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
