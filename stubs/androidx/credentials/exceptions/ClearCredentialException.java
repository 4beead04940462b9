package androidx.credentials.exceptions;

/** Stands in for androidx.credentials' sign-out error. */
public abstract class ClearCredentialException extends Exception {}
