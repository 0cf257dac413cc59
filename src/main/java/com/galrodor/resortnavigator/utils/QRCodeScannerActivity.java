/*
 * A full-screen scanner activity that returns the first decoded barcode text to its caller as the
 * "qrJsonResult" extra with RESULT_OK, then closes. The camera runs only between onResume and
 * onPause, while this activity is registered as the view's result handler. On Android M and later,
 * camera permission is requested at creation. If it is denied, a toast explains why and the
 * activity backs out. An optional "qrSnackbarText" extra shows a persistent hint over the preview,
 * and static helpers let callers play a success or error tone.
 */
package com.galrodor.resortnavigator.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private final static String TAG = "QRCodeScannerActivity";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_CAMERA = 1105;

    private ZXingScannerView mScannerView;
    /**
     * Kept so the permission-result toasts have a context.
     */
    private Activity mContext;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mContext = this;
        mScannerView = new ZXingScannerView(this);
        mScannerView.setBackgroundColor(Color.BLACK);
        setContentView(mScannerView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            }
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("qrSnackbarText")) {
                String qrSnackbarText = extras.getString("qrSnackbarText");
                if (qrSnackbarText != null){
                    Snackbar.make(mScannerView, qrSnackbarText, Snackbar.LENGTH_INDEFINITE).show();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera(); // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera(); // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // The decoded text is passed back unchanged; no parsing happens here.
        String qrResult = rawResult.getText();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("qrJsonResult", qrResult);
        setResult(RESULT_OK, resultIntent);
        // Finishing right away means only the first successful scan reaches the caller.
        finish();
    }
    public static void scanSuccessfulTone(Context context) {
        // The player is created on the application context, so the tone keeps no reference to the
        // calling activity.
        MediaPlayer mediaPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.scan_success);
        mediaPlayer.start();
    }
    public static void scanFailedTone(Context context) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.scan_error);
        mediaPlayer.start();
    }


    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array, as from an interrupted request, does nothing and leaves
                // the scanner open.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!cameraAccepted) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale check is true when the user denied the request but can
                            // still be asked again. It is false after a permanent denial, in which
                            // case the message is formatted with the app's name.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                Toast.makeText(mContext, R.string.camera_permission_rationale, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, getString(R.string.camera_permission_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                            }
                        }
                        // Backing out without calling setResult gives the caller the default
                        // RESULT_CANCELED.
                        this.onBackPressed();
                    }
                }
                break;
        }
    }

}
