package com.galrodor.resortnavigator.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    private CampgroundLocation mLocation;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mLocation = TestSupport.selectCommunity("sample-campground");
    }

    @Test
    public void lodgingListOpensDetailWithRatesAndPhotos() {
        Intent listIntent = ScreenSupport.menuItemIntent("main-menu", "40-lodging", mLocation);
        ReservationsActivity list = Robolectric.buildActivity(ReservationsActivity.class, listIntent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(list), "Cabin - Lakeside", "$129.00", "Yurt - Pine Grove", "$69.00");

        ((View) ScreenSupport.withText(list, "Cabin - Lakeside").getParent()).performClick();
        Intent detailIntent = ScreenSupport.nextStarted(list);
        assertEquals(ReservationDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ReservationDetailActivity detail = Robolectric.buildActivity(ReservationDetailActivity.class, detailIntent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(detail), "$129.00 per night", "$15.00 per pet per night", "$780.00 per week");

        ScreenSupport.withText(detail, detail.getString(R.string.reserve)).performClick();
        assertEquals("https://example.com/pine-lake/reserve/lakeside",
                shadowOf(detail).getNextStartedActivity().getDataString());

        ScreenSupport.withText(detail, detail.getString(R.string.label_photos)).performClick();
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Photos Dialog");
        assertNotNull(dialog);
        View dialogView = dialog.getView();
        SimpleDraweeView drawee = dialogView.findViewById(R.id.drawee);
        assertTrue(drawee.getController().toString().contains("lakeside-deck.jpg"));
        dialogView.findViewById(R.id.button_right).performClick();
        assertTrue(drawee.getController().toString().contains("lakeside-kitchen.jpg"));
        dialogView.findViewById(R.id.button_left).performClick();
        dialogView.findViewById(R.id.button_left).performClick();
        // left of the first photo is the last
        assertTrue(drawee.getController().toString().contains("lakeside-bedroom.jpg"));
    }

    @Test
    public void reservationByPathOffersItsFormAndShowsItsOwnImage() {
        // A detail button or booking opens a lodging by its path (the "reservation" action)
        Intent intent = ResortNavigatorUtils.getActionIntent(
                "reservation", "lodging/pine-yurt", TestSupport.context());
        com.galrodor.resortnavigator.detail.ReservationDetailActivity detail = Robolectric.buildActivity(
                com.galrodor.resortnavigator.detail.ReservationDetailActivity.class, intent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(detail), "Yurt - Pine Grove", "$69.00 per night", detail.getString(R.string.no_pets));
        // the header shows the lodging's bundled picture, not the default header
        SimpleDraweeView header = detail.findViewById(R.id.expandedImage);
        assertTrue(header.getController().toString(),
                header.getController().toString().contains("uri=res:/" + R.drawable.vintage_camper + ","));

        ScreenSupport.withText(detail, detail.getString(R.string.reserve)).performClick();
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertEquals(CustomFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("yurt-request", form.getStringExtra("formId"));
    }
}
