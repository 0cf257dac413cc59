/*
 * Shows an image element as a row. bind sets the title text, hides the title when it is empty, and
 * loads the picture from the element's value, read as a URI.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Row of an image: the picture at the element's value, under its title when it has one.
 */
public class FormElementImageViewHolder extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;
    private SimpleDraweeView mImageView;

    public FormElementImageViewHolder(View v, ReloadListener reloadListener) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mImageView = v.findViewById(R.id.formElementImage);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mTextViewTitle.setText(formElement.getTitle());
        // GONE rather than INVISIBLE, so an empty title takes no space above the picture.
        mTextViewTitle.setVisibility(formElement.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
        // An empty value passes null, which clears the picture, so a reused row does not keep
        // showing the image of the element it showed before.
        mImageView.setImageURI(formElement.getValue().isEmpty() ? null
                : Uri.parse(formElement.getValue()));
    }
}
