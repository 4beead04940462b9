package androidx.credentials;

/** Stands in for androidx.credentials' request option base. */
public abstract class CredentialOption {}
