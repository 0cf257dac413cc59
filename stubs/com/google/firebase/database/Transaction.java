// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// a read-modify-write on one location. doTransaction gets the current value; a success result
// writes the changed value, and onComplete follows on the main looper.

package com.google.firebase.database;

public class Transaction {

    /**
     * Firebase also offers abort(); this stub has only success.
     */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean mSuccess;
        final MutableData mData;

        private Result(boolean success, MutableData data) {
            mSuccess = success;
            mData = data;
        }
    }
}
