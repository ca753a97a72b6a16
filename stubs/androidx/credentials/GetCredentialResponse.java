// Stand-in for androidx.credentials' GetCredentialResponse (see CredentialManager).
package androidx.credentials;

public final class GetCredentialResponse {
  private final Credential credential;

  /**
   * Package-private here, unlike androidx's public constructor.
   */
  GetCredentialResponse(Credential credential) { this.credential = credential; }

  public Credential getCredential() { return credential; }
}
