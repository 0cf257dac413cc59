// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// the value a transaction reads and changes.

package com.google.firebase.database;

public class MutableData {
    Object mNode;

    MutableData(Object node) {
        mNode = node;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(mNode, valueType);
    }

    public void setValue(Object value) {
        mNode = Values.normalize(value);
    }
}
