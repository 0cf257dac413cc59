/*
 * Lets the user take a photo with the camera or pick one from the gallery, shows it in a Fresco
 * view, starts UploadFileService to upload the file, and returns the image path to the caller.
 * onCreate reads the launch extras and checks permissions. It then either shows a supplied
 * drawable with the action buttons at once, or opens the photo-source dialog, which may wait until
 * onRequestPermissionsResult has both permissions. onActivityResult handles the camera (5012) and
 * gallery (5018) results: it starts the upload, adds the buttons once and reloads the image.
 * mPhotoUri, mCurrentPhotoPath and fileName are shared by the capture, retake, share and complete
 * paths.
 */
package com.galrodor.resortnavigator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.galrodor.resortnavigator.utils.UploadFileService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class TakePictureActivity extends AppCompatActivity {

	/**
	 * Absolute path of the current photo: set by createImageFile for camera shots and from the
	 * MediaStore DATA column for gallery picks; read by galleryAddPic and the complete button.
	 */
	String mCurrentPhotoPath;
	/**
	 * URI that is displayed and shared: a FileProvider URI for camera or drawable images, the
	 * picked content URI for gallery images; cleared on retake.
	 */
	Uri mPhotoUri = null;
	Uri mDownloadUri = null;
	String firebaseStoragePath;
	String firebaseDbPath;
	String phonePath;
	String drawable;
	String fileName;
	File imagesFolder;
	int tag;
	String shareText;
	Boolean disableShare = false;
	double progress = 0;
	Context mContext;
	boolean completedClicked;

	SimpleDraweeView draweeView;

	StyleUtils styleUtils;

	/**
	 * Set to false when any check in onCreate fails; in that case onCreate skips the source dialog
	 * and the permission callbacks open it instead.
	 */
	private boolean permissionsGranted = true;
	/**
	 * Permission request codes, routed through checkPermission, requestPermission and
	 * onRequestPermissionsResult; they are separate from the activity request codes 5012 and 5018.
	 */
	private final int CAMERA_PERMISSION_RC = 5015;
	private final int STORAGE_PERMISSION_RC = 5016;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_picture);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		// Show the Up button in the action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		styleUtils = new StyleUtils(this);
		styleUtils.setToolbarAndBackground(myToolbar);

		//request camera and storage permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!checkPermission(CAMERA_PERMISSION_RC)) {
				permissionsGranted =false;
				requestPermission(CAMERA_PERMISSION_RC);
			}
		}
		if (!checkPermission(STORAGE_PERMISSION_RC)) {
			permissionsGranted =false;
			requestPermission(STORAGE_PERMISSION_RC);
		}

		// Kept for the Toasts shown in the permission callback.
		mContext = this;

		// Every extra is optional; a missing one leaves its field null, or 0 for tag.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (getIntent().hasExtra("firebaseStoragePath")) {
				firebaseStoragePath = bundle.getString("firebaseStoragePath");
			}
			if (getIntent().hasExtra("firebaseDbPath")) {
				firebaseDbPath = bundle.getString("firebaseDbPath");
			}
			if (getIntent().hasExtra("phonePath")) {
				phonePath = bundle.getString("phonePath");
			}
			if (getIntent().hasExtra("drawable")) {
				drawable = bundle.getString("drawable");
			}
			if (getIntent().hasExtra("fileName")) {
				fileName = bundle.getString("fileName");
			}
			if (getIntent().hasExtra("shareText")) {
				shareText = bundle.getString("shareText");
			}
			disableShare = bundle.getBoolean("disableShare", false);
			if (getIntent().hasExtra("tag")) {
				tag = bundle.getInt("tag");
			}
			if (getIntent().hasExtra("title")) {
				setTitle(bundle.getString("title"));
			}
		}

		draweeView = findViewById(R.id.drawee);

		// App-specific pictures directory; camera shots and drawable files live here under
		// fileName + ".jpg".
		imagesFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (!imagesFolder.exists()) {
			imagesFolder.mkdir();
		}
		File image = new File(imagesFolder.getAbsolutePath(), fileName + ".jpg");
		// With a drawable extra no picker is shown: mPhotoUri points at fileName.jpg so share and
		// retake act on that file, and the buttons appear immediately.
		if (drawable != null) {
			Uri resourceUri = mPhotoUri = FileProvider.getUriForFile(this, getPackageName(), image);
			draweeView.setImageURI(resourceUri);
			ResortNavigatorUtils.insertDrawable(drawable, draweeView);
			createButtons();
		} else if (permissionsGranted) {
			selectImageSource(this);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Backing out of the camera or gallery also leaves this screen.
		if (resultCode == RESULT_CANCELED) {
			//cancelled
			onBackPressed();
		} else if (resultCode == RESULT_OK) {
			// The DATA column turns a picked content URI into a file path the upload service can
			// read.
			String [] projection = {MediaStore.Images.Media.DATA};
			// Camera result from takePicture; the image is already written to the EXTRA_OUTPUT
			// file, so the result intent is not read.
			if (requestCode == 5012) {
				//take picture from camera
				galleryAddPic();

				//upload image to Firebase
				uploadImageToFirebase();
			} else if (requestCode == 5018) {
				if (data != null) {
					//take picture from gallery
					mPhotoUri = data.getData();
					if (mPhotoUri != null) {
						Cursor cursor = getContentResolver().query(mPhotoUri, projection, null, null, null);
						if (cursor != null) {
							// Takes the first row's DATA value as the picked file's path, used
							// both for the upload and as the returned imagePath.
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(projection[0]);
							String filePath = cursor.getString(columnIndex);
							mCurrentPhotoPath = filePath;
							uploadImageToFirebase(filePath);
							cursor.close();
						}
					}
				}
			}

			// Runs after either source; createButtons adds them only once.
			createButtons();

			// A retake writes to the same fileName, so mPhotoUri is unchanged; clearing the view
			// and evicting that URI from Fresco's cache makes the new image load instead of the
			// cached old one.
			draweeView.setImageURI("");
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			imagePipeline.evictFromCache(mPhotoUri);
			draweeView.setImageURI(mPhotoUri);
		}
	}

	/**
	 * Uploads the camera file imagesFolder/fileName.jpg, the same file createImageFile named,
	 * after logging an analytics event named "error_event" with the file name.
	 */
	private void uploadImageToFirebase() {
		if (mPhotoUri.getLastPathSegment() != null) {
			Bundle params = new Bundle();
			params.putString("uploadImageToFirebase", fileName);
			FirebaseAnalytics.getInstance(this).logEvent("error_event", params);
			String path = imagesFolder.getAbsolutePath() + "/" + fileName + ".jpg";
			uploadImageToFirebase(path);
		}
	}

	private void uploadImageToFirebase(String filePath) {
		Intent intent = new Intent(this, UploadFileService.class);
		intent.putExtra("path", filePath);
		// The storage path is used as a prefix; the file name (for a picked picture without one,
		// the picked file's name) is appended directly, so any separator must already end
		// firebaseStoragePath.
		intent.putExtra("firebaseStoragePath", firebaseStoragePath + (fileName != null ? fileName : new File(filePath).getName()));
		intent.putExtra("firebaseDbPath", firebaseDbPath);
		// The upload runs in UploadFileService; this activity does not wait for or observe its
		// outcome.
		startService(intent);
	}

	protected void createButtons() {
		LinearLayout buttonLayout = findViewById(R.id.button_bar);
		// The child-count check stops a second onActivityResult, after a retake, from adding
		// duplicate buttons.
		if (buttonLayout.getChildCount() == 0) {
			createRetakeButton(buttonLayout);
			// Buttons are added in order retake, share (unless disableShare), complete.
			if (!disableShare) {
				createShareButton(buttonLayout);
			}
			createCompleteButton(buttonLayout);
		}
	}

	protected void createRetakeButton(final LinearLayout buttonLayout) {
		TextView retakeButton = styleUtils.createButton(getString(R.string.retake), getString(R.string.redo_svg), buttonLayout, this);
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deletes the file at the URI's path if it exists, clears both URIs and goes
				// straight back to the camera, even when the first image came from the gallery.
				final File file = new File(mPhotoUri.getPath());
				if (file.exists()) {
					if (file.delete()) {
						System.out.println("file Deleted :" + mPhotoUri.getPath());
					} else {
						System.out.println("file not Deleted :" + mPhotoUri.getPath());
					}
				}
				mPhotoUri = null;
				mDownloadUri = null;
				takePicture();
			}
		});
	}

	protected void createShareButton(LinearLayout buttonLayout) {
		TextView shareButton = styleUtils.createButton(getString(R.string.share), getString(R.string.share_alt_svg), buttonLayout, this);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareImage();
			}
		});
	}

	protected void createCompleteButton(LinearLayout buttonLayout) {
		TextView completeButton = styleUtils.createButton(getString(R.string.complete), getString(R.string.check_svg), buttonLayout, this);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// The result carries tag, the storage path without the file name appended, and
				// imagePath.
				intent.putExtra("tag", tag);
				intent.putExtra("firebaseStoragePath", firebaseStoragePath);
				// The returned image path is the photo taken or picked here; with neither, it is the
				// camera file named by fileName.
				String path = mCurrentPhotoPath != null ? mCurrentPhotoPath : imagesFolder.getAbsolutePath() + "/" + fileName + ".jpg";
				intent.putExtra("imagePath", path);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	//for regular camera to write to uri
	private File createImageFile() throws IOException {
		//create an image file, with a timestamped name if none was given
		if (fileName == null) {
			// Locale.US keeps the digits ASCII; the pattern yields "JPEG_" + yyyyMMdd_HHmmss +
			// "_". Once set, fileName persists, so later retakes overwrite the same file.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			fileName = imageFileName;
		}

		// Only the path is built here; the camera app creates the file through EXTRA_OUTPUT.
		File image = new File(imagesFolder, fileName + ".jpg");

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	private void galleryAddPic() {
		// Broadcasts a media scan so the gallery lists the new camera file; mCurrentPhotoPath must
		// already be set by createImageFile.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	public void shareImage() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// shareText may be null when the extra was absent.
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.putExtra(Intent.EXTRA_STREAM, mPhotoUri);
		shareIntent.setType("image/*");
		// The read grant lets the chosen app open a FileProvider URI belonging to this app.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, "Choose sharing method"));
	}

	private void takePicture() {
		progress = 0;
		completedClicked = false;
		Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A null result means no app handles image capture: a Toast is shown and the activity
		// closes.
		if (pictureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				//Error occurred while creating the File
			}
			// When createImageFile throws, photoFile stays null and no camera intent is started.
			if (photoFile != null) {
				mPhotoUri = FileProvider.getUriForFile(this, getPackageName(), photoFile);

				// The camera writes the full-size image to this URI rather than returning it in
				// the result intent.
				pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				startActivityForResult(pictureIntent, 5012);
			}
		} else {
			Toast.makeText(this, "Cannot access camera.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void selectImageSource(Context context) {

		// Options are matched by their text below, so a label and its equals check must change
		// together.
		final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose your profile picture");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals("Take Photo"))
				{
					takePicture();
				}
				else if (options[item].equals("Choose from Gallery"))
				{
					Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pickPhoto , 5018);
				}
				else if (options[item].equals("Cancel")) {
					dialog.dismiss();
					// finish without setResult gives the caller RESULT_CANCELED.
					finish();
				}
			}
		});
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar Up button behaves like Back.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* check if the camera or storage permission is granted */
	private boolean checkPermission(int permissionRC) {
		// Any code other than the two permission codes reports false.
		if (permissionRC == CAMERA_PERMISSION_RC) {
			int result = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
			return result == PackageManager.PERMISSION_GRANTED;
		} else if (permissionRC == STORAGE_PERMISSION_RC) {
			int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
			return result == PackageManager.PERMISSION_GRANTED;
		}
		return false;
	}

	/* request the camera or storage permission */
	private void requestPermission(int permissionRC) {
		if (permissionRC == CAMERA_PERMISSION_RC) {
			ActivityCompat.requestPermissions(this, new String[]{CAMERA}, permissionRC);
		} else if (permissionRC == STORAGE_PERMISSION_RC) {
			ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, permissionRC);
		}
	}

	/* request permission user's response is captured here. */

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Each branch toasts and leaves on denial; on a grant it checks the other permission and
		// opens the dialog or requests it. For example, camera granted while storage is missing
		// requests storage, and that grant then finds the camera held and opens the dialog.
		switch (requestCode) {
			case CAMERA_PERMISSION_RC:
				// An empty result array, as when the request is interrupted, changes nothing.
				if (grantResults.length > 0) {
					boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if (!cameraAccepted) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							// True means the user denied but can still be asked again; false gets
							// the permanent-denial message naming the app.
							if (shouldShowRequestPermissionRationale(CAMERA)) {
								Toast.makeText(mContext, R.string.camera_permission_rationale_hunt, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mContext, getString(R.string.camera_permission_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
							}
						}
						onBackPressed();
					} else {
						if (checkPermission(STORAGE_PERMISSION_RC)) {
							selectImageSource(this);
						} else {
							requestPermission(STORAGE_PERMISSION_RC);
						}
					}
				}
				break;
			case STORAGE_PERMISSION_RC:
				if (grantResults.length > 0) {
					boolean writeAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if (!writeAccepted) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
								Toast.makeText(mContext, R.string.camera_permission_rationale, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mContext, getString(R.string.camera_permission_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
							}
						}
						onBackPressed();
					} else {
						if (checkPermission(CAMERA_PERMISSION_RC)) {
							selectImageSource(this);
						} else {
							requestPermission(CAMERA_PERMISSION_RC);
						}
					}
				}
				break;
		}
	}
}
