/*
 * Shows two tabs of messages from the Firebase Realtime Database: a message list and the signed-in
 * user's private threads. onCreate copies intent extras into protected fields (database context,
 * message and thread ids, detail id, root flag, tab titles), then builds the pager, and each
 * page's fragment reads those fields from its host activity in onCreateView. The first page reads
 * the topic settings once, then keeps listening to the messages query. The second page listens to
 * the user's message threads. Both pages refill a LinkedHashMap and a parallel key list that their
 * adapter shares, and remove their listener in onDestroyView.
 */
package com.galrodor.resortnavigator.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.helpers.LockableViewPager;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Message;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagesActivity extends AppCompatActivity {

    /**
     * Empty string when the "detailId" extra is absent; when non-empty it selects the detail-page
     * node in getMessageRef and keeps the tab bar hidden.
     */
    protected String mDetailId;
    protected GridMenuItem mGridMenuItem;
    /**
     * Both ids become "" when their extra is absent, but stay null when the intent has no extras
     * at all, so readers test them with TextUtils.isEmpty rather than a null check.
     */
    protected String mMessageId;
    protected String mThreadId;
    /**
     * Taken from the grid item's db context, else the grid item's id, else the "menuId" extra; it
     * stays null when none of these is given, and then no ad is shown.
     */
    protected String dbContext;
    /**
     * Set from the "messageRoot" extra; it makes pages read "system-data" instead of the current
     * location and changes where the up button leads.
     */
    protected Boolean isRootMessage = false;

    private TabLayout tabLayout;
    /**
     * Starts empty, so getPageTitle falls back to the string resources unless "itemTabs" supplies
     * titles.
     */
    private ArrayList<Tab> tabs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // With no extras this whole block is skipped and the fields keep their defaults: null
        // strings and isRootMessage false.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("gridMenuItem")) {
                mGridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                getSupportActionBar().setTitle(mGridMenuItem.getName());
                // Prefers the item's explicit db context and falls back to its id, e.g. an item
                // with id "giveaways" and no db context gives dbContext "giveaways".
                dbContext = mGridMenuItem.getDbContext() != null ? mGridMenuItem.getDbContext() : mGridMenuItem.getId();
            } else if (getIntent().hasExtra("menuId")) {
                dbContext = getIntent().getExtras().getString("menuId");
                getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
            }

            if (getIntent().hasExtra("itemTabs")) {
                ArrayList<Tab> tabs =getIntent().getParcelableArrayListExtra("itemTabs");
                // The field is only replaced by a non-null list, so getPageTitle can call
                // tabs.size() without a null check.
                if(tabs != null) {
                    this.tabs = tabs;
                }
            }

            mMessageId = getIntent().hasExtra("messageId")
                    ? getIntent().getExtras().getString("messageId") : "";
            mThreadId = getIntent().hasExtra("threadId")
                    ? getIntent().getExtras().getString("threadId") : "";
            // The view event is logged only when a message id came in, i.e. when the screen was
            // opened for one message.
            if (!TextUtils.isEmpty(mMessageId)) {
                FirebaseUtils.logViewItemEvent("notification_open", mMessageId, this);
            }

            isRootMessage = getIntent().getExtras().getBoolean("messageRoot", false);
            mDetailId = getIntent().hasExtra("detailId")
                    ? getIntent().getStringExtra("detailId") : "";

            // Runs after both earlier setTitle calls, so a detail title takes precedence over the
            // grid item or menu name.
            if (getIntent().hasExtra("detailTitle")) {
                getSupportActionBar().setTitle(getIntent().getStringExtra("detailTitle"));
            }

            // The link is opened in a separate activity right away, while this activity still
            // finishes setting up its tabs underneath.
            if (getIntent().hasExtra("messageURL")) {
                String messageURL = getIntent().getExtras().getString("messageURL");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(messageURL)));
            }
        }

        StyleUtils utils = new StyleUtils(MessagesActivity.this);
        utils.setToolbarAndBackground(toolbar);

        // Create the adapter that will return a fragment for each of the two primary sections of
        // the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        LockableViewPager mViewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);
        
        // Swiping between pages is switched off, and the tab layout is attached below for changing
        // pages.
        mViewPager.setSwipeable(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A thread id opens the private tab (index 1), anything else opens the messages tab (index
        // 0); this is set before setupWithViewPager so the tab layout shows the same page as
        // selected.
        mViewPager.setCurrentItem(!TextUtils.isEmpty(mThreadId) ? 1 : 0);
        utils.setTabLayout(tabLayout);

        tabLayout.setupWithViewPager(mViewPager);

        // The ad lookup needs the database context, so it is skipped when none was resolved from
        // the extras.
        if (!TextUtils.isEmpty(dbContext)) {
            ResortNavigatorUtils.displayAd(null, dbContext, FirebaseUtils.getDatabaseLocationRef(this), MessagesActivity.this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // When this screen is its task's root or was opened for a message, a parent screen is
            // started explicitly and this one finishes; otherwise ordinary back navigation is
            // used.
            if (isTaskRoot() || getIntent().hasExtra("messageId")) {
                // Walk up the nav hierarchy before finishing.
                if (getIntent().hasExtra("detailId") || isRootMessage ) {
                    SharedPreferences settings = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                    String currentLocationJson = settings.getString("currentLocationJson", null);
                    // && binds tighter than ||, so this reads isRootMessage || (no stored location
                    // && selector enabled); e.g. a detail page with a stored location and no root
                    // flag goes to the grid menu.
                    if(isRootMessage || TextUtils.isEmpty(currentLocationJson) && Boolean.parseBoolean(getString(R.string.campground_selector_enable))) {
                        SharedPreferences.Editor editor = settings.edit();
                        // The stored location is cleared before the selector is opened, so the
                        // next pick starts from no location.
                        editor.putString("currentLocationJson", null);
                        editor.putString("currentLocationID", null);
                        editor.apply();
                        // The selector class is named in a string resource and loaded by
                        // reflection; if it cannot be found the stack trace is printed and
                        // finish() still runs.
                        String locationSelectorClassName = getString(R.string.activity_location_selector);
                        try {
                            Intent intent = new Intent(this, Class.forName(locationSelectorClassName));
                            startActivity(intent);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        startActivity(new Intent(this, GridMenuActivity.class));
                    }
                } else {
                    startActivity(new Intent(this, GridMenuActivity.class));
                }
                // Runs on every branch of this block, including after a failed class lookup.
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible page's fragment reaches the resumed state; the
            // other page stays started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitleMessages = getString(R.string.title_section_messages_messages);
            String tabTitlePrivate = getString(R.string.title_section_messages_private);
            // Supplied tabs override the defaults one by one, e.g. a single supplied tab replaces
            // only the first title and the second keeps the string resource.
            if(tabs.size() > 0) {
                tabTitleMessages = tabs.get(0).getTitle();
            }
            if(tabs.size() > 1) {
                tabTitlePrivate =tabs.get(1).getTitle();
            }
            switch (position) {
                case 0:
                    return tabTitleMessages;
                case 1:
                    return tabTitlePrivate;
            }
            // Reached only for positions other than 0 and 1, which getCount's value of 2 leaves
            // unused.
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for this
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /** The page's lasting listener and list, released in onDestroyView. */
        private Query mListenerQuery;
        /**
         * Non-null only once a lasting value listener has been attached; on the first page that
         * happens only after the topic read returns.
         */
        private ValueEventListener mListener;
        private RecyclerView mList;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, which the fragment manager keeps
            // when it recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private RecyclerView setupMessagesRecyclerView(View rootView, Context context) {
            RecyclerView mRecyclerView = rootView.findViewById(R.id.recycler_view);
            LinearLayoutManager mManager = new LinearLayoutManager(context);
            // With both flags the list is drawn from the bottom, and reverse layout puts adapter
            // position 0 at the bottom edge.
            mManager.setReverseLayout(true);
            mManager.setStackFromEnd(true);
            mRecyclerView.setLayoutManager(mManager);
            return mRecyclerView;
        }

        /**
         * Return the reference to the node holding the messages: a detail page, the system data
         * or the current location.
         */
        private DatabaseReference getMessageRef(Boolean isRootMessage, String detailID, Context context) {
            // A detail id wins over the root flag, which wins over the current location.
            if (!TextUtils.isEmpty(detailID)) {
                return FirebaseUtils.getDatabaseRef(context)
                        .child("remote-management")
                        .child("detail-pages")
                        .child(detailID);
            } else if (isRootMessage){
                return FirebaseUtils.getDatabaseLocationRefWithID(context, "system-data");
            } else {
                return FirebaseUtils.getDatabaseLocationRef(context);
            }
        }

        /**
         * Returns the query for the messages: only giveaways for the giveaways node, otherwise
         * all messages ordered by delivery time.
         */
        public static Query getMessageQuery(String node, DatabaseReference locationDatabase) {
            // Giveaways are filtered by giveaway == true (Message's getGiveaway). Every other node
            // lists all messages ordered by deliveryTime.
            if ("giveaways".equals(node)) {
                // Only children whose giveaway value equals boolean true match.
                return locationDatabase.child("messages").orderByChild("giveaway").equalTo(true);
            } else {
                // The snapshot's children come back ordered by deliveryTime, and the LinkedHashMap
                // below keeps that order.
                return locationDatabase.child("messages").orderByChild("deliveryTime");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.content_simple_item, container, false);

            // A fragment without a host gets the bare layout with no adapter or listeners.
            MessagesActivity activity = (MessagesActivity) getActivity();
            if (activity == null) {
                return rootView;
            }

            Context context = rootView.getContext();
            final String messageId = activity.mMessageId;
            // Only the node name "giveaways" changes the query; every other value, including the
            // default "messages", lists all messages.
            final String node = activity.mGridMenuItem != null ? activity.mGridMenuItem.getId() : "messages";
            final RecyclerView mRecyclerView = setupMessagesRecyclerView(rootView, context);
            mList = mRecyclerView;

            // getUid() returns null when no user is signed in, which limits topics on the first
            // page and disables the second page.
            final String userId = FirebaseAuth.getInstance().getUid();
            SharedPreferences settings = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            final String locationJson = settings.getString("currentLocationJson", null);
            // Falls back to section 1 when the arguments are missing.
            final int sectionNumber = getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 1;

            Gson gson = new Gson();
            // Gson returns null for a null JSON string, so cLocation is null when no location is
            // stored.
            final CampgroundLocation cLocation = gson.fromJson(locationJson, CampgroundLocation.class);

            // Filled by the database listeners below and shared with the adapter.
            final LinkedHashMap<String, Message> messageMap = new LinkedHashMap<>();
            final List<String> messageKeys = new ArrayList<>();

            // Without a stored location, the root flag or a detail id, nothing is loaded and the
            // list stays empty.
            if (locationJson != null || activity.isRootMessage || !TextUtils.isEmpty(activity.mDetailId)) {

                if (sectionNumber == 1) {
                    DatabaseReference databaseRef = getMessageRef(activity.isRootMessage, activity.mDetailId, context);

                    // The ordering, "node", allows display of a sub-list of messages: giveaways.
                    final Query messageQuery = getMessageQuery(node, databaseRef);

                    // Topic settings sit under "messages-config" beside "messages" in the same
                    // node.
                    DatabaseReference ref = databaseRef.child("messages-config").child("topics");

                    // Read only once, and the adapter and message listener are created inside this
                    // callback, so the list stays empty until the topics arrive.
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            /* Collect the topics shown to the user: the defaults plus every topic
                               that is user selectable or lists this user. */
                            Set<String> userTopics = new HashSet<>();
                            // These two topics are always included, whatever the database holds.
                            userTopics.add("all");
                            userTopics.add("currentGuest");
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                Boolean selectable = child.child("userSelectable").getValue(Boolean.class);
                                if (selectable == null) {
                                    selectable = false;
                                }
                                // Without a signed-in user only user-selectable topics are added.
                                Boolean inUsersList = false;
                                if (userId != null) {
                                    inUsersList = child.child("users").child(userId).getValue(Boolean.class);
                                    if (inUsersList == null) {
                                        inUsersList = false;
                                    }
                                }
                                // e.g. a topic with userSelectable false but users/<uid> true is
                                // still added, while one with both missing is left out.
                                if (selectable || inUsersList) {
                                    userTopics.add(child.getKey());
                                }
                            }

                            // Now that the topic list is finalized, we can create the adapter.
                            final MessagesAdapter mAdapter;
                            // The adapter holds the same map and key list that the listener below
                            // refills in place, which is why both are cleared rather than
                            // replaced.
                            mAdapter = new MessagesAdapter(activity, messageMap, node,
                                    messageId, cLocation, userTopics, mRecyclerView, messageKeys,
                                    activity.isRootMessage, activity.mDetailId);
                            mRecyclerView.setAdapter(mAdapter);

                            // Kept so onDestroyView can detach this listener.
                            mListenerQuery = messageQuery;
                            mListener = messageQuery.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Maintain in-order the sorted mapping of Message objects.
                                    messageMap.clear();
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        String key = child.getKey();
                                        Message message = child.getValue(Message.class);
                                        // Children with no key or that do not map to a Message are
                                        // skipped.
                                        if (key != null && message != null) {
                                            messageMap.put(key, message);
                                        }
                                    }
                                    // If the linked message isn't in the snapshot, show it from
                                    // the intent extras instead.
                                    if (!TextUtils.isEmpty(messageId) && !dataSnapshot.hasChild(messageId) &&
                                            activity.getIntent().getExtras() != null) {
                                        Message oneLinkMessage = new Message();
                                        oneLinkMessage.setTitle(activity.getIntent().getExtras().getString("messageTitle"));
                                        oneLinkMessage.setDescription(activity.getIntent().getExtras().getString("messageDescription"));
                                        oneLinkMessage.setEndTime(0L);
                                        messageMap.put(messageId, oneLinkMessage);
                                    }

                                    // messageKeys is rebuilt in the map's insertion order, so
                                    // entry i in the list names the i-th message in the map.
                                    messageKeys.clear();
                                    for (Map.Entry<String, Message> entry : messageMap.entrySet()) {
                                        messageKeys.add(entry.getKey());
                                    }
                                    mAdapter.notifyDataSetChanged();

                                    // Scroll to the most recent message.
                                    mRecyclerView.scrollToPosition(messageKeys.size());
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                } else {
                    // User written messages.

                    MessagesAdapter mAdapter;

                    DatabaseReference userThreadDatabase;

                    // Root messages read the user's threads under "system-data", all others under
                    // the current location.
                    if (!activity.isRootMessage) {
                        userThreadDatabase = FirebaseUtils.getUserWrittenRef(context);
                    } else {
                        userThreadDatabase = FirebaseUtils.getUserWrittenRef(context, "system-data");
                    }

                    // Without a signed-in user or a thread reference no adapter is set and the
                    // private page stays empty.
                    if (!TextUtils.isEmpty(userId) && userThreadDatabase != null) {
                        final String threadId = activity.mThreadId;
                        // The thread id fills the slot the first page uses for the message id, and
                        // the topic set is null because private threads are not filtered by topic.
                        mAdapter = new MessagesAdapter(activity, messageMap, node, threadId,
                                cLocation, null, mRecyclerView, messageKeys,
                                activity.isRootMessage, activity.mDetailId);
                        mRecyclerView.setAdapter(mAdapter);

                        // Maintain in-order the sorted mapping of Message objects.
                        mListenerQuery = userThreadDatabase.child("message-threads").child(userId);
                        mListener = mListenerQuery.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The whole tab bar is shown only when the user has at
                                        // least one thread and no detail page is open; with zero
                                        // threads it is GONE, hiding both tabs.
                                        activity.tabLayout.setVisibility(dataSnapshot.getChildrenCount() != 0 && TextUtils.isEmpty(activity.mDetailId) ? View.VISIBLE : View.GONE );
                                        messageMap.clear();
                                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                                            String key = child.getKey();
                                            Message message = child.getValue(Message.class);
                                            if (key != null && message != null) {
                                                messageMap.put(key, message);
                                            }
                                        }
                                        // If the linked thread isn't in the snapshot, show it from
                                        // the intent extras instead.
                                        if (!TextUtils.isEmpty(threadId) &&
                                                !dataSnapshot.hasChild(threadId) &&
                                                activity.getIntent().getExtras() != null) {
                                            Message oneLinkMessage = new Message();
                                            oneLinkMessage.setTitle(activity.getIntent().getExtras()
                                                    .getString("messageTitle"));
                                            oneLinkMessage.setDescription(activity.getIntent()
                                                    .getExtras().getString("messageDescription"));
                                            oneLinkMessage.setEndTime(0L);
                                            // A linked thread missing from the snapshot is added
                                            // under its own thread id, built from the same title
                                            // and description extras as on the first page.
                                            messageMap.put(threadId, oneLinkMessage);
                                        }

                                        messageKeys.clear();
                                        for (Map.Entry<String, Message> entry :
                                                messageMap.entrySet()) {

                                            messageKeys.add(entry.getKey());
                                        }
                                        // Unlike the first page, this page does not scroll after
                                        // refreshing.
                                        mAdapter.notifyDataSetChanged();

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                    }
                }
            }

            return rootView;
        }

        @Override
        public void onDestroyView() {
            // mListenerQuery is assigned just before mListener on both pages, so it is non-null
            // whenever mListener is.
            if (mListener != null) {
                mListenerQuery.removeEventListener(mListener);
                mListener = null;
            }
            // Dropping the adapter recycles its rows, which releases their listeners too.
            if (mList != null) {
                // Dropping the adapter here lets rows release their resources before the view
                // hierarchy goes away.
                mList.setAdapter(null);
            }
            // The base class is called only after this fragment's listeners and adapter are
            // released.
            super.onDestroyView();
        }
    }
}
