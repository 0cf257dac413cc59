/*
 * Exercises TakePictureActivity opened from a hunt's step: choosing camera or gallery in a source
 * dialog, uploading through UploadFileService, sharing, retaking, and handing the result back to
 * StepDetailActivity. setUp builds the step screen, taps its first button and builds the picture
 * screen from the intent that tap started, so each test begins at the source dialog.
 * assertUploaded runs the service the screen started and compares the stored copy and the URL
 * written to the database with PHOTO. pickFromGallery registers Gallery under MediaStore's
 * authority so the screen's query for the picked URI yields a real file path.
 */
package com.galrodor.resortnavigator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.hunts.StepDetailActivity;
import com.galrodor.resortnavigator.hunts.StepList;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.utils.UploadFileService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TakePictureActivityTest {

    /**
     * Prefix shared by the storage path the screen returns and the database entries; the user id
     * and the step key follow it.
     */
    private static final String FOLDER = "user-written/sample-campground/hunts/lakeside-hunt/";
    /**
     * Bytes written as the picture; the tests only compare them byte for byte with the uploaded
     * copy.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private Application mApp;
    private String mUid;
    private StepDetailActivity mClue;
    /**
     * Intent the step screen started; later tests copy it and change extras to open variants of
     * the picture screen.
     */
    private Intent mPictureScreen;
    private TakePictureActivity mPicture;

    /** The hunt's photo step, its Take Photo button tapped on a device with a camera. */
    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has its own folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a static field, so it is read with a null receiver once access is allowed.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
        mUid = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        mApp = (Application) TestSupport.context();
        // the device: a camera app, and the guest allows the camera and storage
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an app for the capture intent so it resolves on the emulated device.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Granted before the screen opens, so no permission request interrupts the flow.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Hunt hunt = TestSupport.read("location-data/sample-campground/hunts/lakeside-hunt").getValue(Hunt.class);
        // A bare host activity only catches the intent StepList starts; the step screen is then
        // built from that intent.
        Activity steps = Robolectric.buildActivity(Activity.class).setup().get();
        StepList.openActivity(2, hunt, steps, null);
        mClue = Robolectric.buildActivity(StepDetailActivity.class, shadowOf(steps).getNextStartedActivity())
                .setup().get();
        // The step's first bar button must be Take Photo for the rest of the setup to be valid.
        TextView takePhoto = (TextView) ((LinearLayout) mClue.findViewById(R.id.button_bar)).getChildAt(0);
        assertEquals("Take Photo", takePhoto.getText().toString());
        takePhoto.performClick();
        mPictureScreen = shadowOf(mClue).getNextStartedActivity();
        mPicture = Robolectric.buildActivity(TakePictureActivity.class, mPictureScreen).setup().get();
    }

    /** J31: take a picture, upload it, store its URL, share or retake, complete the step. */
    @Test
    public void photoStepTakesUploadsAndCompletes() throws Exception {
        // Item 0 of the source dialog is the camera, as the capture intent that follows shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent cameraIntent = shadowOf(mPicture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        // The screen supplies where the camera must write; its last segment is the file name in
        // the external pictures folder.
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes where the provider's "pictures" path maps the URI
        assertEquals("pictures", output.getPathSegments().get(0));
        // The test writes the file itself, doing the camera app's part before the result is
        // delivered.
        Files.write(new File(mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())
                .toPath(), PHOTO);
        // A camera result has no data intent; the screen must read the picture from the file it
        // asked for.
        shadowOf(mPicture).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        assertUploaded();

        LinearLayout bar = mPicture.findViewById(R.id.button_bar);
        // Child 1 of the bar shares: the started intent wraps the real share intent in
        // EXTRA_INTENT, which carries the caption and the same output URI.
        bar.getChildAt(1).performClick();
        Intent share = shadowOf(mPicture).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The view from Ridge Trail #PineLakeHunt", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(output, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Child 0 retakes and reuses the same output URI rather than creating a new one.
        bar.getChildAt(0).performClick();
        assertEquals(output, shadowOf(mPicture).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Child 2 finishes the screen with RESULT_OK and the storage folder as
        // firebaseStoragePath.
        bar.getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mPicture).getResultCode());
        Intent result = shadowOf(mPicture).getResultIntent();
        assertEquals(FOLDER, result.getStringExtra("firebaseStoragePath"));
        // Delivering that result to the step screen marks the step completed in the database and
        // closes it with completed set to true.
        shadowOf(mClue).receiveResult(mPictureScreen, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals(true, TestSupport.read(FOLDER + mUid + "/-NhLake3SummitPhoto/completed").getValue());
        assertTrue(mClue.isFinishing());
        assertTrue(shadowOf(mClue).getResultIntent().getBooleanExtra("completed", false));
    }

    /** J31 from the gallery: the picked file is uploaded and its path returned. */
    @Test
    public void pickedPictureIsUploadedAndReturned() throws Exception {
        File picked = pickFromGallery(mPicture);
        assertUploaded();

        ((LinearLayout) mPicture.findViewById(R.id.button_bar)).getChildAt(2).performClick();
        // A picked picture returns the path of the file the gallery pointed at, not a content URI.
        assertEquals(picked.getAbsolutePath(), shadowOf(mPicture).getResultIntent().getStringExtra("imagePath"));
    }

    /** Opened with the picture already taken, its share hands the other app a content URI. */
    @Test
    public void takenPictureIsSharedThroughTheProvider() {
        // A drawable extra opens the screen with the picture already taken, so its share goes
        // straight out without the source dialog.
        TakePictureActivity taken = Robolectric.buildActivity(TakePictureActivity.class,
                new Intent(mPictureScreen).putExtra("drawable", "https://example.com/pine-lake/photos/summit.jpg")).setup().get();
        ((LinearLayout) taken.findViewById(R.id.button_bar)).getChildAt(1).performClick();
        Intent share = shadowOf(taken).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** A picture picked for a caller that names no file is stored under the picked file's name. */
    @Test
    public void pickedPictureWithoutAFileNameKeepsItsOwnName() throws Exception {
        Intent unnamed = new Intent(mPictureScreen);
        // Without fileName the upload path ends in the picked file's own name, IMG_0042.jpg.
        unnamed.removeExtra("fileName");
        pickFromGallery(Robolectric.buildActivity(TakePictureActivity.class, unnamed).setup().get());
        assertEquals(FOLDER + "IMG_0042.jpg", shadowOf(mApp).getNextStartedService().getStringExtra("firebaseStoragePath"));
    }

    /** Picks IMG_0042.jpg through the screen's source dialog and the gallery stand-in. */
    private File pickFromGallery(TakePictureActivity screen) throws Exception {
        // Written to the cache folder so Gallery can hand its absolute path back.
        File picked = new File(mApp.getCacheDir(), "IMG_0042.jpg");
        Files.write(picked.toPath(), PHOTO);
        // Set before the provider is registered, since Gallery answers every query from this
        // static field.
        Gallery.sPicked = picked;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // This URI's authority is MediaStore's, under which Gallery was just registered, so the
        // screen's lookup reaches Gallery.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        return picked;
    }

    /** Runs the upload the screen started; the copy and its URL must match the picture. */
    private void assertUploaded() throws Exception {
        // Takes the service intent the screen started, so each upload must be checked exactly
        // once.
        Intent upload = shadowOf(mApp).getNextStartedService();
        assertEquals(UploadFileService.class.getName(), upload.getComponent().getClassName());
        // Creates the service and runs one start command with flags 0 and start id 1, in the
        // test's own process.
        Robolectric.buildService(UploadFileService.class, upload).create().startCommand(0, 1);
        TestSupport.idle();
        // The stored copy lies under the files folder at "storage/" plus the prefix, the step key
        // and the user id joined with no separator.
        File stored = new File(mApp.getFilesDir(), "storage/" + FOLDER + "-NhLake3SummitPhoto" + mUid);
        assertEquals(Uri.fromFile(stored).toString(),
                TestSupport.read(FOLDER + mUid + "/-NhLake3SummitPhoto/drawable").getValue());
        assertArrayEquals(PHOTO, Files.readAllBytes(stored.toPath()));
    }

    /** The device's gallery: every picture it is asked about is the one file picked. */
    public static class Gallery extends ContentProvider {
        static File sPicked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The caller's projection becomes the cursor's columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row has one value, so this works only for one-column projections;
            // MatrixCursor.addRow rejects a row whose length differs from the column count.
            cursor.addRow(new Object[]{sPicked.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported with the same type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing; the tests only query this provider.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
