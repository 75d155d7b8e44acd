// Stand-in for the system document picker and the documents provider behind it.
package stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection

/** Gives a picked file's content URI the file's type, as a documents provider does. */
class DocumentPicker : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)
    /**
     * Queries give null, whereas a documents provider answers with a cursor of the document's
     * columns.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "stubs.documents"

        /** Answers the activity's open picker with the file at [path]; "" backs out. */
        fun pick(activity: Activity, path: String) {
            val request = shadowOf(activity).nextStartedActivityForResult ?: return
            val file = File(path).absoluteFile
            val uri = Uri.parse("content://$AUTHORITY${Uri.encode(file.path, "/")}")
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
            // An empty path still returns an intent with data, whereas the system picker's cancel
            // returns none.
            val result = if (path.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(request.intent, result, Intent().setData(uri))
        }
    }
}
