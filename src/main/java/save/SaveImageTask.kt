package save

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.InputStream

/**
 * Saves the JPEG image at [uri] to Pictures/[text], named after [text] and the current time.
 */
class SaveImageTask(text: String, private val uri: Uri, app: Application) : SaveMediaTask(
    app,
    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    "${text}_${System.currentTimeMillis()}.jpg",
    "image/jpeg",
    Environment.DIRECTORY_PICTURES + "/" + text
) {
    /**
     * Null when the resolver cannot open uri. The copy then throws, and the task deletes the item
     * it inserted.
     */
    override fun openSource(): InputStream? = app.contentResolver.openInputStream(uri)
}
