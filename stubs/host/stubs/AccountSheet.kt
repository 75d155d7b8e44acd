// Stand-in for Google's account sheet behind Credential Manager.
package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CredentialProviderFrameworkImpl
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor

/** Answers with a plain ID token for the account the host picks; the rest is the framework's. */
class AccountSheet(context: Context) : CredentialProvider by CredentialProviderFrameworkImpl(context) {

    /**
     * This is always true here, while the framework provider it otherwise delegates to reports
     * availability only from Android 14 on.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Unlike a real account sheet, nothing answers until pick runs, and the cancellation
        // signal is never checked.
        answer = { email ->
            executor.execute {
                if (email.isEmpty()) return@execute callback.onError(GetCredentialCancellationException())
                val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken("id-token-$email")
                callback.onResult(GetCredentialResponse(credential.build()))
            }
        }
    }

    companion object {
        private var answer: ((String) -> Unit)? = null

        /** The user picks the account with this email in the open sheet; "" dismisses it. */
        fun pick(email: String) = answer?.invoke(email).also { answer = null }

        /** Lists this provider in the app's package info, where Credential Manager looks. */
        fun install() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addOrUpdateService(
                ServiceInfo().apply {
                    packageName = app.packageName
                    name = AccountSheet::class.java.name
                    metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
                },
            )
        }
    }
}
