/*
 * Shows a dialog that pages through the Photo list passed in the arguments under "photos", loading
 * each photo's URL into a Fresco SimpleDraweeView. The position on screen is kept in imageIndex,
 * which both click listeners share and which wraps around at either end of the list. Arrow icons
 * appear when the dialog opens and again after each tap, then fade out through displayNavigation
 * and fadeOutAndHideImage. When the arguments or the list are absent, the dialog is dismissed and
 * the inflated view is returned with no listeners attached.
 */
package com.galrodor.resortnavigator.reservations;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Photo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class PhotoDialog extends DialogFragment {
    /**
     * Index into the photo list of the image on screen; it starts at the first photo and only the
     * two click listeners change it.
     */
    private int imageIndex = 0;
    /**
     * The arrow icons are kept as fields so that the click listeners can show them again.
     */
    private ImageView navigate_left;
    private ImageView navigate_right;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_photos, container, false);

        if (getArguments() != null) {
            final ArrayList<Photo> photos = getArguments().getParcelableArrayList("photos");

            if (photos != null) {
                getDialog().setTitle(getString(R.string.dialog_photos_title));
                navigate_left = view.findViewById(R.id.navigate_left);
                navigate_right = view.findViewById(R.id.navigate_right);
                final RelativeLayout buttonLeft = view.findViewById(R.id.button_left);
                final RelativeLayout buttonRight = view.findViewById(R.id.button_right);

                // The first photo is shown at once, because imageIndex is still 0 at this point.
                final Uri uri = Uri.parse(photos.get(imageIndex).getUrl());
                final SimpleDraweeView draweeView = view.findViewById(R.id.drawee);
                draweeView.setImageURI(uri);

                // Both arrows are shown on open, so the user sees both directions before they
                // fade.
                displayNavigation(navigate_left);
                displayNavigation(navigate_right);

                buttonLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves back one photo and wraps: with 3 photos, a left tap at index 0
                        // moves to index 2.
                        if(imageIndex != 0){
                            imageIndex = imageIndex - 1;
                        }else{
                            imageIndex = photos.size() - 1;
                        }
                        Uri uri = Uri.parse(photos.get(imageIndex).getUrl());
                        draweeView.setImageURI(uri);
                        // Only the left arrow is shown again, marking the direction just taken.
                        displayNavigation(navigate_left);
                    }
                });

                buttonRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves forward one photo and wraps: with 3 photos, a right tap at index 2
                        // moves back to index 0.
                        if(imageIndex < photos.size() - 1){
                            imageIndex = imageIndex + 1;
                        }else{
                            imageIndex = 0;
                        }
                        Uri uri = Uri.parse(photos.get(imageIndex).getUrl());
                        draweeView.setImageURI(uri);
                        displayNavigation(navigate_right);
                    }
                });

            }else {
                // With no photo list the dialog closes, but a view is still returned below because
                // onCreateView must return one.
                getDialog().dismiss();
            }
        }  else{
            getDialog().dismiss();
        }

        return view;
    }

    /**
     * Makes the arrow visible and, 500 ms later, starts its fade on the thread that called this
     * method; a tap within those 500 ms posts a second fade through a new Handler.
     */
    private void displayNavigation(final ImageView iv)  {

        iv.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               fadeOutAndHideImage(iv);
            }
        }, 500);
    }

    private void fadeOutAndHideImage(final ImageView img)
    {
        // Fades alpha from 1 to 0 over 1000 ms on an accelerating curve, so the arrow stays
        // visible at first and then disappears quickly.
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            // A view animation does not change visibility itself, so the arrow is set to GONE at
            // the end to keep it hidden afterwards.
            public void onAnimationEnd(Animation animation)
            {
                img.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });

        img.startAnimation(fadeOut);
    }
}
