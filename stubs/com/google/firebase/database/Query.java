// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// a location with an ordering, bounds and a limit. Its listeners see only the matching children,
// in the query's order (ties by key).

package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final int BY_DEFAULT = 0, BY_KEY = 1, BY_CHILD = 2, BY_VALUE = 3;

    final FirebaseDatabase mDatabase;
    final String[] mPath;
    private int mOrderBy = BY_DEFAULT;
    private String[] mOrderChild;
    private boolean mHasStart, mHasEnd;
    private Object mStart, mEnd;
    private int mLimitFirst;

    Query(FirebaseDatabase database, String[] path) {
        mDatabase = database;
        mPath = path;
    }

    private Query copy() {
        Query query = new Query(mDatabase, mPath);
        query.mOrderBy = mOrderBy;
        query.mOrderChild = mOrderChild;
        query.mHasStart = mHasStart;
        query.mHasEnd = mHasEnd;
        query.mStart = mStart;
        query.mEnd = mEnd;
        query.mLimitFirst = mLimitFirst;
        return query;
    }

    private Query orderBy(int orderBy, String childPath) {
        // A second orderBy call just replaces the first here, whereas Firebase throws because
        // orderBy calls can't be combined.
        Query query = copy();
        query.mOrderBy = orderBy;
        query.mOrderChild = childPath == null ? null : Values.split(childPath);
        return query;
    }

    public Query orderByChild(String path) {
        return orderBy(BY_CHILD, path);
    }

    public Query orderByKey() {
        return orderBy(BY_KEY, null);
    }

    public Query orderByValue() {
        return orderBy(BY_VALUE, null);
    }

    private Query bound(boolean start, boolean end, Object value) {
        // Bounds set earlier are silently overwritten here, whereas Firebase throws when startAt,
        // endAt or equalTo sets a bound that is already set.
        Query query = copy();
        if (start) {
            query.mHasStart = true;
            query.mStart = value;
        }
        if (end) {
            query.mHasEnd = true;
            query.mEnd = value;
        }
        return query;
    }

    public Query startAt(String value) {
        return bound(true, false, value);
    }

    public Query startAt(double value) {
        return bound(true, false, value);
    }

    public Query endAt(double value) {
        return bound(false, true, value);
    }

    public Query equalTo(String value) {
        return bound(true, true, value);
    }

    public Query equalTo(boolean value) {
        return bound(true, true, value);
    }

    public Query limitToFirst(int limit) {
        Query query = copy();
        // A limit of zero or less is accepted here and means no limit, whereas Firebase throws for
        // a limit that is not a positive integer.
        query.mLimitFirst = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }

    public void keepSynced(boolean keepSynced) {
        // Keeps a location cached on a device; here all data is in memory already.
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addListener(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addListener(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(this, listener, null);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeListener(this, null, listener);
    }

    /** Location, ordering and bounds, for telling whether two queries are the same. */
    String spec() {
        return Values.join(mPath) + "|" + mOrderBy + "|" + Arrays.toString(mOrderChild) + "|"
                + (mHasStart ? mStart : "-") + "|" + (mHasEnd ? mEnd : "-") + "|" + mLimitFirst;
    }

    /** What this query sees in the tree: the node itself, or the matching children in order. */
    Object view(Object root) {
        Object node = Values.get(root, mPath);
        if (mOrderBy == BY_DEFAULT && !mHasStart && !mHasEnd && mLimitFirst == 0) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Values.children(node).entrySet()) {
            if ((!mHasStart || compareTo(entry, mStart) >= 0) && (!mHasEnd || compareTo(entry, mEnd) <= 0)) {
                entries.add(entry);
            }
        }
        entries.sort((a, b) -> {
            int order = mOrderBy == BY_CHILD || mOrderBy == BY_VALUE
                    ? Values.compare(sortValue(a), sortValue(b)) : 0;
            return order != 0 ? order : Values.KEYS.compare(a.getKey(), b.getKey());
        });
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            if (mLimitFirst > 0 && children.size() == mLimitFirst) break;
            children.put(entry.getKey(), entry.getValue());
        }
        return children.isEmpty() ? null : children;
    }

    private Object sortValue(Map.Entry<String, Object> entry) {
        return mOrderBy == BY_CHILD ? Values.get(entry.getValue(), mOrderChild) : entry.getValue();
    }

    private int compareTo(Map.Entry<String, Object> entry, Object bound) {
        if (mOrderBy == BY_CHILD || mOrderBy == BY_VALUE) return Values.compare(sortValue(entry), bound);
        // With no ordering chosen, bounds are compared with the keys here, whereas Firebase
        // filters by priority by default.
        return Values.KEYS.compare(entry.getKey(), String.valueOf(bound));
    }
}
