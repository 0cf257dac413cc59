package com.galrodor.resortnavigator.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.store.Screens;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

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
        Intent listIntent = Screens.menuItemIntent("main-menu", "40-lodging", mLocation);
        ReservationsActivity list = Robolectric.buildActivity(ReservationsActivity.class, listIntent).setup().get();
        List<String> rows = Screens.texts(list);
        assertTrue(rows.toString(), rows.contains("Cabin - Lakeside"));
        assertTrue(rows.toString(), rows.contains("$129.00"));
        assertTrue(rows.toString(), rows.contains("Yurt - Pine Grove"));
        assertTrue(rows.toString(), rows.contains("$69.00"));

        ((View) Screens.withText(list, "Cabin - Lakeside").getParent()).performClick();
        Intent detailIntent = Screens.started(list);
        assertEquals(ReservationDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ReservationDetailActivity detail = Robolectric.buildActivity(ReservationDetailActivity.class, detailIntent).setup().get();
        List<String> shown = Screens.texts(detail);
        assertTrue(shown.toString(), shown.contains("$129.00 per night"));
        assertTrue(shown.toString(), shown.contains("$15.00 per pet per night"));
        assertTrue(shown.toString(), shown.contains("$780.00 per week"));

        Screens.withText(detail, detail.getString(com.galrodor.resortnavigator.R.string.reserve)).performClick();
        assertEquals("https://example.com/pine-lake/reserve/lakeside",
                shadowOf(detail).getNextStartedActivity().getDataString());

        Screens.withText(detail, detail.getString(com.galrodor.resortnavigator.R.string.label_photos)).performClick();
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Photos Dialog");
        assertNotNull(dialog);
        View dialogView = dialog.getView();
        SimpleDraweeView drawee = dialogView.findViewById(com.galrodor.resortnavigator.R.id.drawee);
        assertTrue(drawee.getController().toString().contains("lakeside-deck.jpg"));
        dialogView.findViewById(com.galrodor.resortnavigator.R.id.button_right).performClick();
        assertTrue(drawee.getController().toString().contains("lakeside-kitchen.jpg"));
        dialogView.findViewById(com.galrodor.resortnavigator.R.id.button_left).performClick();
        dialogView.findViewById(com.galrodor.resortnavigator.R.id.button_left).performClick();
        // left of the first photo is the last
        assertTrue(drawee.getController().toString().contains("lakeside-bedroom.jpg"));
    }

    @Test
    public void reservationByPathOffersItsFormAndShowsItsOwnImage() {
        // A detail button or booking opens a lodging by its path (the "reservation" action)
        Intent intent = com.galrodor.resortnavigator.utils.ResortNavigatorUtils.getActionIntent(
                "reservation", "lodging/pine-yurt", TestSupport.context());
        com.galrodor.resortnavigator.detail.ReservationDetailActivity detail = Robolectric.buildActivity(
                com.galrodor.resortnavigator.detail.ReservationDetailActivity.class, intent).setup().get();
        List<String> shown = Screens.texts(detail);
        assertTrue(shown.toString(), shown.contains("Yurt - Pine Grove"));
        assertTrue(shown.toString(), shown.contains("$69.00 per night"));
        assertTrue(shown.toString(), shown.contains(detail.getString(com.galrodor.resortnavigator.R.string.no_pets)));
        // the header shows the lodging's bundled picture, not the default header
        SimpleDraweeView header = detail.findViewById(com.galrodor.resortnavigator.R.id.expandedImage);
        assertTrue(header.getController().toString(),
                header.getController().toString().contains("uri=res:/" + com.galrodor.resortnavigator.R.drawable.vintage_camper + ","));

        Screens.withText(detail, detail.getString(com.galrodor.resortnavigator.R.string.reserve)).performClick();
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertEquals(com.galrodor.resortnavigator.forms.CustomFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("yurt-request", form.getStringExtra("formId"));
    }
}
