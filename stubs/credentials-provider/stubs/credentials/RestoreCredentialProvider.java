/*
 * Stand-in for the restore-credential provider that Google Play services brings to Credential
 * Manager on a device (a sign-in service, which is not rebuilt here), on the test and example class
 * path only. It keeps the app's one restore credential in the app's private storage, so that it
 * lasts like backed-up data. Every answer goes through the executor that it is given.
 */
package stubs.credentials;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreateRestoreCredentialRequest;
import androidx.credentials.CreateRestoreCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetRestoreCredentialOption;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.restorecredential.E2eeUnavailableException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executor;

public class RestoreCredentialProvider implements CredentialProvider {
  private static final String KEY_CREDENTIAL = "restoreCredential";

  private final Context mContext;

  public RestoreCredentialProvider(Context context) {
    mContext = context;
  }

  private SharedPreferences storage() {
    return mContext.getSharedPreferences("restore_credentials", Context.MODE_PRIVATE);
  }

  @Override
  public boolean isAvailableOnDevice() {
    // Always true in this stub, even with Google Play services absent. A provider backed by Play
    // services instead reports whether Play services can serve it on this device.
    return true;
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
      Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    CreateRestoreCredentialRequest restoreRequest = (CreateRestoreCredentialRequest) request;
    // Backing up to the cloud needs end-to-end encryption, and that needs a secure lock screen.
    if (restoreRequest.isCloudBackupEnabled() && !mContext.getSystemService(KeyguardManager.class).isDeviceSecure()) {
      executor.execute(() -> callback.onError(new E2eeUnavailableException("No secure lock screen for cloud backup")));
      return;
    }
    try {
      String userId = new JSONObject(restoreRequest.getRequestJson()).getJSONObject("user").getString("id");
      String credential = new JSONObject().put("id", userId).put("type", "public-key").toString();
      storage().edit().putString(KEY_CREDENTIAL, credential).commit();
      executor.execute(() -> callback.onResult(new CreateRestoreCredentialResponse(credential)));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
      Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    String credential = storage().getString(KEY_CREDENTIAL, null);
    if (credential == null) {
      executor.execute(() -> callback.onError(new NoCredentialException("No restore credential")));
      return;
    }
    try {
      GetRestoreCredentialOption option = (GetRestoreCredentialOption) request.getCredentialOptions().get(0);
      String challenge = new JSONObject(option.getRequestJson()).optString("challenge");
      Bundle data = new Bundle();
      data.putString("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_RESPONSE",
          new JSONObject(credential).put("challenge", challenge).toString());
      GetCredentialResponse response =
          new GetCredentialResponse(Credential.createFrom("androidx.credentials.TYPE_RESTORE_CREDENTIAL", data));
      executor.execute(() -> callback.onResult(response));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
      Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
    storage().edit().remove(KEY_CREDENTIAL).commit();
    executor.execute(() -> callback.onResult(null));
  }
}
