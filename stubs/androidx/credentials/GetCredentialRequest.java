// Stand-in for androidx.credentials' GetCredentialRequest (see CredentialManager).
package androidx.credentials;

public final class GetCredentialRequest {
  private GetCredentialRequest() {}

  public static final class Builder {
    /**
     * Ignored here; the library stores options.
     */
    public Builder addCredentialOption(CredentialOption option) { return this; }

    public GetCredentialRequest build() { return new GetCredentialRequest(); }
  }
}
