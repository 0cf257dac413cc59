// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// receives the data at a location or query, once or on every change.

package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
