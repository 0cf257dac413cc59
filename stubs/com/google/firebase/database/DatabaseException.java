// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// thrown when a value can't be written or read as the asked type.

package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
