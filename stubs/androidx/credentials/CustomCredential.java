package androidx.credentials;

import android.os.Bundle;

/** Stands in for androidx.credentials' provider-defined credential. */
public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
