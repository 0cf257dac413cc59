package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormHeader;

/**
 * Row of a header or a label: just its title, on the right for a header set to align right.
 */
public class FormElementHeader extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;

    public FormElementHeader(View v) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mTextViewTitle.setText(formElement.getTitle());
        // A label is never right aligned, because only a FormHeader carries the flag.
        boolean alignRight = (formElement instanceof FormHeader)
                && ((FormHeader) formElement).isAlignRight();
        // Gravity is set on every bind, so a recycled row does not keep the alignment of an
        // earlier header.
        mTextViewTitle.setGravity((alignRight ? Gravity.END : Gravity.START)
                | Gravity.CENTER_VERTICAL);
    }
}
