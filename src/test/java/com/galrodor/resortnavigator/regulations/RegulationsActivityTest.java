/*
 * Checks the regulations screen for two communities in the sample data. For the first, the list
 * has three rows including a named rule, and the download-all button starts a view intent for that
 * community's document. For the second, which has no document, the button is gone.
 */
package com.galrodor.resortnavigator.regulations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegulationsActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
    }

    /**
     * J20: the regulations are listed, and "download all" opens the community's regulations
     * document; a community without one shows no such button.
     */
    @Test
    public void regulationsWithDownloadAllOnlyWhenTheCommunityHasADocument() {
        TestSupport.selectCommunity("sample-campground");
        RegulationsActivity regulations = Robolectric.buildActivity(RegulationsActivity.class,
                ScreenSupport.tapMenu("Regulations")).setup().get();
        RecyclerView list = ScreenSupport.layout((RecyclerView) regulations.findViewById(R.id.recycler_view));
        // Three is the number of regulation entries in the sample community's data, so editing
        // that data changes this count.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(ScreenSupport.find(list, "Campfires"));

        View downloadAll = regulations.findViewById(R.id.download_all);
        assertEquals(View.VISIBLE, downloadAll.getVisibility());
        downloadAll.performClick();
        // Robolectric records started activities instead of launching them, so the click's intent
        // is read back here and checked.
        Intent document = shadowOf(regulations).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("https://example.com/pine-lake/regulations.pdf", document.getDataString());

        TestSupport.selectCommunity("river-resort");
        // This activity is built with no intent extras after the community is switched, so the
        // button's visibility depends only on the selected community.
        RegulationsActivity other = Robolectric.buildActivity(RegulationsActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.download_all).getVisibility());
    }
}
