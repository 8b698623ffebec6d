package media

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

/**
 * The host's ImageDecoder reads streams but not file descriptors, which is how SDK 35 opens a
 * content URI: the descriptor is read as a stream.
 */
@Implements(value = ImageDecoder::class, isInAndroidSdk = false)
class StreamImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder =
            nCreate(FileInputStream(fd), ByteArray(8192), preferAnimation, source)
    }
}
