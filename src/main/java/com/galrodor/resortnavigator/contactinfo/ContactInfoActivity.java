package com.galrodor.resortnavigator.contactinfo;

import com.galrodor.resortnavigator.model.ContactInfo;
import com.galrodor.resortnavigator.simple.SimpleActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.Query;

/**
 * The community's contact list: one row per person or office under the menu item's database
 * context, with call, e-mail and form buttons. Title, context and ad come from SimpleActivity.
 */
public class ContactInfoActivity extends SimpleActivity {

    @Override
    protected FirebaseRecyclerAdapter createAdapter(Query query) {
        // The query comes from SimpleActivity, and each child is read as a ContactInfo. The
        // FirebaseUI adapter keeps rows in step with the database while listening.
        FirebaseRecyclerOptions<ContactInfo> options = new FirebaseRecyclerOptions.Builder<ContactInfo>()
                .setQuery(query, ContactInfo.class)
                .build();
        return new ContactInfoAdapter(options);
    }
}
