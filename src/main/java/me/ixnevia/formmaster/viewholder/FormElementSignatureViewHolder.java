/*
 * Shows a signature element: a SignatureView pad plus the text field of FormElementTextViewHolder
 * for a typed name. A finished stroke marks the element signed and stores the pad's text. Clear
 * empties both the pad and the element. bind redraws the pad from the signature stored in the
 * element. Both listeners act on mFormElement, which bind sets, so they work on whichever element
 * the row shows now.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementSignature;
import me.ixnevia.formmaster.view.SignatureView;

/**
 * Row of a signature: a pad to sign on, "Clear" to start again, a line telling whether it is
 * signed, and a text field (the value) where a name may be typed instead.
 */
public class FormElementSignatureViewHolder extends FormElementTextViewHolder {

    private SignatureView mSignatureView;
    private AppCompatTextView mTextViewSigned;
    private FormElementSignature mFormElement;

    public FormElementSignatureViewHolder(View v, FormItemEditTextListener listener) {
        super(v, listener);
        mSignatureView = v.findViewById(R.id.formElementSignaturePad);
        mTextViewSigned = v.findViewById(R.id.formElementPositiveText);
        mSignatureView.setOnSignedListener(new SignatureView.OnSignedListener() {
            @Override
            public void onSigned(String signature) {
                // The text passed in covers every stroke so far, so the stored signature always
                // holds the whole drawing, not just the last stroke.
                mFormElement.setSigned(true).setSignature(signature);
                showSigned();
            }
        });
        v.findViewById(R.id.formElementNegativeText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignatureView.clear();
                mFormElement.setSigned(false).setSignature("");
                showSigned();
            }
        });
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        super.bind(position, formElement, context);
        // Must be set before setSignature and showSigned below, since showSigned reads it.
        mFormElement = (FormElementSignature) formElement;
        if (formElement.getHint().isEmpty()) {
            mEditTextValue.setHint(R.string.formmaster_signature_name_hint);
        }
        // Rows are reused, so without this redraw a pad would keep the strokes drawn for another
        // element.
        mSignatureView.setSignature(mFormElement.getSignature());
        showSigned();
    }

    private void showSigned() {
        mTextViewSigned.setText(mFormElement.getSigned() ? R.string.formmaster_signature_signed
                : R.string.formmaster_signature_unsigned);
    }
}
