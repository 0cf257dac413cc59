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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampsiteDeliveryTest {

    @Test
    public void deliveryListOpensItsDetailAndItsOrderForm() {
        TestSupport.loadData();
        String uid = TestSupport.signIn("kim@example.com", "Kim Lee");
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        Intent intent = Screens.menuItemIntent("main-menu", "51-deliveries", location);
        CampsiteDeliveryActivity list = Robolectric.buildActivity(CampsiteDeliveryActivity.class, intent).setup().get();
        List<String> rows = Screens.texts(list);
        assertTrue(rows.toString(), rows.contains("Propane Refill"));
        assertTrue(rows.toString(), rows.contains("$22.50"));
        assertTrue(rows.toString(), rows.contains("Firewood to Your Site"));
        assertTrue(rows.toString(), rows.contains("$8.00"));

        ((View) Screens.withText(list, "Propane Refill").getParent()).performClick();
        CampsiteDeliveryDetailActivity detail = Robolectric.buildActivity(CampsiteDeliveryDetailActivity.class,
                Screens.started(list)).setup().get();
        List<String> shown = Screens.texts(detail);
        assertTrue(shown.toString(), shown.contains("$22.50 each"));
        assertTrue(shown.toString(), shown.contains("Pickup"));
        assertTrue(shown.toString(), shown.contains("Within the hour"));
        assertTrue(shown.toString(), shown.contains("(+$10.00)"));
        SimpleDraweeView header = detail.findViewById(R.id.expandedImage);
        assertTrue(header.getController().toString().contains("uri=res:/" + R.drawable.vintage_services + ","));

        // the order goes through the delivery's form, where the guest picks the pickup
        Screens.withText(detail, detail.getString(R.string.order)).performClick();
        Intent formIntent = Screens.started(detail);
        assertEquals("propane-order", formIntent.getStringExtra("formId"));
        CustomFormActivity form = Robolectric.buildActivity(CustomFormActivity.class, formIntent).setup().get();
        Screens.texts(form);
        typeInto(form, "Name", "Kim Lee");
        typeInto(form, "Site", "A12");
        ((View) Screens.withText(form, "Pickup").getParent()).findViewById(R.id.formElementValue).performClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.idle();
        Screens.withText(form, form.getString(R.string.form_custom_submit)).performClick();
        TestSupport.idle();
        DataSnapshot entry = TestSupport.read("user-written/sample-campground/forms/propane-order")
                .getChildren().iterator().next();
        assertEquals(uid, entry.child("uid").getValue());
        assertTrue(entry.child("values").getValue().toString().contains("Within the hour"));
    }

    private static void typeInto(CustomFormActivity form, String title, String text) {
        ((android.widget.EditText) ((View) Screens.withText(form, title).getParent())
                .findViewById(R.id.formElementValue)).setText(text);
    }
}
