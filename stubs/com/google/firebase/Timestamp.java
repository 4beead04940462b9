package com.google.firebase;

import java.util.Date;

/** Stands in for com.google.firebase.Timestamp (firebase-common): a point in time as Firestore stores it. */
public final class Timestamp {
    private final long millis;

    public Timestamp(Date date) { millis = date.getTime(); }

    public Date toDate() { return new Date(millis); }
}
