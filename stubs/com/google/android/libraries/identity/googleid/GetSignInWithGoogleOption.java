// Stand-in for Google ID's GetSignInWithGoogleOption: Google sign-in is not rebuilt here
// (see androidx.credentials.CredentialManager).
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
  private GetSignInWithGoogleOption() {}

  public static final class Builder {
    public Builder(String serverClientId) {}

    public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(); }
  }
}
