package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesLoad() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("resort-navigator", ctx.getString(R.string.app_db));
    }
}
