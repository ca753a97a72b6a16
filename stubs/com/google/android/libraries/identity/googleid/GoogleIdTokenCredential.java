// Stand-in for Google ID's GoogleIdTokenCredential: reads the ID token back from the data of the
// CustomCredential that the stand-in CredentialManager answers with.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
  public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
  public static final String ID_TOKEN_KEY = "id_token";

  private final String idToken;

  private GoogleIdTokenCredential(String idToken) { this.idToken = idToken; }

  public static GoogleIdTokenCredential createFrom(Bundle data) {
    String idToken = data.getString(ID_TOKEN_KEY);
    if (idToken == null) throw new IllegalArgumentException("No ID token in the credential");
    return new GoogleIdTokenCredential(idToken);
  }

  public String getIdToken() { return idToken; }
}
