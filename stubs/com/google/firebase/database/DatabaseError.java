// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// an error passed to a listener or transaction. With no server and no rules, the only error here
// is a transaction handler that throws.

package com.google.firebase.database;

public class DatabaseError {
    static final int USER_CODE_EXCEPTION = -11;

    private final int mCode;
    private final String mMessage;

    DatabaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + mMessage);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
