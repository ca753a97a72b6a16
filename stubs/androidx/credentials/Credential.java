// Stand-in for androidx.credentials' Credential (see CredentialManager).
package androidx.credentials;

public abstract class Credential {
  private final String type;

  Credential(String type) { this.type = type; }

  public String getType() { return type; }
}
