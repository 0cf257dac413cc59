/*
 * Checks the contact list opened from the "41-contacts" menu item: which e-mail and form icons
 * each row shows, that tapping them starts a mailto intent or the office's CustomFormActivity with
 * its address, and that a reused row hides the phone for a contact without one.
 */
package com.galrodor.resortnavigator.contactinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    @Test
    public void contactListShowsBothAndOpensTheOfficeForm() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        Intent intent = ScreenSupport.menuItemIntent("main-menu", "41-contacts", location);
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(activity), "Front Office", "Dana Reyes", "Activities Director");

        // The row is two levels above the title text, so icons are looked up from there.
        View office = (View) ScreenSupport.withText(activity, "Front Office").getParent().getParent();
        View dana = (View) ScreenSupport.withText(activity, "Dana Reyes").getParent().getParent();
        // the office has a form and still shows its e-mail; Dana has only e-mail
        assertEquals(View.VISIBLE, office.findViewById(R.id.list_email_icon).getVisibility());
        assertEquals(View.GONE, dana.findViewById(R.id.list_form_icon).getVisibility());
        dana.findViewById(R.id.list_email_icon).performClick();
        // The e-mail icon starts an intent whose data is a mailto URI for that contact.
        assertEquals("mailto:activities@pine-lake.example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        office.findViewById(R.id.list_form_icon).performClick();
        Intent formIntent = shadowOf(activity).getNextStartedActivity();
        // The form intent carries the office's address as additionalEmail, which the form receives
        // along with its own fields.
        assertEquals("office@pine-lake.example.com", formIntent.getStringExtra("additionalEmail"));
        CustomFormActivity form = Robolectric.buildActivity(CustomFormActivity.class, formIntent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(form), "Ask the Front Office");
    }

    /** A row that showed a contact's number shows no number for a contact without one. */
    @Test
    public void recycledRowShowsNoPhoneForAContactWithout() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class,
                ScreenSupport.menuItemIntent("main-menu", "41-contacts", location)).setup().get();
        RecyclerView list = ScreenSupport.layout((RecyclerView) activity.findViewById(R.id.recycler_view));
        ContactInfoAdapter adapter = (ContactInfoAdapter) list.getAdapter();
        // One holder is bound twice, first to a contact that shows a number, then to one without,
        // as a recycled row would be.
        ContactInfoAdapter.MyHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0, adapter.getItem(0));
        ContactInfo noPhone = adapter.getItem(1);
        // The phone is cleared before binding so the second bind meets the no-phone case.
        noPhone.setPhone(null);
        adapter.onBindViewHolder(holder, 1, noPhone);

        assertEquals(View.GONE, holder.phoneTextView.getVisibility());
        assertEquals(View.GONE, holder.phoneImageView.getVisibility());
    }
}
