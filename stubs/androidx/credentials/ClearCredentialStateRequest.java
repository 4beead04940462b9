package androidx.credentials;

/** Stands in for androidx.credentials' sign-out request. */
public class ClearCredentialStateRequest {}
