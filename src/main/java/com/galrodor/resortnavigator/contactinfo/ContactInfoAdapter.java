/*
 * Binds contact records from a Firebase query to rows showing name, position and up to three
 * actions: phone, email and a custom form. The phone appears as an icon when
 * ResortNavigatorUtils.manageCallButton returns true and as plain text otherwise. The email icon
 * depends on whether a form key exists and on the displayEmail flag, and the form icon opens
 * CustomFormActivity. The context used by the click handlers is captured in onCreateViewHolder,
 * which must run before any bind.
 */
package com.galrodor.resortnavigator.contactinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.ContactInfo;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

/**
 * Binds contact info entries to list rows.
 */
 class ContactInfoAdapter  extends FirebaseRecyclerAdapter<ContactInfo, ContactInfoAdapter.MyHolder> {

    ContactInfoAdapter(@NonNull FirebaseRecyclerOptions<ContactInfo> options) {
        super(options);
    }

    /**
     * Set from the parent in onCreateViewHolder and used for the call button setup, analytics
     * logging and starting activities.
     */
    private Context mContext;

    @Override
    protected void onBindViewHolder(ContactInfoAdapter.MyHolder holder, int position, final ContactInfo model) {
        // Name
        holder.nameTextView.setText(model.getName());

        // Position
        holder.positionTextView.setText(model.getPosition());

        // Phone
        if (!TextUtils.isEmpty(model.getPhone())) {
            // A true result shows the icon and hides the number text. False falls back to showing
            // the raw number.
            if (ResortNavigatorUtils.manageCallButton(model.getPhone(), mContext, holder.phoneImageView, model.getName())) {
                holder.phoneTextView.setVisibility(View.GONE);
                holder.phoneImageView.setVisibility(View.VISIBLE);
            } else {
                holder.phoneTextView.setText(model.getPhone());
                holder.phoneTextView.setVisibility(View.VISIBLE);
                holder.phoneImageView.setVisibility(View.GONE);
            }
        } else {
            // A null or empty phone hides both views, so a recycled row never keeps a previous
            // contact's number.
            holder.phoneTextView.setVisibility(View.GONE);
            holder.phoneImageView.setVisibility(View.GONE);
        }

        // If email is available and no form is available or we have form and want to display email, show it
        if (!TextUtils.isEmpty(model.getEmail()) && (TextUtils.isEmpty(model.getFormKey()) || model.isDisplayEmail())) {
            // For example, with an email set, form key "f1" and displayEmail false, this icon
            // stays hidden and only the form icon shows. The form still receives the email as
            // additionalEmail.
            holder.emailImageView.setVisibility(View.VISIBLE);
            holder.emailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseUtils.logViewItemEvent("email_click", model.getName(), mContext);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The address is appended to "mailto:" as-is, so the mail app gets whatever
                    // string the record holds.
                    intent.setData(Uri.parse("mailto:" + model.getEmail())); // or just "mailto:" for blank

                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.emailImageView.setVisibility(View.GONE);
        }

        // The form icon is decided independently of the email condition; any non-empty form key
        // shows it.
        if (!TextUtils.isEmpty(model.getFormKey()))
        {
            holder.formImageView.setVisibility(View.VISIBLE);
            holder.formImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseUtils.logViewItemEvent("form_click", model.getName(), mContext);

                    Intent i = new Intent(mContext, CustomFormActivity.class);
                    i.putExtra("formId", model.getFormKey());
                    // When the contact has no email, this extra carries that null or empty value
                    // through unchanged.
                    i.putExtra("additionalEmail", model.getEmail());
                    mContext.startActivity(i);
                }
            });
        } else {
            holder.formImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public ContactInfoAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured here because the holder-binding callbacks are not given a context directly.
        mContext = parent.getContext();
        View customView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false);
        return new MyHolder(customView);
    }

    /**
     * Caches the row's views once per inflated layout so each bind only sets text, visibility and
     * listeners.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView positionTextView;
        TextView phoneTextView;
        ImageView phoneImageView;
        ImageView emailImageView;
        ImageView formImageView;

        MyHolder(View v) {
            super(v);

            nameTextView = v.findViewById(R.id.list_name);
            positionTextView = v.findViewById(R.id.list_position);
            phoneTextView = v.findViewById(R.id.list_phone);
            phoneImageView = v.findViewById(R.id.list_phone_icon);
            emailImageView = v.findViewById(R.id.list_email_icon);
            formImageView = v.findViewById(R.id.list_form_icon);
        }
    }
}
