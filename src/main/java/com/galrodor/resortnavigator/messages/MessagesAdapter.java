/*
 * Shows messages as expandable rows in a RecyclerView and, for chat threads, draws the whole
 * conversation and lets the user reply. The constructor sets the date formatter, the bubble text
 * colours and the root for chat data. For users allowed to scan, it also subscribes to a rewards
 * setting that decides when a QR scan button appears. Each bind resets the row, hides it when
 * topics filter it out or, in some cases, when it has expired, colours the title from a per-user
 * read flag, and restores its expanded state from visibleItems. Expanding goes through
 * setVisibility, which either opens a live thread listener (when topics is null) or calls
 * displayInitialMessage, which fills the body, the action buttons and the scan button. Listeners
 * attached during a bind are kept on the holder and removed by release before the next bind and on
 * recycling.
 */
package com.galrodor.resortnavigator.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Message;
import com.galrodor.resortnavigator.store.StoreListingActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A position maps to a key through messageKeys, and the key maps to its Message through
 * messageMap, so both collections must describe the same messages.
 */
class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MyHolder> {
    private LinkedHashMap<String, Message> messageMap;
    /**
     * Expanded state per message key, kept across rebinds so a recycled row reopens as the user
     * left it; a key that is absent or false means collapsed.
     */
    private HashMap<String, Boolean> visibleItems;
    private RecyclerView mRecyclerView;
    private List<String> messageKeys;
    private CampgroundLocation mLocation;
    private final static String TAG = "MessagesAdapter";
    private Boolean allowMemberHosted;
    /**
     * Root messages read and write under system-data paths, and detail messages under
     * detail-pages; both modes use the device time zone and turn off member hosting.
     */
    private Boolean isRootMessage = false;
    private Boolean isDetailMessage = false;
    private String detailId;
    private String mUserId;
    private Activity mContext;
    private StyleUtils su;
    private int mColorAccent;
    private int mColorHighlightedText;
    private int myText;
    private DateTimeFormatter day;
    private int theirText;
    /**
     * Root for chat threads and replies; root messages use the system-data variant.
     */
    private DatabaseReference mUserWrittenDbRef;
    private LinearLayout.LayoutParams buttonLayoutParams;
    private String mNode;
    private Boolean userCanScan;
    /** -1 (no scan button) until the rewards config value has loaded. */
    private long scanMsBefore = -1;
    /**
     * Current time plus the scan window, taken once when the config value arrives and not moved
     * forward after that; it stays null until then.
     */
    private Long currentTimePlusMinutes;
    private String messageId;
    /**
     * User groups and categories a row must match to be shown; a null value puts rows into
     * chat-thread mode in setVisibility.
     */
    private Set<String> topics;
    private DatabaseReference mScanConfigRef;
    private ValueEventListener mScanConfigListener;

    MessagesAdapter(Activity context, LinkedHashMap<String, Message> messageMap, String node, String messageId,
                    CampgroundLocation cLocation, Set<String> topics, RecyclerView recyclerView,
                    List<String> messageKeys, Boolean isRootMessage, String detailId) {
        mRecyclerView = recyclerView;
        this.messageKeys = messageKeys;
        mLocation = cLocation;
        this.messageMap = messageMap;
        this.isRootMessage = isRootMessage;
        // A non-empty detailId alone switches the adapter into detail mode.
        isDetailMessage = !TextUtils.isEmpty(detailId);
        this.detailId = detailId;
        mContext = context;
        //Use the campground location's timezone, or the device's for root and detail messages
        String timeZone;

        if (isRootMessage || isDetailMessage) {
            timeZone = TimeZone.getDefault().getID();
        } else {
            timeZone = cLocation.getTimeZone();
        }

        // Prints epoch milliseconds as weekday and month/day followed by the app's time format,
        // converted to the zone chosen above.
        day = DateTimeFormat.forPattern("E M/d " + mContext
                .getString(R.string.default_time_format)).withZone(DateTimeZone.forID(timeZone));
        buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonLayoutParams.setMargins(16, 8, 16, 8);
        // Member hosting only applies to campground messages whose location allows it;
        // onBindViewHolder uses it to decide whether expired rows stay visible.
        allowMemberHosted = !isRootMessage && !isDetailMessage && cLocation.getAllowMemberHosted();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            // mUserId stays null when nobody is signed in; thread rendering and replies compare
            // against it.
            mUserId = user.getUid();
        }
        mUserWrittenDbRef = isRootMessage ? FirebaseUtils.getUserWrittenRef(context, "system-data") :
                FirebaseUtils.getUserWrittenRef(context);
        mNode = node;
        su = new StyleUtils(context);
        mColorAccent = su.getColorAccent();
        mColorHighlightedText = su.getColorHighlightedText();
        // The contrast check needs API 24; below it the chat bubble text is white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            myText = StyleUtils.passesContrast(Color.WHITE, su.getColorPrimary()) ? Color.WHITE :
                    Color.BLACK;
            theirText = StyleUtils.passesContrast(Color.WHITE, su.getColorAccent()) ? Color.WHITE :
                    Color.BLACK;
        } else {
            myText = Color.WHITE;
            theirText = Color.WHITE;
        }

        SharedPreferences sf = mContext.getSharedPreferences("resort_navigator",
                Context.MODE_PRIVATE);
        // Scanning is allowed if either stored flag is set, so admins get the scan button without
        // the canScan flag.
        this.userCanScan = sf.getBoolean("canScan", false) || sf.getBoolean("isAdmin",
                false);
        if (this.userCanScan) {
            mScanConfigRef = FirebaseUtils.getRewardsDBRef(mContext).child("rewards")
                    .child("config").child("messageMinutesBefore");
            // This listener stays attached until onDetachedFromRecyclerView removes it.
            mScanConfigListener = mScanConfigRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The setting is in minutes, and a missing value becomes -1, which
                            // makes scanMsBefore -60000: still negative, so the scan button stays
                            // hidden. Example: a value of 30 gives 1,800,000 ms and a window that
                            // ends 30 minutes after the value arrived.
                            long s = dataSnapshot.getValue() != null ? (long) dataSnapshot.
                                    getValue() : -1;
                            scanMsBefore = s * 60000;
                            currentTimePlusMinutes = Calendar.getInstance().getTimeInMillis() +
                                    scanMsBefore;
                            // Rebinds every row so the scan buttons reflect the new window.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
        this.messageId = messageId;
        this.topics = topics;
        visibleItems = new HashMap<>();
        if (!TextUtils.isEmpty(messageId)) {
            // The message the adapter was opened for starts out expanded.
            visibleItems.put(messageId, true);
        }
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, int position) {
        final String messageKey = messageKeys.get(position);
        // A null key leaves the row as the last bind left it.
        if (messageKey == null) {
            return;
        }
        // Drops the previous bind's listeners first, so every path below, including the early
        // filter return, starts without them.
        release(holder);
        final Message model = messageMap.get(messageKey);
        //Filter
        if ((model.getCategory() != null &&
                (!topics.contains(model.getUserGroup()) || !topics.contains(model.getCategory())))) {
            // A row with a category shows only if topics holds both its user group and its
            // category; any other such row collapses to zero height and gets no listener or click
            // handler.
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
            return;
        }
        holder.expandImageView.setColorFilter(mColorAccent);
        // This restores a row that a previous bind may have collapsed to zero height.
        holder.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        String title;
        // A message is current when it has no end time, an end time of 0, or one not yet reached;
        // an end time an hour in the past makes it expired.
        if (model.getEndTime() == null || model.getEndTime() >= Calendar.getInstance()
                .getTimeInMillis() || model.getEndTime() == 0) {
            title = "";
        } else {
            title = mContext.getString(R.string.expired_text);
            // Expired rows are hidden in the messages node and wherever member hosting is off;
            // elsewhere they stay visible with the expired prefix.
            if (mNode.equals("messages") || !allowMemberHosted) {
                holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
            }
        }
        // The title always starts with the prefix and a space, so a current message's title begins
        // with a single space.
        title += " " + model.getTitle();
        holder.titleTextView.setText(title);
        // Clearing the description is what lets displayInitialMessage fill the body for this
        // message, because it skips that work while the text is non-empty.
        holder.descriptionTextView.setText("");

        // Example: for location ID L1 the read flag lives at
        // campground-locations/L1/messages/<key>/read under the user ref; root messages use
        // system-data in place of the ID.
        String path = isDetailMessage ? "detail-pages/" + detailId + "/messages" :
                "campground-locations/" + (isRootMessage ? "system-data" : mLocation.getID()) +
                        "/messages";
        final DatabaseReference dbRef = FirebaseUtils.getUserRef(mContext).child(path).child(messageKey + "/read");
        // The holder keeps this bind's listener, so the next bind or recycling removes it.
        holder.readRef = dbRef;
        holder.readListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A true read flag gives a white title; a missing or false flag gives the
                // highlighted colour that marks the message unread.
                if (dataSnapshot.getValue() != null && (boolean) dataSnapshot.getValue()) {
                    holder.titleTextView.setTextColor(Color.WHITE);
                } else {
                    holder.titleTextView.setTextColor(mColorHighlightedText);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        holder.headerLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening or closing a row marks it read. The toggle follows the body's current
                // visibility, and the new state goes into visibleItems so a rebind keeps it. Only
                // expanding by click scrolls the row into view.
                dbRef.setValue(true);
                if (holder.bodyRelativeLayout.getVisibility() == View.GONE) {
                    visibleItems.put(messageKey, true);
                    setVisibility(holder, messageKey, model, true, true);
                } else {
                    visibleItems.put(messageKey, false);
                    setVisibility(holder, messageKey, model, false, false);
                }
            }
        });

        if (messageKey.equals(messageId)) {
            // A message opened by id is marked read on bind, without needing a click.
            dbRef.setValue(true);
        }

        // Restores an expanded row without scrolling, so rebinding does not move the list.
        if (visibleItems.get(messageKey) != null && visibleItems.get(messageKey)) {
            setVisibility(holder, messageKey, model, true, false);
        } else {
            holder.bodyRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row, together with the listeners of its
     * current bind.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        public View view;
        TextView titleTextView;
        TextView descriptionTextView;
        ImageView expandImageView;
        LinearLayout headerLinearLayout;
        RelativeLayout bodyRelativeLayout;
        LinearLayout buttonLayout;
        SimpleDraweeView drawableImageView;

        RelativeLayout contentWrapperRelativeLayout;
        LinearLayout chatMessages;
        EditText chatResponse;
        TextView effectiveDateLabelTextView;
        TextView effectiveDateValueTextView;
        TextView endDateLabelTextView;
        TextView endDateValueTextView;
        ImageView scannerImageView;
        LinearLayout chatResponseLayout;
        Button chatSubmitResponse;
        /** The lasting listeners of the current bind: the read flag and the open thread. */
        DatabaseReference readRef;
        ValueEventListener readListener;
        DatabaseReference threadRef;
        ValueEventListener threadListener;

        MyHolder(View v) {
            super(v);
            view = v;
            titleTextView = (TextView) v.findViewById(R.id.list_title);
            descriptionTextView = (TextView) v.findViewById(R.id.description);
            expandImageView = (ImageView) v.findViewById(R.id.list_expand_image);
            headerLinearLayout = (LinearLayout) v.findViewById(R.id.list_header);
            bodyRelativeLayout = (RelativeLayout) v.findViewById(R.id.list_body);
            contentWrapperRelativeLayout = (RelativeLayout) v.findViewById(R.id.content);
            scannerImageView = (ImageView) v.findViewById(R.id.scanner);
            buttonLayout = (LinearLayout) v.findViewById(R.id.button_layout);
            chatMessages = (LinearLayout) v.findViewById(R.id.chat_messages);
            chatResponse = (EditText) v.findViewById(R.id.chat_response);
            chatResponseLayout = (LinearLayout) v.findViewById(R.id.chat_response_layout);
            chatSubmitResponse = (Button) v.findViewById(R.id.chat_submit_response);
            drawableImageView = (SimpleDraweeView) v.findViewById(R.id.drawable);
            effectiveDateValueTextView = (TextView) v.findViewById(R.id.effective_date_value);
            effectiveDateLabelTextView = (TextView) v.findViewById(R.id.effective_date_label);
            endDateLabelTextView = (TextView) v.findViewById(R.id.end_date_label);
            endDateValueTextView = (TextView) v.findViewById(R.id.end_date_value);
        }
    }

    /**
     * Shows or hides the row body and flips the expand icon. When showing, it picks between the
     * live thread view and the static body depending on whether topics is null; scroll is passed
     * through to decide whether the row is brought into view.
     */
    private void setVisibility(final MyHolder holder, String messageKey, Message model, Boolean visible,
                               Boolean scroll) {
        if (visible) {
            holder.bodyRelativeLayout.setVisibility(View.VISIBLE);
            holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
            // Chat mode: the conversation and reply box are shown, and openThread supplies the
            // content, including the first message.
            if (topics == null) {
                holder.chatMessages.setVisibility(View.VISIBLE);
                holder.chatResponseLayout.setVisibility(View.VISIBLE);
                openThread(holder, messageKey, model, scroll);
            } else {
                holder.chatMessages.setVisibility(View.GONE);
                holder.chatResponseLayout.setVisibility(View.GONE);
                displayInitialMessage(holder, model, messageKey, scroll);
            }
        } else {
            // Collapsing hides the body only; the thread listener stays attached until the next
            // bind or recycling.
            holder.bodyRelativeLayout.setVisibility(View.GONE);
            holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
        }
    }

    /**
     * Listens to the whole thread at messages/<fromUser>/<toUser>/<threadId> under the chat root.
     * On every change it redraws the conversation and rebinds the reply button.
     */
    private void openThread(final MyHolder holder, final String threadId, final Message thread, final Boolean scroll) {
        // Without both users no thread path can be built, so no listener is attached and the body
        // keeps whatever it showed before.
        if (thread != null && thread.getFromUser() != null && thread.getToUser() != null) {
            // Expanding again replaces the holder's earlier thread listener.
            releaseThread(holder);
            holder.threadRef = mUserWrittenDbRef.child("messages")
                    .child(thread.getFromUser()).child(thread.getToUser()).child(threadId);
            holder.threadListener = holder.threadRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each change rebuilds the whole conversation, so the old bubbles are removed
                    // first.
                    holder.chatMessages.removeAllViews();
                    String toUser = null, fromUser = null;
                    boolean first = true;
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        final Message message = postSnapshot.getValue(Message.class);
                        if (message != null) {
                            // The first non-null child is the thread's opening message: it fills
                            // the row body, and its two users become the parties for replies.
                            if (first) {
                                toUser = message.getToUser();
                                fromUser = message.getFromUser();
                                displayInitialMessage(holder, message, threadId, scroll);
                                first = false;
                            } else {
                                LinearLayout linear = new LinearLayout(mContext);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );

                                TextView textView = new TextView(mContext);
                                textView.setText(message.getDescription());
                                // Messages the current user created go on the right with a wide
                                // left margin, primary colour and myText; all others go on the
                                // left in the accent colour with theirText.
                                if (mUserId.equals(message.getCreator())) {
                                    params.gravity = Gravity.END;
                                } else {
                                    params.gravity = Gravity.START;
                                }
                                if (mUserId.equals(message.getCreator())) {
                                    params.setMargins(120, 20, 20, 20);
                                    textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.my_message));
                                    GradientDrawable drawable = (GradientDrawable) textView.getBackground();
                                    drawable.setColor(su.getColorPrimary());
                                    textView.setTextColor(myText);
                                } else {
                                    params.setMargins(20, 20, 120, 20);
                                    textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.their_message));
                                    GradientDrawable drawable = (GradientDrawable) textView.getBackground();
                                    drawable.setColor(su.getColorAccent());
                                    textView.setTextColor(theirText);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    textView.setElevation(2);
                                }
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                textView.setPadding(16, 12, 16, 12);
                                linear.setLayoutParams(params);
                                linear.addView(textView);
                                // An unseen message addressed to this user gets its toUserSeen
                                // flag set. That write changes data under threadRef, so this
                                // listener fires again and redraws; by then the flag is true and
                                // is not written again.
                                if (!message.getToUserSeen()) {
                                    if (message.getToUser().equals(mUserId)) {
                                        mUserWrittenDbRef.child("messages").child(thread.getFromUser())
                                                .child(thread.getToUser()).child(threadId).child(postSnapshot.getKey())
                                                .child("toUserSeen").setValue(true);
                                    }
                                } else {
                                    // A seen message that was not addressed to this user, such as
                                    // one they sent, gets a small green check mark at the bottom
                                    // of its bubble.
                                    if (!message.getToUser().equals(mUserId)) {
                                        ImageView imageView = new ImageView(mContext);
                                        imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.baseline_check_circle_white_36));
                                        imageView.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                                        linear.addView(imageView);
                                        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(50, 50);
                                        para.gravity = Gravity.BOTTOM;
                                        imageView.setLayoutParams(para);
                                    }
                                }
                                holder.chatMessages.addView(linear);
                            }
                        }
                    }
                    // The reply handler is set again on every update, so a click always uses the
                    // parties from the latest data.
                    holder.chatSubmitResponse.setBackgroundColor(su.getColorAccent());
                    holder.chatSubmitResponse.setTextColor(theirText);
                    final String finalToUser = toUser, finalFromUser = fromUser;
                    holder.chatSubmitResponse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String text = holder.chatResponse.getText().toString();
                            // A reply needs non-empty text and known parties; otherwise the click
                            // does nothing and the typed text stays.
                            if (!TextUtils.isEmpty(text) && finalToUser != null && finalFromUser != null) {
                                holder.chatResponse.getText().clear();
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(holder.chatResponse.getWindowToken(), 0);
                                Message newMessage = new Message();
                                newMessage.setDescription(text);
                                newMessage.setFromUser(mUserId);
                                newMessage.setCreator(mUserId);
                                newMessage.setNeedsSentViaCF(true);
                                // The reply goes to the other party. Example: the opening message
                                // ran from A to B and the user is B, so the reply goes to A.
                                newMessage.setToUser(mUserId.equals(finalToUser) ? finalFromUser : finalToUser);
                                // push().getKey() only makes a new unique key on the client
                                // without writing anything, so the path it comes from does not
                                // matter; the message itself is stored under the thread's own
                                // path.
                                String key = mUserWrittenDbRef.child("messages").child(finalToUser)
                                        .child(threadId).push().getKey();
                                mUserWrittenDbRef.child("messages").child(thread.getFromUser())
                                        .child(thread.getToUser()).child(threadId).child(key)
                                        .setValue(newMessage);
                            }
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /** Removes the listeners an earlier bind of the holder left, so they stop writing into it. */
    private void release(MyHolder holder) {
        // readRef is set together with readListener, so it is non-null whenever the listener is.
        if (holder.readListener != null) {
            holder.readRef.removeEventListener(holder.readListener);
            holder.readListener = null;
        }
        releaseThread(holder);
    }

    /**
     * Removes only the thread listener; openThread also calls it before attaching a new one.
     */
    private void releaseThread(MyHolder holder) {
        if (holder.threadListener != null) {
            holder.threadRef.removeEventListener(holder.threadListener);
            holder.threadListener = null;
        }
    }

    @Override
    public void onViewRecycled(MyHolder holder) {
        // Recycled rows stop receiving read and thread updates meant for their old message.
        release(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Only the scan config listener is removed here; it exists only for users allowed to scan.
        if (mScanConfigListener != null) {
            mScanConfigRef.removeEventListener(mScanConfigListener);
        }
    }

    /**
     * Fills the row body from model: the scan button, up to five action buttons, and, while the
     * description is still blank, the text, dates, image and an optional scroll. Called both at
     * bind time and on every thread update.
     */
    private void displayInitialMessage(final MyHolder holder, final Message model, final String messageKey, Boolean scroll) {
        //Show scan button if necessary
        if (model.getDisplayQR() && this.userCanScan && this.scanMsBefore >= 0 && (model.getEffectiveTime() == null
                || this.currentTimePlusMinutes > model.getEffectiveTime() || this.scanMsBefore == 0)) {
            // The button needs a QR message, a user allowed to scan and a loaded config.
            // scanMsBefore is checked before currentTimePlusMinutes, so the null value is never
            // unboxed. It then shows when there is no effective time, when the window is 0, or
            // when the effective time falls before the window's end. Example: the config arrives
            // at 10:00 with 30, so a message effective at 10:20 shows the button and one at 11:00
            // does not.
            holder.scannerImageView.setVisibility(View.VISIBLE);
            holder.scannerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanner gets the message key together with the messages type.
                    Intent i = new Intent(mContext, QRCodeScannerActivity.class);
                    i.putExtra("qrCodeType", "messages");
                    i.putExtra("qrCodeID", messageKey);
                    mContext.startActivity(i);
                }
            });
        } else {
            holder.scannerImageView.setVisibility(View.GONE);
        }

        // Clearing first keeps buttons from an earlier render or a previous message from
        // lingering.
        holder.buttonLayout.removeAllViews();
        // Buttons are added in a fixed order (link, file, form, store item, menu item), each only
        // when its value is non-empty.
        if (!TextUtils.isEmpty(model.getUrl())) {
            TextView b = su.createButton(mContext.getString(R.string.open_url),
                    mContext.getString(R.string.link_svg), holder.buttonLayout, mContext);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()));
                    mContext.startActivity(i);
                }
            });
        }
        if (!TextUtils.isEmpty(model.getFileUrl())) {
            TextView b = su.createButton(mContext.getString(R.string.open_file),
                    mContext.getString(R.string.paperclip_svg), holder.buttonLayout, mContext);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getFileUrl()));
                    mContext.startActivity(i);
                }
            });

        }
        if (!TextUtils.isEmpty(model.getFormKey())) {
            TextView b = su.createButton(mContext.getString(R.string.open_form),
                    mContext.getString(R.string.file_alt_svg), holder.buttonLayout, mContext);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logViewItemEvent("message_form_click", messageKey, mContext);
                    Intent i = new Intent(mContext, CustomFormActivity.class);
                    i.putExtra("formId", model.getFormKey());
                    mContext.startActivity(i);
                }
            });

        }
        if (!TextUtils.isEmpty(model.getStoreItemKey())) {
            TextView b = su.createButton(mContext.getString(R.string.view_item),
                    mContext.getString(R.string.shopping_cart_svg), holder.buttonLayout, mContext);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logViewItemEvent("message_store_click", messageKey, mContext);
                    Intent i = new Intent(mContext, StoreListingActivity.class);
                    i.putExtra("storeItemKey", model.getStoreItemKey());
                    mContext.startActivity(i);
                }
            });

        }
        if (!TextUtils.isEmpty(model.getMenuItemKey())) {
            TextView b = su.createButton(mContext.getString(R.string.open),
                    mContext.getString(R.string.external_link_svg), holder.buttonLayout, mContext);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResortNavigatorUtils.openMainMenuItem(mContext, model.getMenuItemKey(), mLocation);
                }
            });

        }
        // Runs only while the description is blank, which onBindViewHolder arranges by clearing
        // it; later thread updates skip the dates, image and scroll.
        if (holder.descriptionTextView.getText() == null || holder.descriptionTextView.getText().equals("")) {
            holder.descriptionTextView.setText(model.getDescription());
            // Only the effective-date label's visibility is toggled here; the value view just gets
            // its text.
            if (model.getEffectiveTime() != null) {
                holder.effectiveDateValueTextView.setText(day.print(model.getEffectiveTime()));
                holder.effectiveDateLabelTextView.setVisibility(View.VISIBLE);
            } else {
                holder.effectiveDateLabelTextView.setVisibility(View.GONE);
            }
            // An end date is shown only when it is positive, matching the rule that an end time of
            // 0 means none.
            if (model.getEndTime() != null && model.getEndTime() > 0) {
                holder.endDateLabelTextView.setVisibility(View.VISIBLE);
                holder.endDateValueTextView.setVisibility(View.VISIBLE);
                holder.endDateValueTextView.setText(day.print(model.getEndTime()));
            } else {
                holder.endDateLabelTextView.setVisibility(View.GONE);
                holder.endDateValueTextView.setVisibility(View.GONE);
            }
            su.wrapHours(holder.contentWrapperRelativeLayout);
            ResortNavigatorUtils.insertDrawable(model.getDrawable(), holder.drawableImageView);
            // Scrolls only when the row was expanded by a click.
            if (scroll) {
                ResortNavigatorUtils.scrollToItem(holder.titleTextView, mRecyclerView, holder.getAdapterPosition());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts messageMap, while binding reads messageKeys, so the key list must hold an entry
        // for every position below this count.
        return messageMap.size();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages,
                parent, false);
        return new MyHolder(view);
    }

}
