/*
 * Base activity that installs the toolbar as the action bar and shows a cart icon with a count
 * badge. onCreate looks up R.id.toolbar and sets the title to the "menuName" extra, falling back
 * to the app name. The cart count is read from "numberCartItems" in the "resort_navigator"
 * preferences when the menu is built and again on every resume. Selecting the Up arrow acts as
 * Back, and selecting the cart opens CartListingActivity.
 */
package com.galrodor.resortnavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.store.CartListingActivity;

public class BaseAppCompatActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Stays null if the content view has no R.id.toolbar when onCreate runs, which is why
     * updateCartBadge checks it first.
     */
    private Toolbar toolbar;
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getString(R.string.app_name);
        // The extra overrides the default title only when the launching intent carries it.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("menuName")) {
                title = getIntent().getStringExtra("menuName");
            }
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
        // Same preferences file that DrawerAdapter reads and writes, so the cart count and the
        // current community are shared across screens.
        sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge after returning from screens that may have changed the cart count.
        updateCartBadge(sharedPref.getInt("numberCartItems", 0));
    }

    /**
     * Does nothing until the options menu exists and holds the cart item; a count of 0 hides the
     * whole cart item, and any other count shows it.
     */
    public void updateCartBadge(int count) {

        if (toolbar != null && toolbar.getMenu() != null && toolbar.getMenu().findItem(R.id.action_cart) != null) {
            toolbar.getMenu().findItem(R.id.action_cart).setVisible(count != 0);
            View actionView = toolbar.getMenu().findItem(R.id.action_cart).getActionView();
            TextView textCartItemCount = actionView.findViewById(R.id.cart_badge);
            setupBadge(textCartItemCount, count);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_cart);
        int count = sharedPref.getInt("numberCartItems", 0);
        // The cart icon is hidden entirely while the cart is empty; updateCartBadge shows it again
        // once the cart has items.
        if (count == 0) {
            menuItem.setVisible(false);
        }
        View actionView = menuItem.getActionView();
        TextView textCartItemCount = actionView.findViewById(R.id.cart_badge);

        setupBadge(textCartItemCount, count);

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom action view takes the clicks, so the tap is forwarded here to reach
                // the cart branch of onOptionsItemSelected.
                onOptionsItemSelected(menuItem);
            }
        });

        return true;
    }

    /**
     * A count of 0 hides the badge, and larger counts are capped for display, so 150 shows "99".
     * Visibility is changed only when it differs from the target.
     */
    private void setupBadge(TextView textCartItemCount, int cartItemCount) {

        if (textCartItemCount != null) {
            if (cartItemCount == 0) {
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                }
            } else {
                textCartItemCount.setText(String.valueOf(Math.min(cartItemCount, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up arrow enabled in onCreate behaves exactly like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_cart) {
            startActivity(new Intent(this, CartListingActivity.class));
            return true;
        }
        // Returning false leaves unhandled items to other handlers.
        return false;
    }
}
