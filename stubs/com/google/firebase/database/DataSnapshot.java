package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Stand-in for a Firebase data snapshot: the fields stored at a path when it was read.
 */
public class DataSnapshot {
    private final Map<String, Object> fields;

    DataSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    /**
     * Null when nothing is stored, else a new T whose public fields are filled by name.
     */
    public <T> T getValue(Class<T> valueType) {
        if (fields == null) {
            return null;
        }
        try {
            T value = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                if (fields.containsKey(field.getName())) {
                    // Values go in unconverted, unlike Firebase, which converts stored numbers to
                    // the field's type.
                    field.set(value, fields.get(field.getName()));
                }
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
