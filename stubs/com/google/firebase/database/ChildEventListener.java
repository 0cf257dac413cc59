// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// receives the children of a location or query one by one, in query order. previousChildName is
// the key of the child just before this one, or null when it comes first.

package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
