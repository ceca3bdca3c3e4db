package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase realtime database client and its server: an in-memory store shared by
 * the process, with only the members that the app calls.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    // path -> the public fields of the object stored there, by name
    final Map<String, Map<String, Object>> store = new HashMap<String, Map<String, Object>>();

    /**
     * This needs no initialized FirebaseApp, unlike Firebase, which throws without one.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /**
     * The reference of the given path.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
