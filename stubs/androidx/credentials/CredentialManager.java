// Stand-in for androidx.credentials' CredentialManager: Google sign-in is not rebuilt here.
// It answers from the device's Google account (AccountManager type "com.google") and the ID token
// stored for it as auth token "id_token"; a device has neither unless a test's own call puts them there.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
  private final Context context;

  private CredentialManager(Context context) { this.context = context; }

  public static CredentialManager create(Context context) { return new CredentialManager(context); }

  public void getCredentialAsync(Context activity, GetCredentialRequest request, CancellationSignal cancel,
      Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    AccountManager accounts = AccountManager.get(context);
    Account[] google = accounts.getAccountsByType("com.google");
    String idToken = google.length == 0 ? null : accounts.peekAuthToken(google[0], "id_token");
    executor.execute(() -> {
      if (idToken == null) {
        callback.onError(new GetCredentialException("No Google account on this device"));
        return;
      }
      Bundle data = new Bundle();
      data.putString(GoogleIdTokenCredential.ID_TOKEN_KEY, idToken);
      callback.onResult(new GetCredentialResponse(
          new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
    });
  }
}
