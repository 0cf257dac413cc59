/*
 * Shows a business's special description as HTML in a web view, titled with the business name and
 * read from the "business-type" fragment argument.
 */
package com.galrodor.resortnavigator.business;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Business;

public class SpecialDialog extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_special, container, false);

        // With no arguments, or no business under that key, the inflated layout is returned with
        // nothing filled in.
        if (getArguments() != null) {
            Business business = getArguments().getParcelable("business-type");

            if (business != null) {
                WebView webView = view.findViewById(R.id.special_description_web_view);

                webView.loadData(business.getSpecialDescription(), "text/html; charset=UTF-8", null);

                getDialog().setTitle(business.getTitle());
            }
        }

        return view;
    }
}
