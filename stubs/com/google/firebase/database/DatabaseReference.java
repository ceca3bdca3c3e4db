package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase database reference: one path of the in-memory FirebaseDatabase.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Hands what is stored at this path, once, to the listener on the main thread.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(database.store.get(path)));
            }
        });
    }

    /**
     * Stores the public fields of value by name at this path; null removes what is there.
     */
    public void setValue(Object value) {
        // This stores at once and returns nothing, unlike Firebase, whose setValue writes
        // asynchronously and returns a Task.
        if (value == null) {
            database.store.remove(path);
            return;
        }
        Map<String, Object> fields = new HashMap<String, Object>();
        try {
            for (Field field : value.getClass().getFields()) {
                fields.put(field.getName(), field.get(value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        database.store.put(path, fields);
    }
}
