package com.galrodor.resortnavigator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.hunts.StepDetailActivity;
import com.galrodor.resortnavigator.hunts.StepList;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.utils.UploadFileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TakePictureActivityTest {

    /** J31 through the hunt's photo step: take a picture, upload it, store its URL, complete. */
    @Test
    public void photoStepTakesUploadsAndCompletes() throws Exception {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
        String uid = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        Application app = (Application) TestSupport.context();
        // the device: a camera app, and the guest allows the camera and storage
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Hunt hunt = TestSupport.read("location-data/sample-campground/hunts/lakeside-hunt").getValue(Hunt.class);
        Activity steps = Robolectric.buildActivity(Activity.class).setup().get();
        StepList.openActivity(2, hunt, steps, null);
        StepDetailActivity clue = Robolectric.buildActivity(StepDetailActivity.class,
                shadowOf(steps).getNextStartedActivity()).setup().get();
        TextView takePhoto = (TextView) ((LinearLayout) clue.findViewById(R.id.button_bar)).getChildAt(0);
        assertEquals("Take Photo", takePhoto.getText().toString());
        takePhoto.performClick();

        Intent pictureScreen = shadowOf(clue).getNextStartedActivity();
        TakePictureActivity picture = Robolectric.buildActivity(TakePictureActivity.class, pictureScreen).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent cameraIntent = shadowOf(picture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes where the provider's "pictures" path maps the URI
        assertEquals("pictures", output.getPathSegments().get(0));
        Files.write(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), photo);
        shadowOf(picture).receiveResult(cameraIntent, Activity.RESULT_OK, null);

        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadFileService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(UploadFileService.class, upload).create().startCommand(0, 1);
        TestSupport.idle();
        String stepPath = "user-written/sample-campground/hunts/lakeside-hunt/" + uid + "/-NhLake3SummitPhoto";
        String url = (String) TestSupport.read(stepPath + "/drawable").getValue();
        File stored = new File(app.getFilesDir(), "storage/user-written/sample-campground/hunts/lakeside-hunt/"
                + "-NhLake3SummitPhoto" + uid);
        assertEquals(Uri.fromFile(stored).toString(), url);
        assertArrayEquals(photo, Files.readAllBytes(stored.toPath()));

        LinearLayout bar = picture.findViewById(R.id.button_bar);
        bar.getChildAt(1).performClick();
        Intent share = shadowOf(picture).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The view from Ridge Trail #PineLakeHunt", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(output, share.getParcelableExtra(Intent.EXTRA_STREAM));
        bar.getChildAt(0).performClick();
        assertEquals(output, shadowOf(picture).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        bar.getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
        Intent result = shadowOf(picture).getResultIntent();
        assertEquals("user-written/sample-campground/hunts/lakeside-hunt/", result.getStringExtra("firebaseStoragePath"));
        shadowOf(clue).receiveResult(pictureScreen, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals(true, TestSupport.read(stepPath + "/completed").getValue());
        assertTrue(clue.isFinishing());
        assertTrue(shadowOf(clue).getResultIntent().getBooleanExtra("completed", false));
    }
}
