/*
 * Covers the lodging list and its detail screens for the sample campground. The list shows each
 * lodging with a price. Tapping a row starts a detail screen that shows the rates, has a reserve
 * button that opens a link, and has a photos dialog whose arrows wrap around. Two tests bind a
 * recycled view holder directly, first with a sparse item and then with a full one, to check that
 * views hidden by the first bind are shown again. The last test opens a lodging by path through
 * the shared action helper and expects its reserve button to start a form instead of a link.
 */
package com.galrodor.resortnavigator.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.Reservation;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    /**
     * The community chosen in setUp, passed to menuItemIntent so the list intent refers to it.
     */
    private CampgroundLocation mLocation;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mLocation = TestSupport.selectCommunity("sample-campground");
    }

    @Test
    public void lodgingListOpensDetailWithRatesAndPhotos() {
        // The two keys pick the lodging item out of this community's main menu.
        Intent listIntent = ScreenSupport.menuItemIntent("main-menu", "40-lodging", mLocation);
        ReservationsActivity list = Robolectric.buildActivity(ReservationsActivity.class, listIntent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(list), "Cabin - Lakeside", "$129.00", "Yurt - Pine Grove", "$69.00");

        ((View) ScreenSupport.withText(list, "Cabin - Lakeside").getParent()).performClick();
        // nextStarted returns the intent that the row click recorded; Robolectric does not follow
        // it, so the detail activity is built from it by hand.
        Intent detailIntent = ScreenSupport.nextStarted(list);
        assertEquals(ReservationDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ReservationDetailActivity detail = Robolectric.buildActivity(ReservationDetailActivity.class, detailIntent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(detail), "$129.00 per night", "$15.00 per pet per night", "$780.00 per week");

        ScreenSupport.withText(detail, detail.getString(R.string.reserve)).performClick();
        assertEquals("https://example.com/pine-lake/reserve/lakeside",
                shadowOf(detail).getNextStartedActivity().getDataString());

        ScreenSupport.withText(detail, detail.getString(R.string.label_photos)).performClick();
        // The photos dialog is added through the fragment manager, so idle runs the pending
        // transaction before the dialog is looked up by its tag.
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Photos Dialog");
        assertNotNull(dialog);
        View dialogView = dialog.getView();
        SimpleDraweeView drawee = dialogView.findViewById(R.id.drawee);
        // The drawee controller's string form includes the image URI it loads, which is how the
        // test tells which photo is shown.
        assertTrue(drawee.getController().toString().contains("lakeside-deck.jpg"));
        dialogView.findViewById(R.id.button_right).performClick();
        assertTrue(drawee.getController().toString().contains("lakeside-kitchen.jpg"));
        // From the second photo, one step left reaches the first, and the next step left wraps
        // around to the end.
        dialogView.findViewById(R.id.button_left).performClick();
        dialogView.findViewById(R.id.button_left).performClick();
        // left of the first photo is the last
        assertTrue(drawee.getController().toString().contains("lakeside-bedroom.jpg"));
    }

    /** The lakeside cabin's nightly rate with another amount and pet fee. */
    private static Rate rate(Double amount, double petFee) {
        // The rate is read from the sample data so its other fields stay realistic, and only the
        // amount and the pet fee are overwritten; the amount is a boxed Double, so null can stand
        // for a missing rate.
        Rate rate = TestSupport.read("location-data/sample-campground/lodging/lakeside-cabin/rates/0").getValue(Rate.class);
        rate.setRate(amount);
        rate.setPetFee(petFee);
        return rate;
    }

    /** A lodging row recycled from one without sleeps or rates shows both; a missing amount is passed over. */
    @Test
    public void recycledLodgingRowShowsSleepsAndLowestRate() {
        ReservationsActivity list = Robolectric.buildActivity(ReservationsActivity.class,
                ScreenSupport.menuItemIntent("main-menu", "40-lodging", mLocation)).setup().get();
        RecyclerView recycler = ScreenSupport.layout((RecyclerView) list.findViewById(R.id.recycler_view));
        ReservationsAdapter adapter = (ReservationsAdapter) recycler.getAdapter();
        // The holder at position 0 was already bound to the first real lodging, so the binds below
        // reuse it the way scrolling would.
        ReservationsAdapter.MyHolder holder = (ReservationsAdapter.MyHolder) recycler.findViewHolderForAdapterPosition(0);

        Reservation bare = new Reservation();
        bare.setTitle("Tent Pad");
        // The three-argument bind takes the item directly; binding a reservation with only a title
        // first puts the holder into its no-sleeps, no-rate state.
        adapter.onBindViewHolder(holder, 0, bare);
        Reservation cabin = new Reservation();
        cabin.setTitle("Lakeside");
        cabin.setSleeps(4);
        // The first rate has no amount and must be skipped, which leaves 85.0 as the lowest and
        // gives the expected "$85.00".
        cabin.setRates(Arrays.asList(rate(null, 0), rate(85.0, 0)));
        adapter.onBindViewHolder(holder, 0, cabin);
        assertEquals(View.VISIBLE, holder.sleepsTextView.getVisibility());
        // getRule returns 0 for a rule that is not set, so this checks that the title is no longer
        // centred vertically once the sleeps line shows.
        assertEquals(0, ((RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams()).getRule(RelativeLayout.CENTER_VERTICAL));
        assertEquals(View.VISIBLE, holder.rateTextView.getVisibility());
        assertEquals("$85.00", holder.rateTextView.getText().toString());
    }

    /** A rate row recycled from one without a pet fee shows the later rate's fee. */
    @Test
    public void recycledRateRowShowsItsPetFee() {
        RateAdapter adapter = new RateAdapter(TestSupport.context(), Arrays.asList(rate(50.0, 0), rate(60.0, 15)));
        // A bare FrameLayout stands in as the parent, and view type 0 is passed for the only row
        // type bound here.
        RateAdapter.MyHolder holder = adapter.onCreateViewHolder(new FrameLayout(TestSupport.context()), 0);
        // Binding the fee-less rate first hides the pet views; the second bind must make them
        // visible again for the 15 fee.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.petsLabelTextView.getVisibility());
        assertEquals(View.VISIBLE, holder.petsTextView.getVisibility());
    }

    @Test
    public void reservationByPathOffersItsFormAndShowsItsOwnImage() {
        // A detail button or booking opens a lodging by its path (the "reservation" action)
        Intent intent = ResortNavigatorUtils.getActionIntent(
                "reservation", "lodging/pine-yurt", TestSupport.context());
        // Fully qualified because this package has its own ReservationDetailActivity, which the
        // first test uses; the screen opened by path is the one in the detail package.
        com.galrodor.resortnavigator.detail.ReservationDetailActivity detail = Robolectric.buildActivity(
                com.galrodor.resortnavigator.detail.ReservationDetailActivity.class, intent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(detail), "Yurt - Pine Grove", "$69.00 per night", detail.getString(R.string.no_pets));
        // the header shows the lodging's bundled picture, not the default header
        SimpleDraweeView header = detail.findViewById(R.id.expandedImage);
        // The controller string is passed as the failure message; the trailing comma anchors the
        // end of the resource id, so a longer id with the same leading digits does not match.
        assertTrue(header.getController().toString(),
                header.getController().toString().contains("uri=res:/" + R.drawable.vintage_camper + ","));

        ScreenSupport.withText(detail, detail.getString(R.string.reserve)).performClick();
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertEquals(CustomFormActivity.class.getName(), form.getComponent().getClassName());
        // The formId extra names the form the reserve button opens for this lodging.
        assertEquals("yurt-request", form.getStringExtra("formId"));
    }
}
