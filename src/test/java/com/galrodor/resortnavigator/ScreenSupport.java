package com.galrodor.resortnavigator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * What the screen tests and the start share: laying screens and lists out, reading what they
 * show, opening the screens the app starts (from the main menu and from other screens), filling
 * the form library's rows, and the touches a guest makes (drawer, swipe, scan).
 */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    // ---- laying out and reading a screen

    /**
     * Runs the queued callbacks and lays the window out on a tall screen, so every list row is
     * bound; three times, as data arriving after a layout binds more.
     */
    public static void layout(Activity activity) {
        // Three passes, as each pass runs the queued callbacks first and then lays out whatever
        // rows that data added. The 20000 px height lets a RecyclerView bind every row instead of
        // a phone screen's worth.
        for (int i = 0; i < 3; i++) {
            TestSupport.idle();
            View decor = activity.getWindow().getDecorView();
            // EXACTLY on both sides makes the window take the full 1080 x 20000 size whatever its
            // content asks for.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 20000);
        }
    }

    /** Binds and lays out a list's rows on its own, tall enough for all of them. */
    public static RecyclerView layout(RecyclerView list) {
        TestSupport.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /**
     * The texts shown below the view, in screen order (top to bottom, then left to right):
     * collapsing toolbar titles as "# title", empty fields as "[hint ...]".
     */
    public static List<String> texts(View view) {
        // Each entry is {location on screen as int[]{x, y}, text}.
        List<Object[]> found = new ArrayList<>();
        collect(view, found);
        // Sorts by y, then by x: a text at (500, 100) comes before one at (0, 300). List.sort is
        // stable, so a toolbar title and a text at the same spot keep tree order.
        found.sort((a, b) -> {
            int[] pa = (int[]) a[0];
            int[] pb = (int[]) b[0];
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
        });
        List<String> texts = new ArrayList<>();
        for (Object[] text : found) {
            texts.add((String) text[1]);
        }
        return texts;
    }

    /** Lays the screen out and gives every text it shows, in screen order. */
    public static List<String> texts(Activity activity) {
        layout(activity);
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<Object[]> found) {
        // isShown is false when this view or any ancestor is not visible, so a hidden view's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        int[] place = new int[2];
        view.getLocationOnScreen(place);
        // A CollapsingToolbarLayout is not a TextView, so its title is read on its own.
        if (view instanceof CollapsingToolbarLayout) {
            CharSequence title = ((CollapsingToolbarLayout) view).getTitle();
            if (title != null && title.toString().trim().length() > 0) {
                found.add(new Object[]{place, "# " + title});
            }
        }
        // An empty EditText gives its hint instead (a null hint reads "[null ...]"). The else
        // keeps an EditText, which is also a TextView, from being added twice. A filled one falls
        // through and gives its text.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            found.add(new Object[]{place, "[" + ((EditText) view).getHint() + " ...]"});
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are left out; the kept text is not trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                found.add(new Object[]{place, text.toString()});
            }
        }
        // Children are visited even when the group itself gave a text.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    /** Fails unless each of the expected texts is among those shown. */
    public static void assertShows(List<String> texts, String... expected) {
        for (String text : expected) {
            if (!texts.contains(text)) {
                throw new AssertionError("\"" + text + "\" is not shown in " + texts);
            }
        }
    }

    /** The shown view whose text equals text, below root; null when there is none. */
    public static View find(View root, String text) {
        // The first match in depth-first tree order wins, not the topmost on screen. contentEquals
        // compares characters, so styled text matches its plain string.
        return search(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** The first shown view below root (root included, in tree order) that the test takes. */
    private static View search(View view, Predicate<View> test) {
        // A hidden view hides its whole subtree from the search.
        if (!view.isShown()) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view whose shown text equals text, below root (none: fails). */
    public static View withText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no \"" + text + "\" in " + texts(root), found);
        return found;
    }

    /** The view showing exactly this text on the laid-out screen (none: fails). */
    public static View withText(Activity activity, String text) {
        layout(activity);
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** The list row (the RecyclerView's child) that shows the text, below root. */
    public static View row(View root, String text) {
        View view = withText(root, text);
        // The text must lie inside a RecyclerView row. Otherwise the climb reaches the window's
        // root, whose parent is not a View, and the cast throws.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list row that shows the text on the laid-out screen. */
    public static View row(Activity activity, String text) {
        layout(activity);
        return row(activity.getWindow().getDecorView(), text);
    }

    /** The row at this place of the list, scrolled into view. */
    public static View rowAt(RecyclerView list, int position) {
        // A holder exists only for a position that has been laid out, hence the scroll and idle
        // first. A position the list never binds gives null here.
        list.scrollToPosition(position);
        TestSupport.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown texts of the rows of a list (RecyclerView or ListView), one string per row. */
    public static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the rows now attached as children count, not the adapter's whole count. A row's
            // texts are joined with " | ".
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** The rows a user sees: those the adapter hides have no height. */
    public static List<View> shownRows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A layout height of 0 marks a hidden row. WRAP_CONTENT (-2) and MATCH_PARENT (-1) are
            // not 0, so those rows count as shown.
            if (list.getChildAt(i).getLayoutParams().height != 0) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The titles (R.id.list_title) of the shown rows. */
    public static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : shownRows(list)) {
            titles.add(((TextView) row.findViewById(R.id.list_title)).getText().toString().trim());
        }
        return titles;
    }

    /** The shown row with this title. */
    public static View shownRow(RecyclerView list, String title) {
        for (View row : shownRows(list)) {
            TextView text = row.findViewById(R.id.list_title);
            if (title.equals(text.getText().toString().trim())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + shownTitles(list));
    }

    /** The view of the page at this place of the screen's tabs (the ViewPager R.id.container). */
    public static View page(FragmentActivity activity, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages. The fragment exists only once the pager has created that page.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /** Turns the screen's tabs to this page and gives its view. */
    public static View showPage(FragmentActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position, false);
        // With smooth scroll off, the idle is enough for the pager to create the page before its
        // fragment is looked up.
        TestSupport.idle();
        return page(activity, position);
    }

    /** The list (R.id.recycler_view) of a tab's page, laid out. */
    public static RecyclerView tabList(FragmentActivity activity, int tab) {
        return layout((RecyclerView) page(activity, tab).findViewById(R.id.recycler_view));
    }

    // ---- the navigation drawer

    /** The titles of the navigation drawer's entries, in order. */
    public static List<String> drawerEntries(Activity activity) {
        ListView list = activity.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView the adapter builds a fresh row for each entry. The closed
            // drawer's list need not have laid out any rows.
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textview_menu_item)).getText().toString());
        }
        return titles;
    }

    /** Taps the drawer entry with this title, as a user opening the drawer would. */
    public static void clickDrawerEntry(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.textview_menu_item)).getText().toString())) {
                // The click goes to the freshly built row, so only a click listener set on the row
                // itself runs, not the ListView's item listener.
                row.performClick();
                TestSupport.idle();
                return;
            }
        }
        fail("no drawer entry " + title + " in " + drawerEntries(activity));
    }

    // ---- starting screens

    /** The screen comes back to the front (the one started over it has finished): paused, resumed. */
    public static void backTo(Activity activity) {
        // Only pause and resume run. onStop, onRestart and onStart are not called.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        layout(activity);
    }

    /**
     * The intent as the system hands it to the new screen: written to a parcel and read back, so
     * its Parcelable extras arrive as their CREATORs rebuild them.
     */
    public static Intent parcelled(Intent intent) {
        // The parcel comes from a pool and goes back in the finally, also when reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start. Otherwise reading would begin where writing ended.
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            // Extras are unparcelled lazily with this loader. Without it the app's own Parcelable
            // classes might not be found.
            delivered.setExtrasClassLoader(ScreenSupport.class.getClassLoader());
            return delivered;
        } finally {
            parcel.recycle();
        }
    }

    /** The intent the activity started last, as the new screen receives it (none: fails). */
    public static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns. A second call gives the intent started before
        // it, or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return parcelled(intent);
    }

    /** Builds, starts and lays out the activity the intent names, as the system would. */
    public static <T extends Activity> T open(Intent intent) {
        // The intent must name its component; an implicit intent has none to load.
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and makes the window visible.
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            layout(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen a main-menu item of the community, named by its id, starts. */
    public static Intent menuIntent(String menuId, CampgroundLocation location) {
        return startedFrom(host -> ResortNavigatorUtils.openMainMenuItem(host, menuId, location));
    }

    /** The screen a tap on the menu item starts, as GridMenuAdapter opens it. */
    public static Intent menuIntent(GridMenuItem item, CampgroundLocation location) {
        return startedFrom(host -> ResortNavigatorUtils.openMainMenuItem(host, item, location));
    }

    /** The screen the opener starts from a plain host screen. */
    private static Intent startedFrom(Consumer<Activity> opener) {
        // A bare Activity starts nothing itself, so the only intent recorded is the opener's.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        opener.accept(host);
        TestSupport.idle();
        return nextStarted(host);
    }

    /** The screen the community's menu item (main-menu or staff-menu key) starts. */
    public static Intent menuItemIntent(String menu, String key, CampgroundLocation location) {
        return menuIntent(TestSupport.read("location-data/" + location.getID() + "/" + menu + "/" + key)
                .getValue(GridMenuItem.class), location);
    }

    /**
     * Shows the chosen community's main menu, taps the tile with this name and returns the
     * intent the menu starts.
     */
    public static Intent tapMenu(String name) {
        return tapTile(open(new Intent(TestSupport.context(), GridMenuActivity.class)), name);
    }

    /** Taps the menu's tile with this name and returns the intent it starts. */
    public static Intent tapTile(Activity menu, String name) {
        RecyclerView grid = menu.findViewById(R.id.gridview);
        // Only tiles attached to the grid are searched; open has laid the menu out tall enough for
        // all of them.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            TextView text = tile.findViewById(R.id.menu_text);
            if (text != null && name.contentEquals(text.getText())) {
                // whatever the menu itself started on opening (e.g. the sign-in check) is not the tile's
                while (shadowOf(menu).getNextStartedActivity() != null) {
                    // Each check in the condition takes one intent off the queue. The idle lets
                    // the menu start any further ones.
                    TestSupport.idle();
                }
                // The queue is empty now, so the intent read after the click is the tile's.
                tile.performClick();
                TestSupport.idle();
                return nextStarted(menu);
            }
        }
        throw new AssertionError("no menu tile " + name + " in " + rows(grid));
    }

    // ---- the form library's rows

    /** The form row (a RecyclerView's child) whose title (R.id.formElementTitle) is this one. */
    public static View formRow(Activity form, String title) {
        layout(form);
        View row = search(form.getWindow().getDecorView(), view -> {
            // A row is a direct child of a RecyclerView whose title view, anywhere inside it, has
            // this text.
            TextView rowTitle = view.getParent() instanceof RecyclerView ? view.findViewById(R.id.formElementTitle) : null;
            return rowTitle != null && title.contentEquals(rowTitle.getText());
        });
        if (row == null) {
            throw new AssertionError("no form row " + title + " in " + texts(form.getWindow().getDecorView()));
        }
        return row;
    }

    /**
     * The row's R.id.formElementValue must be an EditText. setText fires its text watchers, and
     * the idle runs what they post.
     */
    public static void type(View row, String text) {
        ((EditText) row.findViewById(R.id.formElementValue)).setText(text);
        TestSupport.idle();
    }

    public static void type(Activity form, String title, String text) {
        type(formRow(form, title), text);
    }

    /** Opens the row's picker and picks the option at this place. */
    public static void choose(View row, int option) {
        row.findViewById(R.id.formElementValue).performClick();
        // The picker is the most recently shown AlertDialog; option counts from 0 in its list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        TestSupport.idle();
    }

    public static void choose(Activity form, String title, int option) {
        choose(formRow(form, title), option);
    }

    /** Opens the picker of the row with this title and picks the option shown with this text. */
    public static void choose(Activity form, String title, String option) {
        View row = formRow(form, title);
        row.findViewById(R.id.formElementValue).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter options = dialog.getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            // Options are matched by their toString; a null item reads "null".
            if (option.equals(String.valueOf(options.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** Sets the row's date picker (month 0-11, as DatePicker counts) and confirms. */
    public static void pickDate(View row, int year, int month, int day) {
        row.findViewById(R.id.formElementValue).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set before the positive button, so the dialog's listener receives it.
        // December is 11.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * hour counts 0 to 23.
     */
    public static void pickTime(View row, int hour, int minute) {
        row.findViewById(R.id.formElementValue).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Taps the submit row's button (its title). */
    public static void submit(View row) {
        // The submit row has no value view; its title is the button.
        row.findViewById(R.id.formElementTitle).performClick();
        TestSupport.idle();
    }

    public static void submit(Activity form, String title) {
        submit(formRow(form, title));
    }

    /** Fills in a name and agrees on the form screen started with the intent, and sends it. */
    public static CustomFormActivity signForm(Intent formIntent) {
        CustomFormActivity form = Robolectric.buildActivity(CustomFormActivity.class, formIntent).setup().get();
        type(form, "Name", "Kim Lee");
        ((SwitchCompat) form.findViewById(R.id.formElementSwitch)).setChecked(true);
        submit(form, form.getString(R.string.form_custom_submit));
        return form;
    }

    // ---- touches and devices

    /**
     * Drags the row sideways across its list by this share of the list's width (right when
     * positive), drawing as the frames come, and lets the swipe's animation finish.
     */
    public static void swipe(View row, float share) {
        RecyclerView list = (RecyclerView) row.getParent();
        // The drag starts at the list's middle, on the row's vertical centre. getTop is relative
        // to the list, as its touch coordinates are.
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Drawing after each move runs the list's item decorations as a frame would, so a dragged
        // row follows the finger.
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart. With share 0.5 on a 1080 px list, each move adds 54 px, from x
        // 540 to 1080.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
                    x + share * list.getWidth() * i / 10, y, 0));
            list.draw(canvas);
        }
        // The lift comes 20 ms after the last move, at 200 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP,
                x + share * list.getWidth(), y, 0));
        // Advances the main looper's clock 2 s so the swipe's animation runs to its end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestSupport.idle();
    }

    /** Runs the scanner as the camera would hand it a code, and returns its result to the caller. */
    public static void scan(Activity caller, Intent scanIntent, String text) {
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scanIntent)
                .setup().get();
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // receiveResult matches scanIntent against what the caller started for a result. The
        // caller must have started it that way, or there is no request code to deliver.
        shadowOf(caller).receiveResult(scanIntent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        TestSupport.idle();
    }

    /** The image address a drawee was last given (Fresco keeps it in its image request). */
    public static String imageUri(SimpleDraweeView view) {
        // Cuts the text of the controller's toString between "uri=" and the next comma. An address
        // that itself holds a comma is cut short.
        String controller = String.valueOf(view.getController());
        int start = controller.indexOf("uri=") + 4;
        return controller.substring(start, controller.indexOf(',', start));
    }

    /** The overlays drawn over a drawee's image, in order (the hierarchy's layers after the image's own). */
    public static List<Drawable> overlays(SimpleDraweeView view) {
        ArrayDrawable layers = (ArrayDrawable) ((ForwardingDrawable) view.getHierarchy().getTopLevelDrawable()).getDrawable();
        List<Drawable> overlays = new ArrayList<>();
        // Fresco's layers: background, placeholder, image, progress, failure, retry, then overlays
        for (int i = 6; i < layers.getNumberOfLayers(); i++) {
            // Empty overlay layers are skipped; each overlay sits inside a ForwardingDrawable and
            // is unwrapped.
            if (layers.getDrawable(i) != null) {
                overlays.add(((ForwardingDrawable) layers.getDrawable(i)).getDrawable());
            }
        }
        return overlays;
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back here), for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms come to 10 s. There is no wait when the condition already holds, and
        // no failure when it never does, so the caller asserts afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            TestSupport.idle();
        }
    }
}
