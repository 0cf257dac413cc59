/*
 * Selects the river-resort community, reads the main-menu node under FirebaseUtils' location
 * reference once, and checks that it holds one child and that the stored location id now reads
 * river-resort.
 */
package com.galrodor.resortnavigator.utils;

import static org.junit.Assert.assertEquals;

import com.galrodor.resortnavigator.TestSupport;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUtilsTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
    }

    @Test
    public void selectedCommunityMovesTheLocationRef() {
        TestSupport.selectCommunity("river-resort");
        // This is a one-slot array because the anonymous listener may only capture effectively
        // final locals. menu[0] stays null unless onDataChange has run by the time idle returns,
        // and then getChildrenCount throws a NullPointerException.
        final DataSnapshot[] menu = new DataSnapshot[1];
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("main-menu")
                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        menu[0] = dataSnapshot;
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    }
                });
        TestSupport.idle();
        assertEquals(1, menu[0].getChildrenCount());
        assertEquals("river-resort", FirebaseUtils.getCampgroundLocationId(TestSupport.context()));
    }
}
