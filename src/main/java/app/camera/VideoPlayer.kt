package app.camera

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import camera.PlayerCallbacks
import java.io.File
import java.io.IOException

/**
 * Decodes the video track of [sourceFile] onto [outputSurface], one frame at its time. The size is
 * read at construction, which throws IOException when the file has no video track.
 */
class VideoPlayer(
    private val sourceFile: File,
    private val outputSurface: Surface,
    private val frameCallback: PlayerCallbacks
) {
    private val tag = VideoPlayer::class.java.simpleName
    private var videoWidth = 0
    private var videoHeight = 0

    @Volatile
    private var stopRequested = false

    init {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(sourceFile.toString())
            val format = extractor.getTrackFormat(findVideoTrack(extractor))
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH)
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
        } finally {
            extractor.release()
        }
    }

    fun getVideoWidth(): Int = videoWidth

    fun getVideoHeight(): Int = videoHeight

    /**
     * Plays the video once, blocking until its last frame or a stop request. The output surface
     * is released at the end, so a player plays only once.
     */
    fun play() {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(sourceFile.toString())
            val track = findVideoTrack(extractor)
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(format, outputSurface, null, 0)
            decoder.start()
            decode(extractor, decoder)
        } finally {
            decoder?.release()
            extractor.release()
            outputSurface.release()
        }
    }

    private fun decode(extractor: MediaExtractor, decoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        while (!outputDone && !stopRequested) {
            if (!inputDone) {
                val inputIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC)
                if (inputIndex >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(inputIndex)!!, 0)
                    if (size < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC)
            if (outputIndex >= 0) {
                outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                val render = info.size != 0
                if (render) {
                    frameCallback.preRender(info.presentationTimeUs)
                }
                decoder.releaseOutputBuffer(outputIndex, render)
            }
        }
    }

    private fun findVideoTrack(extractor: MediaExtractor): Int {
        for (i in 0 until extractor.trackCount) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                return i
            }
        }
        throw IOException("No video track in $sourceFile")
    }

    /**
     * Runs a player on its own thread. When playback ends or is stopped, the listener hears it on
     * the main thread.
     */
    class PlaybackController(private val player: VideoPlayer, private val listener: PlaybackListener) {
        private var thread: Thread? = null

        fun execute() {
            thread = Thread({
                try {
                    player.play()
                } catch (e: Exception) {
                    Log.e(player.tag, "Playback failed", e)
                } finally {
                    Handler(Looper.getMainLooper()).post { listener.onPlaybackStopped() }
                }
            }, "VideoPlayer").also { it.start() }
        }

        fun requestStop() {
            player.stopRequested = true
        }

        /**
         * Blocks until the playback thread has ended.
         */
        fun waitForStop() {
            thread?.join()
        }
    }

    interface PlaybackListener {
        fun onPlaybackStopped()
    }

    companion object {
        private const val TIMEOUT_USEC = 10_000L
    }
}
