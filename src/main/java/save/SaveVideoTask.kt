package save

import android.app.Application
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.InputStream

/**
 * Saves the MP4 video [file] to Movies, named after the file and the current time.
 */
class SaveVideoTask(private val file: File, app: Application) : SaveMediaTask(
    app,
    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    "${file.nameWithoutExtension}_${System.currentTimeMillis()}.mp4",
    "video/mp4",
    Environment.DIRECTORY_MOVIES
) {
    /**
     * Throws if the file cannot be opened. The task catches that, deletes the inserted item and
     * reports failure.
     */
    override fun openSource(): InputStream = file.inputStream()
}
