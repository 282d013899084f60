/*
 * Exposes Android restore credentials to React Native JavaScript as three promise-based methods:
 * create, get and clear. Support is checked once at construction from the Android SDK level and
 * the Google Play services version, and is exported to JavaScript as the isSupported constant.
 * Each method rejects or resolves at once when the device is unsupported; otherwise it builds a
 * Credential Manager request and hands it off. The Credential Manager answers on a callback
 * running on the module's single worker thread, which settles the promise with JSON or a rejection
 * code. Synchronous exceptions are caught and turned into rejections so a failure never escapes to
 * the bridge.
 */
package com.torretro.badukpop.prod.TorreTroRestoreCredentials

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreateRestoreCredentialRequest
import androidx.credentials.CreateRestoreCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetRestoreCredentialOption
import androidx.credentials.RestoreCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.restorecredential.E2eeUnavailableException

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.GoogleApiAvailability

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * React Native bridge to Android Restore Credentials: create, get and clear
 * the restore credential through the Credential Manager.
 */
class TorreTroRestoreCredentialsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The E_ strings are the rejection codes JavaScript sees, letting callers branch on an
     * unsupported device, a missing credential or unavailable end-to-end encryption, with
     * E_RESTORE_CREDENTIALS covering everything else. The two MIN_ values are the thresholds
     * compared in computeIsSupported.
     */
    companion object {
        private const val TAG = "TorreTroRestoreCredentials"
        private const val E_UNSUPPORTED = "E_UNSUPPORTED"
        private const val E_RESTORE_CREDENTIALS = "E_RESTORE_CREDENTIALS"
        private const val E_NO_CREDENTIAL = "E_NO_CREDENTIAL"
        private const val E_E2EE_UNAVAILABLE = "E_E2EE_UNAVAILABLE"
        private const val MIN_SDK_INT = 28
        private const val MIN_GMS_VERSION = 24220000
    }

    private val appContext: Context = reactContext.applicationContext
    /**
     * A single thread runs all Credential Manager callbacks one after another, so promises are
     * settled off the UI thread in the order results arrive. It is shut down in invalidate.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Built on first use, which only happens after an isSupported check passes, so unsupported
     * devices never create a CredentialManager.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(appContext)
    }
    /**
     * Property initialisers run top to bottom, so appContext is already set when
     * computeIsSupported reads it; moving this line above appContext would pass null to the Play
     * services check. The value is fixed for the module's lifetime.
     */
    private val isSupported: Boolean = computeIsSupported()

    /**
     * Supported from Android SDK 28 on, when Google Play services is at least
     * MIN_GMS_VERSION.
     */
    private fun computeIsSupported(): Boolean {
        // Returning here skips the Play services query entirely on older Android versions.
        if (Build.VERSION.SDK_INT < MIN_SDK_INT) {
            Log.i(TAG, "not supported: Android SDK ${Build.VERSION.SDK_INT} < $MIN_SDK_INT")
            return false
        }
        // Any exception while reading the Play services version counts as unsupported instead of
        // failing module construction.
        return try {
            val gmsVersion = GoogleApiAvailability.getInstance().getApkVersion(appContext)
            if (gmsVersion >= MIN_GMS_VERSION) {
                Log.i(TAG, "supported: Android SDK ${Build.VERSION.SDK_INT}, Google Play services $gmsVersion")
                true
            } else {
                Log.i(TAG, "not supported: Google Play services $gmsVersion < $MIN_GMS_VERSION")
                false
            }
        } catch (e: Exception) {
            Log.i(TAG, "not supported: unable to determine Google Play services version: ${e.message}")
            false
        }
    }

    override fun getName() = "TorreTroRestoreCredentials"

    /**
     * JavaScript reads this once as a constant, so it reflects the check done at construction, not
     * the current state.
     */
    override fun getConstants(): Map<String, Any?> = mapOf("isSupported" to isSupported)

    /** A reload builds a new module, so this one's worker thread is stopped here. */
    override fun invalidate() {
        executor.shutdown()
        super.invalidate()
    }

    /**
     * The foreground activity is preferred so the Credential Manager has an activity to work from;
     * with no current activity the application context is used instead.
     */
    private fun contextForRequest(): Context = currentActivity ?: appContext

    /**
     * Creates the restore credential from the given request JSON; resolves with
     * the response JSON. Rejects with E_E2EE_UNAVAILABLE when end-to-end
     * encryption is unavailable.
     */
    @ReactMethod
    fun createRestoreCredentialAsync(requestJson: String, cloudBackupEnabled: Boolean, promise: Promise) {
        // This guard runs before credentialManager is touched, which keeps the lazy manager
        // uncreated on unsupported devices.
        if (!isSupported) {
            promise.reject(E_UNSUPPORTED, "Restore Credentials are not supported on this device")
            return
        }
        // Building the request and starting the call both sit inside the try, so anything thrown
        // synchronously becomes an E_RESTORE_CREDENTIALS rejection rather than an uncaught
        // exception.
        try {
            val request = CreateRestoreCredentialRequest(requestJson, cloudBackupEnabled)
            // The call returns at once; the promise is settled later from onResult or onError on
            // the executor thread.
            credentialManager.createCredentialAsync(
                contextForRequest(),
                request,
                null,
                executor,
                object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                    override fun onResult(result: CreateCredentialResponse) {
                        // The callback is typed to the base response, so the concrete type is
                        // checked before responseJson is read.
                        if (result is CreateRestoreCredentialResponse) {
                            Log.i(TAG, "createRestoreCredentialAsync: OK (cloudBackupEnabled $cloudBackupEnabled)")
                            promise.resolve(result.responseJson)
                        } else {
                            promise.reject(E_RESTORE_CREDENTIALS, "unexpected credential type ${result.type}")
                        }
                    }

                    override fun onError(e: CreateCredentialException) {
                        Log.i(TAG, "createRestoreCredentialAsync failed: ${e.type} ${e.message}")
                        // Unavailable end-to-end encryption gets its own code; when the exception
                        // has no message, its type string is used as the message.
                        if (e is E2eeUnavailableException) {
                            promise.reject(E_E2EE_UNAVAILABLE, e.message ?: e.type, e)
                        } else {
                            promise.reject(E_RESTORE_CREDENTIALS, "${e.type}: ${e.message}", e)
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Log.i(TAG, "createRestoreCredentialAsync threw: ${e.message}")
            promise.reject(E_RESTORE_CREDENTIALS, e.message ?: e.toString(), e)
        }
    }

    /**
     * Fetches the restore credential; resolves with its authentication
     * response JSON. Rejects with E_NO_CREDENTIAL when there is none.
     */
    @ReactMethod
    fun getRestoreCredentialAsync(requestJson: String, promise: Promise) {
        if (!isSupported) {
            promise.reject(E_UNSUPPORTED, "Restore Credentials are not supported on this device")
            return
        }
        try {
            // The request holds only the restore option, so only a restore credential can be
            // returned.
            val request = GetCredentialRequest(listOf(GetRestoreCredentialOption(requestJson)))
            credentialManager.getCredentialAsync(
                contextForRequest(),
                request,
                null,
                executor,
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        val credential = result.credential
                        // The response's credential is a general type, so it is checked before
                        // authenticationResponseJson is read.
                        if (credential is RestoreCredential) {
                            Log.i(TAG, "getRestoreCredentialAsync: OK")
                            promise.resolve(credential.authenticationResponseJson)
                        } else {
                            promise.reject(E_RESTORE_CREDENTIALS, "unexpected credential type ${credential.type}")
                        }
                    }

                    override fun onError(e: GetCredentialException) {
                        Log.i(TAG, "getRestoreCredentialAsync failed: ${e.type} ${e.message}")
                        // A missing credential is split out so JavaScript can treat it as an
                        // expected outcome; other get errors fall through to the generic code with
                        // type and message joined.
                        if (e is NoCredentialException) {
                            promise.reject(E_NO_CREDENTIAL, e.message ?: e.type, e)
                        } else {
                            promise.reject(E_RESTORE_CREDENTIALS, "${e.type}: ${e.message}", e)
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Log.i(TAG, "getRestoreCredentialAsync threw: ${e.message}")
            promise.reject(E_RESTORE_CREDENTIALS, e.message ?: e.toString(), e)
        }
    }

    /** Clears the restore credential state. */
    @ReactMethod
    fun clearRestoreCredentialAsync(promise: Promise) {
        // Nothing to clear on unsupported devices: resolve without error.
        if (!isSupported) {
            // Resolving instead of rejecting lets JavaScript call clear unconditionally,
            // regardless of device support.
            promise.resolve(null)
            return
        }
        try {
            // The type string in the request selects the restore credential state as the state to
            // clear.
            val request = ClearCredentialStateRequest("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL")
            // Unlike create and get, this call takes no context, so it does not depend on an
            // activity being present.
            credentialManager.clearCredentialStateAsync(
                request,
                null,
                executor,
                object : CredentialManagerCallback<Void?, ClearCredentialException> {
                    override fun onResult(result: Void?) {
                        Log.i(TAG, "clearRestoreCredentialAsync: OK")
                        promise.resolve(null)
                    }

                    override fun onError(e: ClearCredentialException) {
                        Log.i(TAG, "clearRestoreCredentialAsync failed: ${e.type} ${e.message}")
                        // Every clear failure maps to the single generic code, with the exception
                        // type and message combined in the text.
                        promise.reject(E_RESTORE_CREDENTIALS, "${e.type}: ${e.message}", e)
                    }
                }
            )
        } catch (e: Exception) {
            Log.i(TAG, "clearRestoreCredentialAsync threw: ${e.message}")
            // When the exception has no message, its toString value becomes the rejection text.
            promise.reject(E_RESTORE_CREDENTIALS, e.message ?: e.toString(), e)
        }
    }
}
