/*
 * Shows an on/off element as a switch that reflects getIsTrue. Each change reaches the
 * ReloadListener through updateBool, with the row's adapter position. The two labels only set the
 * switch, so their changes travel through the same listener as a flip of the switch itself.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementSwitch;

/**
 * Row of an on/off switch between its "no" and "yes" labels; tapping a label sets the switch to
 * it.
 */
public class FormElementSwitchViewHolder extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;
    private SwitchCompat mSwitch;
    private ReloadListener mReloadListener;

    public FormElementSwitchViewHolder(View v, ReloadListener reloadListener) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mSwitch = v.findViewById(R.id.formElementSwitch);
        mReloadListener = reloadListener;
        v.findViewById(R.id.formElementNegativeText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setChecked fires the listener only when the state changes, so tapping the label
                // that matches the current state sends nothing.
                mSwitch.setChecked(false);
            }
        });
        v.findViewById(R.id.formElementPositiveText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSwitch.setChecked(true);
            }
        });
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mTextViewTitle.setText(formElement.getTitle());
        // The listener is set after the state, so showing the element is not taken for a change
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(((FormElementSwitch) formElement).getIsTrue());
        // A new listener is set on each bind. It reads getAdapterPosition when it fires, so each
        // update goes to the row's current position.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mReloadListener.updateBool(getAdapterPosition(), isChecked);
            }
        });
    }
}
