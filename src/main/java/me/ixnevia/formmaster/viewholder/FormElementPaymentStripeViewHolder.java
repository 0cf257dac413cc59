package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;
import com.stripe.android.view.CardInputWidget;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPaymentStripe;

/**
 * Row of a card entry. The card widget keeps what is typed in it, so binding only hands the
 * widget to the element, where the screen reads it when paying.
 */
public class FormElementPaymentStripeViewHolder extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;
    private CardInputWidget mCardInputWidget;

    public FormElementPaymentStripeViewHolder(View v, ReloadListener reloadListener) {
        super(v);
        // The row shows only the title. Card details stay in the widget.
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mCardInputWidget = v.findViewById(R.id.formElementCardInput);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        // The element expects a FormElementPaymentStripe. It then refers to this row's widget,
        // which is the one that last showed it.
        mTextViewTitle.setText(formElement.getTitle());
        ((FormElementPaymentStripe) formElement).setCard(mCardInputWidget);
    }
}
