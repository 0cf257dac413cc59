/*
 * Shows restaurants from three database sections (resort, delivery, local) as tabs in a pager.
 * onCreate first reads at most two children of the resort section to learn whether it holds none,
 * one or several restaurants. It stores that count, the resort tab title and any lone restaurant
 * in static fields, and only then gives the pager its adapter. The adapter decides the page count
 * and titles from that count. Each PlaceholderFragment maps its section number and the same count
 * to one of the static queries. When the resort section holds exactly one restaurant, its tab is
 * built as a detail page with call, map, menu, website and special buttons. Every other tab is a
 * list that waits for the list icon config and then binds a BusinessAdapter. The static fields are
 * how the activity passes state to the static fragment class.
 */
package com.galrodor.resortnavigator.dining;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.business.BusinessAdapter;
import com.galrodor.resortnavigator.business.SpecialDialog;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class DiningActivity extends AppCompatActivity {
  /**
   * Holds the single resort restaurant when the resort section has exactly one; the fragment's
   * detail-style layout reads it.
   */
  private static Business business;
  /**
   * Only 0, 1 or 2 can be stored, because the count query is limited to the first two keys; 2
   * stands for "more than one".
   */
  private static int queryResortSize;
  /**
   * The queries are static so the static PlaceholderFragment can pick one; they are assigned in
   * onCreate before the count callback sets the adapter.
   */
  private static Query queryResort;
  private static Query queryDelivery;
  private static Query queryDining;
  private static String resortTabName;
  /**
   * Static so the fragments can build buttons and text with it; each new activity instance
   * replaces it.
   */
  private static StyleUtils su;

  private ViewPager mViewPager;

  /**
   * Optional titles from the intent: index 0 names the resort tab when it has several restaurants,
   * index 1 the delivery tab and index 2 the local tab.
   */
  private ArrayList<Tab> tabs = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_dining);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    if (getIntent().getExtras() != null) {
      if (getIntent().hasExtra("menuName")) {
        getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
      }

      if (getIntent().hasExtra("itemTabs")) {
        ArrayList<Tab> sTabs = getIntent().getParcelableArrayListExtra("itemTabs");
        if (sTabs != null) {
          tabs = sTabs;
        }
      }
    }

    su = new StyleUtils(this);
    su.setToolbarAndBackground(toolbar);

    DatabaseReference mRef = FirebaseUtils.getDatabaseLocationRef(this);
    queryResort  = mRef.child("dining-resort/restaurants");
    queryDelivery  = mRef.child("dining-delivery/restaurants");
    queryDining = mRef.child("dining-local/restaurants");

    mViewPager = findViewById(R.id.container);

    // sync adapters and tabs to number of restuarants in dining resort
    Query query  = mRef.child("dining-resort/restaurants").orderByKey().limitToFirst(2);
    query.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        TabLayout tabLayout = findViewById(R.id.tabs);
        su.setTabLayout(tabLayout);
        queryResortSize = (int)dataSnapshot.getChildrenCount();

        // if more than 1 restaurant in dining resort, tab 1 label is the resort section title otherwise it is 1st restaurant name
        if(queryResortSize > 1) {
          resortTabName = getString(R.string.title_section_dining_resort);
          // With several restaurants, the title comes from tabs[0] when given, otherwise from the
          // resort section string.
          if(tabs.size() > 0) resortTabName = tabs.get(0).getTitle();
        }
        else if(queryResortSize == 1) {
          // This loop runs once; it keeps the lone restaurant in the static business field for the
          // detail-style fragment.
          for (DataSnapshot resort : dataSnapshot.getChildren()) {
            business = resort.getValue(Business.class);
            if (business !=  null) {
              resortTabName = business.getTitle();
            }
          }
        }

        // The adapter is set only after queryResortSize and resortTabName are assigned, so its
        // first getCount and getPageTitle calls see the final values.
        mViewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(mViewPager);
      }

      @Override public void onCancelled(DatabaseError databaseError) {
        //no op
      }
    });
    // The ad is anchored to the pager, which is found before its adapter arrives in the callback above.
    ResortNavigatorUtils.displayAd(mViewPager, "dining", mRef, this);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    else {
      return super.onOptionsItemSelected(item);
    }
  }

  private class SectionsPagerAdapter extends FragmentPagerAdapter {
    private SectionsPagerAdapter(FragmentManager fm) {
      // With this behavior, only the page on screen is resumed and the other loaded pages are held
      // at started.
      super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override public Fragment getItem(int position) {
      // Section numbers are 1-based, so page 0 becomes section 1.
      return PlaceholderFragment.newInstance(position + 1);
    }

    @Override public int getCount() {
      // With resort restaurants the pages are resort, delivery and local; without them, only
      // delivery and local.
      return queryResortSize > 0 ? 3 : 2;
    }

    public CharSequence getPageTitle(int position) {
      String delivery = getString(R.string.title_section_dining_delivery);
      String local = getString(R.string.title_section_dining_local);
      // Titles at tab index 1 and 2 replace the default delivery and local labels whichever page
      // those land on, so with no resort restaurants tabs[0] is never used.
      if(tabs.size()>1) delivery = tabs.get(1).getTitle();
      if(tabs.size()>2) local = tabs.get(2).getTitle();

      if(queryResortSize > 0) {
        if (position == 0) return resortTabName;
        else if (position == 1) return delivery;
        else if (position == 2) return local;
      }
      else {
        if (position == 0) return delivery;
        else if (position == 1) return local;
      }
      // Any position past the page count gets a null title.
      return null;
    }
  }

  public static class PlaceholderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Kept so onDestroyView can detach the config listener and stop the adapter; the
     * single-restaurant layout sets neither.
     */
    private DatabaseReference mListIconsRef;
    private ValueEventListener mListIconsListener;
    private BusinessAdapter mAdapter;

    public static PlaceholderFragment newInstance(int sectionNumber) {
      PlaceholderFragment fragment = new PlaceholderFragment();
      Bundle args = new Bundle();
      args.putInt(ARG_SECTION_NUMBER, sectionNumber);
      fragment.setArguments(args);
      return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      int sectionNumber = 0;
      if (getArguments() != null) {
        sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
      }

      // create query and set database context based on the fragment
      Query query;
      String dbContext;
      // With resort restaurants, sections 1, 2 and 3 map to resort, delivery and local; without
      // them, 1 and 2 map to delivery and local. For example, section 2 with queryResortSize 0
      // fails both tests here and matches the local branch below.
      if ((sectionNumber == 2 && queryResortSize > 0) || (sectionNumber==1 && queryResortSize ==0)) {
        query = queryDelivery;
        dbContext = "dining-delivery";
      }
      else if (sectionNumber == 3 || (sectionNumber==2 && queryResortSize ==0)) {
        query = queryDining;
        dbContext = "dining-local";
      }
      else {
        // Also reached when the fragment has no arguments, since sectionNumber then stays 0.
        query = queryResort;
        dbContext = "dining-resort";

        // this is the 1 restaurants tab so display in business_detail layout
        if(queryResortSize == 1) {
          // The business detail layout is reused with its toolbar hidden, so the lone restaurant
          // looks like a detail page inside the pager.
          final View rootView = inflater.inflate(R.layout.activity_business_detail, container, false);
          Toolbar tb = rootView.findViewById(R.id.toolbar);
          tb.setVisibility(View.GONE);

          // If the lone child could not be parsed, the layout is returned with no content filled
          // in.
          if (business != null) {
            // button bar
            LinearLayout buttonBar = rootView.findViewById(R.id.button_bar);
            final TextView call = su.createButton(getString(R.string.call), getString(R.string.call_svg), buttonBar, rootView.getContext());
            final TextView map = su.createButton(getString(R.string.map), getString(R.string.map_svg), buttonBar, rootView.getContext());
            final TextView menu = su.createButton(getString(R.string.menu), getString(R.string.restaurant_menu_svg), buttonBar, rootView.getContext());
            final TextView website = su.createButton(getString(R.string.website), getString(R.string.link_svg), buttonBar, rootView.getContext());

            // image
            rootView.findViewById(R.id.scrim_bottom).setVisibility(View.GONE);
            rootView.findViewById(R.id.scrim_top).setVisibility(View.GONE);
            ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView)rootView.findViewById(R.id.expandedImage), getActivity(), business.getLocalDrawable(), business.getDrawable());

            // Map is offered only with an address, a city, or both latitude and longitude.
            if (business.getAddress() != null || business.getCity() != null || (business.getLatitude() != null && business.getLongitude() != null)) {
              map.setVisibility(View.VISIBLE);
              map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  FirebaseUtils.logViewItemEvent("map_click", business.getTitle(), rootView.getContext());
                  String sUri = null;
                  try {
                    StringBuilder addressURL = new StringBuilder();
                    // Coordinates take precedence over the street address: latitude 41.2 and
                    // longitude -73.1 give "41.2, -73.1", which is encoded as "41.2%2C+-73.1".
                    if (business.getLatitude() != null && business.getLongitude() != null) {
                      addressURL.append(business.getLatitude()).append(", ").append(business.getLongitude());
                    } else {
                      // Otherwise the parts are joined as "street city, state zip", each skipped
                      // when null.
                      if (business.getAddress() != null) addressURL.append(business.getAddress()).append(" ");
                      if (business.getCity() != null) addressURL.append(business.getCity()).append(", ");
                      if (business.getState() != null) addressURL.append(business.getState()).append(" ");
                      if (business.getZip() != null) addressURL.append(business.getZip());
                    }
                    sUri = String.format(Locale.ENGLISH,
                            "https://www.google.com/maps/search/?api=1&query=%s",
                            URLEncoder.encode(addressURL.toString(), "UTF-8")
                    );
                  } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                  }

                  Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUri));
                  rootView.getContext().startActivity(mapIntent);
                }
              });
            }

            // manage call button
            ResortNavigatorUtils.manageCallButton(business.getPhone(), rootView.getContext(), call, business.getTitle());
            // The call button is made visible whatever phone value the business has.
            call.setVisibility(View.VISIBLE);

            // manage website button
            if (business.getWebsite() != null && !business.getWebsite().trim().equals("")) {
              website.setVisibility(View.VISIBLE);
              website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  FirebaseUtils.logViewItemEvent("website_click", business.getTitle(), rootView.getContext());
                  String urlString = business.getWebsite();
                  Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                  rootView.getContext().startActivity(websiteIntent);
                }
              });
            }

            // manage menu button and overrides Website button if both are set
            if (business.getMenu() != null && !business.getMenu().trim().equals("")) {
              menu.setVisibility(View.VISIBLE);
              menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  FirebaseUtils.logViewItemEvent("menu_click", business.getTitle(), rootView.getContext());
                  // The menu opens at the URL that getChromeDocumentViewer builds from the menu
                  // value, not at the raw value.
                  String urlString = ResortNavigatorUtils.getChromeDocumentViewer(business.getMenu());
                  Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                  rootView.getContext().startActivity(websiteIntent);
                }
              });
              website.setVisibility(View.GONE);
            }

            // special button
            if (business.getHasSpecial()) {
              TextView special = su.createButton(getString(R.string.special), R.drawable.ic_new_releases_white_36dp, buttonBar, rootView.getContext());
              special.setVisibility(View.VISIBLE);

              // Behavior 0 never pops up on load. Behavior 1 pops up once per restaurant and
              // special text, remembered in shared preferences. Any other value, such as 2, pops
              // up every time this view is built, because only 1 writes the key.
              if(business.getSpecialPopupBehavior() != 0) {
                SharedPreferences sharedPref = rootView.getContext().getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                // The key joins the business id with the description's hash: id 7 and hash 12345
                // give "7_12345", so changing the special description makes a behavior-1 popup
                // show again.
                String key = business.getId()+ "_" + business.getSpecialDescription().hashCode();
                if(!sharedPref.contains(key) || business.getSpecialPopupBehavior() == 2) {
                  FirebaseUtils.logViewItemEvent("special_display", business.getTitle(), rootView.getContext());
                  openSpecialAlert(business);
                  if (business.getSpecialPopupBehavior() == 1) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(key, true);
                    editor.apply();
                  }
                }
              }

              special.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  Bundle bundle = new Bundle();
                  bundle.putString("special_click", business.getTitle());
                  // One event carries both the special_click and special_display keys, each with
                  // the title.
                  bundle.putString("special_display", business.getTitle());
                  FirebaseUtils.logViewItemEvent(bundle, rootView.getContext());
                  openSpecialAlert(business);
                }
              });
            }

            // set hours
            TextView hours = rootView.findViewById(R.id.hours);
            TextView days = rootView.findViewById(R.id.days);
            // Both views are hidden before being passed to buildHoursText.
            hours.setVisibility(View.GONE);
            days.setVisibility(View.GONE);
            su.buildHoursText(business.getHours(), hours, days, false);

            // address
            su.buildAddress(business, rootView.findViewById(R.id.address_container));

            // description
            su.htmlToTextView((TextView)rootView.findViewById(R.id.description), business.getDescription());
          }

          return rootView;
        }
      }

      // The several-restaurant resort, delivery and local sections all use this list layout.
      final View rootView = inflater.inflate(R.layout.fragment_dining, container, false);
      final Context context = rootView.getContext();

      // bind the list and adapter
      DatabaseReference configRef = FirebaseUtils.getDatabaseLocationRef(context);
      // The list waits for the list icon config before building the adapter; as the listener stays
      // attached until the view is destroyed, each config change replaces the adapter.
      mListIconsRef = configRef.child("config/business/listIcons");
      mListIconsListener = mListIconsRef.addValueEventListener(new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot dataSnapshot) {
          RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
          recyclerView.setLayoutManager(new LinearLayoutManager(context));
          FirebaseRecyclerOptions<Business> options =
              new FirebaseRecyclerOptions.Builder<Business>()
                  .setQuery(query, Business.class)
                  .build();
          // The old adapter is stopped before being replaced, so only one adapter keeps listening
          // on the query.
          if (mAdapter != null) {
            mAdapter.stopListening();
          }
          // The adapter gets the query options, the section's database context name and the list
          // icon config snapshot.
          mAdapter = new BusinessAdapter(options, dbContext, dataSnapshot);
          mAdapter.startListening();
          recyclerView.setAdapter(mAdapter);
        }

        @Override public void onCancelled(DatabaseError databaseError) {
          //no op
        }
      });

      return rootView;
    }

    @Override public void onDestroyView() {
      super.onDestroyView();
      // The single-restaurant layout never sets either field, so both null checks skip there.
      // Clearing them lets a later onCreateView on the same fragment start fresh.
      if (mListIconsListener != null) {
        mListIconsRef.removeEventListener(mListIconsListener);
        mListIconsListener = null;
      }
      if (mAdapter != null) {
        mAdapter.stopListening();
        mAdapter = null;
      }
    }

    private void openSpecialAlert(Business business) {
      // Nothing is shown when the fragment is not attached to an activity.
      if (getActivity() != null) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        // The dialog receives the business as a parcelable under business-type.
        bundle.putParcelable("business-type", business);
        SpecialDialog dialog = new SpecialDialog();
        dialog.setArguments(bundle);
        dialog.show(fm, "Special Dialog");
      }
    }

  }
}
