package androidx.credentials;

import android.os.Bundle;

/** Stands in for androidx.credentials' credential: a type and its data. */
public abstract class Credential {
    private final String type;
    private final Bundle data;

    Credential(String type, Bundle data) { this.type = type; this.data = data; }

    public String getType() { return type; }
    public Bundle getData() { return data; }
}
