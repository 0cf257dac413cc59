package com.google.firebase.iid;

/**
 * Stand-in for the Firebase Instance ID result: this app instance's messaging token.
 */
public interface InstanceIdResult {
    String getToken();
}
