package com.galrodor.resortnavigator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.store.Screens;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampsiteDeliveryTest {

    @Test
    public void deliveryListOpensItsDetailAndItsOrderForm() {
        TestSupport.loadData();
        String uid = TestSupport.signIn("kim@example.com", "Kim Lee");
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        Intent intent = Screens.menuItemIntent("main-menu", "51-deliveries", location);
        CampsiteDeliveryActivity list = Robolectric.buildActivity(CampsiteDeliveryActivity.class, intent).setup().get();
        Screens.assertShows(Screens.texts(list), "Propane Refill", "$22.50", "Firewood to Your Site", "$8.00");

        ((View) Screens.withText(list, "Propane Refill").getParent()).performClick();
        CampsiteDeliveryDetailActivity detail = Robolectric.buildActivity(CampsiteDeliveryDetailActivity.class,
                Screens.started(list)).setup().get();
        Screens.assertShows(Screens.texts(detail), "$22.50 each", "Pickup", "Within the hour", "(+$10.00)");
        SimpleDraweeView header = detail.findViewById(R.id.expandedImage);
        assertTrue(header.getController().toString().contains("uri=res:/" + R.drawable.vintage_services + ","));

        // the order goes through the delivery's form, where the guest picks the pickup
        Screens.withText(detail, detail.getString(R.string.order)).performClick();
        Intent formIntent = Screens.started(detail);
        assertEquals("propane-order", formIntent.getStringExtra("formId"));
        CustomFormActivity form = Robolectric.buildActivity(CustomFormActivity.class, formIntent).setup().get();
        Screens.texts(form);
        Screens.type(form, "Name", "Kim Lee");
        Screens.type(form, "Site", "A12");
        Screens.choose(form, "Pickup", "Within the hour");
        Screens.withText(form, form.getString(R.string.form_custom_submit)).performClick();
        TestSupport.idle();
        DataSnapshot entry = TestSupport.read("user-written/sample-campground/forms/propane-order")
                .getChildren().iterator().next();
        assertEquals(uid, entry.child("uid").getValue());
        assertTrue(entry.child("values").getValue().toString().contains("Within the hour"));
    }
}
