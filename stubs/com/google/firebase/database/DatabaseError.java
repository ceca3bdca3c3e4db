package com.google.firebase.database;

/**
 * Stand-in for Firebase's error of a failed read. The in-memory store never fails a read.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new Exception(message);
    }
}
