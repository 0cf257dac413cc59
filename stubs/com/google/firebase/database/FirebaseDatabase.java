// Stand-in for the Firebase Realtime Database client: a small working database that keeps its
// JSON-like tree and listeners in memory, one per FirebaseApp. Writes apply at once; every
// listener whose view changes is called back on the main looper, as on a device. Loading data is
// getReference().setValue(map).

package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class FirebaseDatabase {
    private static final Map<FirebaseApp, FirebaseDatabase> sInstances = new WeakHashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private Object mRoot;

    /** A value or child listener on a query, and what it last saw. */
    private static final class Registration {
        final Query mQuery;
        final ValueEventListener mValueListener;
        final ChildEventListener mChildListener;
        Object mView;
        boolean mActive = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            mQuery = query;
            mValueListener = valueListener;
            mChildListener = childListener;
        }
    }

    private FirebaseDatabase() {
    }

    /** The database of the default FirebaseApp. */
    public static FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (sInstances) {
            FirebaseDatabase database = sInstances.get(app);
            if (database == null) {
                database = new FirebaseDatabase();
                sInstances.put(app, database);
            }
            return database;
        }
    }

    /**
     * Firebase throws if this is called after other use of the instance; this stub ignores the
     * call whenever it comes.
     */
    public void setPersistenceEnabled(boolean isEnabled) {
        // On a device this keeps a disk cache; this database lives in memory only.
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /**
     * The path is not checked here; Firebase throws DatabaseException for a path holding '.', '#',
     * '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.split(path));
    }

    /** Adds a value or a child listener; its first callbacks give the data as it is now. */
    synchronized void addListener(Query query, ValueEventListener valueListener,
            ChildEventListener childListener, boolean once) {
        Registration registration = new Registration(query, valueListener, childListener);
        registration.mView = query.view(mRoot);
        if (childListener != null) {
            dispatchChildren(registration, null, registration.mView);
        } else {
            final DataSnapshot snapshot = new DataSnapshot(query.getRef(), registration.mView);
            post(registration, () -> valueListener.onDataChange(snapshot));
        }
        if (!once) mRegistrations.add(registration);
    }

    synchronized void removeListener(Query query, ValueEventListener valueListener,
            ChildEventListener childListener) {
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if (registration.mValueListener == valueListener && registration.mChildListener == childListener
                    && registration.mQuery.spec().equals(query.spec())) {
                registration.mActive = false;
                mRegistrations.remove(registration);
            }
        }
    }

    /** Sets each path's node (null removes), then tells the listeners whose view changed. */
    synchronized void write(Map<String[], Object> writes) {
        for (Map.Entry<String[], Object> entry : writes.entrySet()) {
            mRoot = Values.with(mRoot, entry.getKey(), 0, entry.getValue());
        }
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            Object view = registration.mQuery.view(mRoot);
            if (Objects.equals(view, registration.mView)) continue;
            if (registration.mChildListener != null) {
                dispatchChildren(registration, registration.mView, view);
            } else {
                final DataSnapshot snapshot = new DataSnapshot(registration.mQuery.getRef(), view);
                post(registration, () -> registration.mValueListener.onDataChange(snapshot));
            }
            registration.mView = view;
        }
    }

    /**
     * Child events taking a listener's list from the old view to the new one: removals first,
     * then, position by position, adds, moves and changes, each naming the child before it.
     */
    private void dispatchChildren(Registration registration, Object oldView, Object newView) {
        final ChildEventListener listener = registration.mChildListener;
        DatabaseReference ref = registration.mQuery.getRef();
        Map<String, Object> before = Values.children(oldView);
        List<String> keys = new ArrayList<>(before.keySet());
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (Values.children(newView).containsKey(entry.getKey())) continue;
            keys.remove(entry.getKey());
            final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
            post(registration, () -> listener.onChildRemoved(snapshot));
        }
        String previous = null;
        int index = 0;
        for (Map.Entry<String, Object> entry : Values.children(newView).entrySet()) {
            final String key = entry.getKey(), previousKey = previous;
            final DataSnapshot snapshot = new DataSnapshot(ref.child(key), entry.getValue());
            int position = keys.indexOf(key);
            if (position < 0) {
                keys.add(index, key);
                post(registration, () -> listener.onChildAdded(snapshot, previousKey));
            } else {
                if (position != index) {
                    keys.remove(position);
                    keys.add(index, key);
                    post(registration, () -> listener.onChildMoved(snapshot, previousKey));
                }
                if (!Objects.equals(before.get(key), entry.getValue())) {
                    post(registration, () -> listener.onChildChanged(snapshot, previousKey));
                }
            }
            previous = key;
            index++;
        }
    }

    /** Runs the handler on the current value now; onComplete follows on the main looper. */
    void runTransaction(DatabaseReference ref, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        DataSnapshot snapshot;
        synchronized (this) {
            try {
                Transaction.Result result = handler.doTransaction(new MutableData(Values.get(mRoot, ref.mPath)));
                if (result.mSuccess) {
                    write(Collections.singletonMap(ref.mPath, result.mData.mNode));
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = new DatabaseError(DatabaseError.USER_CODE_EXCEPTION,
                        "User code called from the Firebase Database runloop threw an exception:\n" + e);
            }
            snapshot = new DataSnapshot(ref, Values.get(mRoot, ref.mPath));
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        mMainHandler.post(() -> handler.onComplete(finalError, finalCommitted, snapshot));
    }

    /** Calls back on the main looper, unless the listener has been removed by then. */
    private void post(Registration registration, Runnable callback) {
        mMainHandler.post(() -> {
            if (registration.mActive) callback.run();
        });
    }
}
