// Stand-in for androidx.credentials' CredentialOption (see CredentialManager).
package androidx.credentials;

public abstract class CredentialOption {}
