// Stand-in for androidx.credentials' CustomCredential (see CredentialManager).
package androidx.credentials;

import android.os.Bundle;

public final class CustomCredential extends Credential {
  private final Bundle data;

  /**
   * Accepts an empty type, unlike androidx, which throws.
   */
  public CustomCredential(String type, Bundle data) {
    super(type);
    this.data = data;
  }

  public Bundle getData() { return data; }
}
