package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

/**
 * Stand-in for FirebaseUI Auth's sign-in screens: a plain screen built in code where a person
 * types an e-mail address and a name and signs in, with no password and no outside call. Signing
 * in makes that account the FirebaseAuth user and finishes with RESULT_OK; back finishes with
 * RESULT_CANCELED and no response. With no network it finishes at once with a NO_NETWORK error.
 */
public class SignInActivity extends Activity {
    /** View tags, so tests can find the fields. */
    public static final String TAG_EMAIL = "email";
    public static final String TAG_NAME = "name";
    public static final String TAG_SIGN_IN = "sign_in";

    private EditText mEmail;
    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setTitle("Sign in");

        if (!isNetworkConnected()) {
            setResult(RESULT_CANCELED, IdpResponse.errorIntent(ErrorCodes.NO_NETWORK));
            finish();
            return;
        }

        int padding = dp(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(AuthUI.EXTRA_LOGO, -1);
        if (logo != -1) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView, new LinearLayout.LayoutParams(dp(96), dp(96)));
        }

        // Providers appear only as text, and every id other than Google's is named E-mail, unlike
        // FirebaseUI, which shows a sign-in button for each provider.
        TextView providers = new TextView(this);
        providers.setText("Sign in with " + providerNames());
        layout.addView(providers);

        mEmail = new EditText(this);
        mEmail.setTag(TAG_EMAIL);
        mEmail.setHint("E-mail");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        mName = new EditText(this);
        mName.setTag(TAG_NAME);
        mName.setHint("Name");
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(mName);

        Button signIn = new Button(this);
        signIn.setTag(TAG_SIGN_IN);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signIn);

        String tosUrl = getIntent().getStringExtra(AuthUI.EXTRA_TOS_URL);
        if (!TextUtils.isEmpty(tosUrl)) {
            TextView tos = new TextView(this);
            tos.setText("By signing in you agree to the Terms of Service: " + tosUrl);
            Linkify.addLinks(tos, Linkify.WEB_URLS);
            layout.addView(tos);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim();
        String name = mName.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError("Enter a valid e-mail address");
            return;
        }
        if (name.isEmpty()) {
            mName.setError("Enter your name");
            return;
        }
        FirebaseAuth.getInstance().signInWithEmailAndName(email, name);
        setResult(RESULT_OK, IdpResponse.successIntent());
        finish();
    }

    private String providerNames() {
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        ArrayList<String> names = new ArrayList<>();
        if (providers != null) {
            for (String provider : providers) {
                names.add(AuthUI.GOOGLE_PROVIDER.equals(provider) ? "Google" : "E-mail");
            }
        }
        return names.isEmpty() ? "E-mail" : TextUtils.join(" or ", names);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
