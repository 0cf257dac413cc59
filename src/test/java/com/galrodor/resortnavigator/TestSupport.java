package com.galrodor.resortnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * Shared set-up for the Robolectric tests and the start: loads JSON documents into the stand-in
 * database, picks a community the way the selector does, signs in and reads values back.
 */
public final class TestSupport {

    /** The stand-in server's content: every *.json file in this folder, merged in name order. */
    public static final String SAMPLE_DATA = "stubs/sample-data";

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts from an empty database holding the sample data (or the files or folders given, each
     * a JSON document of the whole tree, merged in order). FirebaseUtils caches its references in
     * static fields that outlive the previous test's database, so they are cleared first; so is
     * Material's static SnackbarManager, where a snackbar an earlier test left showing would hold
     * back the next one.
     */
    public static void loadData(String... paths) {
        try {
            // These cached references would still point at the previous test's database. Nulling
            // them makes FirebaseUtils build them again. A renamed field fails here with
            // IllegalStateException.
            for (String name : new String[]{"mDatabase", "mDataRef", "mLocationDataRef"}) {
                Field field = FirebaseUtils.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // Loaded by name; with the static instance nulled, a new SnackbarManager is made on
            // first use.
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        JsonObject tree = new JsonObject();
        // No paths means the sample data.
        for (String path : paths.length == 0 ? new String[]{SAMPLE_DATA} : paths) {
            File file = new File(path);
            File[] files = file.isDirectory() ? file.listFiles((dir, n) -> n.endsWith(".json")) : new File[]{file};
            // Files merge in name order, and on conflicts a later file wins: 02.json overrides
            // 01.json.
            Arrays.sort(files);
            for (File json : files) {
                try {
                    // Each file must hold a JSON object at its top; any other top-level value
                    // throws.
                    merge(tree, JsonParser.parseString(new String(Files.readAllBytes(json.toPath()),
                            StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // setValue on the root replaces the whole tree. Gson turns JSON numbers in the Map into
        // Doubles.
        FirebaseDatabase.getInstance().getReference().setValue(new Gson().fromJson(tree, Map.class));
        idle();
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            JsonElement old = into.get(entry.getKey());
            // Only two objects merge key by key: {"a":{"x":1}} then {"a":{"y":2}} gives
            // {"a":{"x":1,"y":2}}. Arrays, primitives and mixed pairs are replaced whole by the
            // later value.
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Picks a community as the selector does: its record, stored by loadSelectedCampgroundParams. */
    public static CampgroundLocation selectCommunity(String id) {
        DataSnapshot snapshot = read("campground-locations/" + id);
        CampgroundLocation location = snapshot.getValue(CampgroundLocation.class);
        // The id is the record's key, not a field in it, so it is set from the path. An unknown id
        // gives a null record.
        location.setID(id);
        FirebaseUtils.loadSelectedCampgroundParams(location, context());
        FirebaseUtils.updateLocationRef(context());
        return location;
    }

    /** The app's own preferences ("resort_navigator"): the community, isAdmin and canScan. */
    public static SharedPreferences prefs() {
        return context().getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
    }

    /** Signs in through the sign-in stand-in's account store (no screen); returns the uid. */
    public static String signIn(String email, String name) {
        FirebaseAuth.getInstance().signInWithEmailAndName(email, name);
        idle();
        return FirebaseAuth.getInstance().getUid();
    }

    /** Reads a path below the app's database root (R.string.app_db). */
    public static DataSnapshot read(String path) {
        // A one-element array lets the listener hand its snapshot out. It stays null if the
        // callback has not run by the idle.
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseUtils.getDatabaseRef(context()).child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Rethrown so a failed read does not pass as an empty result.
                throw databaseError.toException();
            }
        });
        idle();
        return result[0];
    }

    /** How many lasting listeners the stand-in database holds (a screen that is gone holds none). */
    public static int listeners() {
        try {
            Field field = FirebaseDatabase.class.getDeclaredField("mRegistrations");
            field.setAccessible(true);
            return ((java.util.List<?>) field.get(FirebaseDatabase.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets MediaPlayer.create play any source (the scan screens play their tones through it). */
    public static void allowMediaPlayer() {
        // Every source gets an empty MediaInfo, so no MediaPlayer source is refused.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Runs what is queued on the main looper (database callbacks arrive there). */
    public static void idle() {
        // Runs the tasks due by the looper's current time; delayed ones wait until the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
