package save

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import java.io.InputStream

/**
 * Copies one media file into a shared MediaStore collection off the main thread, then tells the
 * user on the main thread. The result is the new item's Uri, or null when saving failed.
 */
@Suppress("DEPRECATION")
abstract class SaveMediaTask(
    protected val app: Application,
    private val collection: Uri,
    private val displayName: String,
    private val mimeType: String,
    private val folder: String
) : AsyncTask<Void, Void, Uri?>() {

    /**
     * Opens the bytes to copy; called on the background thread.
     */
    protected abstract fun openSource(): InputStream?

    override fun doInBackground(vararg params: Void?): Uri? {
        // This runs on the background thread, so the insert and the copy stay off the main thread.
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // From API 29 the item stays hidden from other apps while pending, until the copy is
            // done.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH and IS_PENDING are set only from API 29, so older versions get
                // neither.
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // Set only after the insert succeeds, so the catch deletes only an item this task created.
        var inserted: Uri? = null
        return try {
            // A null insert returns null without throwing, so nothing is deleted.
            val item = resolver.insert(collection, values) ?: return null
            inserted = item
            // The !! turns a missing input or output stream into an exception that the catch
            // handles. use closes both streams even when the copy throws.
            openSource()!!.use { input -> resolver.openOutputStream(item)!!.use { input.copyTo(it) } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                // Clearing the pending flag makes the finished item visible to other apps.
                resolver.update(item, values, null, null)
            }
            item
        } catch (e: Exception) {
            // A refused insert saves nothing, and a failed copy leaves no empty item behind.
            inserted?.let { resolver.delete(it, null, null) }
            null
        }
    }

    override fun onPostExecute(result: Uri?) {
        // onPostExecute runs on the main thread, where a Toast can be shown.
        val message = if (result != null) "Saved to gallery" else "Could not save to gallery"
        Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
    }
}
