// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// an unchanging copy of the data at a location or query. A query's snapshot holds only the
// matching children, in query order.

package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mNode;

    DataSnapshot(DatabaseReference ref, Object node) {
        mRef = ref;
        mNode = node;
    }

    /** Long, Double, Boolean, String, Map<String, Object> or List<Object>, or null when empty. */
    public Object getValue() {
        return Values.plain(mNode);
    }

    /** The data as the given type; beans are filled through their setters or fields. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(mNode, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(mRef.child(path), Values.get(mNode, Values.split(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public boolean exists() {
        return mNode != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Values.children(mNode).entrySet()) {
            children.add(new DataSnapshot(mRef.child(entry.getKey()), entry.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return Values.children(mNode).size();
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
