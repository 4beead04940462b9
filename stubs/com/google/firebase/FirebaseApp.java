package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the Firebase app registry (com.google.firebase:firebase-common): one default app per process. */
public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private FirebaseApp() {}

    public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(apps); }

    /**
     * Always creates the app, where the library returns null without options in resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (apps.isEmpty()) apps.add(new FirebaseApp());
        return apps.get(0);
    }

    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        return apps.get(0);
    }
}
