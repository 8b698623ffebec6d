package app.camera

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import app.config.ConfigurationGroup
import capture.VideoEncoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws the camera, or a still picture set with [setImage], through the current filter's
 * fragment shader (the filter's toString()). It reads a frame back for photos and, while
 * recording, draws each frame a second time into the video encoder, with the title bitmap over it
 * while the watermark is on.
 *
 * Setters run on the main thread, drawing on the GL thread: the hand-overs are volatile or under
 * [lock].
 */
class VideoRenderer(
    private val handler: CameraHandler,
    private val videoEncoder: VideoEncoder,
    private val outputFile: File,
    filter: ConfigurationGroup,
    private val titleBitmap: Bitmap
) : GLSurfaceView.Renderer {

    private val tag = VideoRenderer::class.java.simpleName

    /**
     * The fragment shader the next program is built from. The GL thread rebuilds its program
     * when this differs from the source of the program it has.
     */
    @Volatile
    var shaderSource: String = filter.toString()
        private set

    /**
     * The camera's preview size, as given to [setCameraSize].
     */
    @Volatile
    var cameraWidth = 0
        private set

    @Volatile
    var cameraHeight = 0
        private set

    @Volatile
    private var cameraReady = false

    @Volatile
    private var watermarkEnabled = true

    @Volatile
    private var pictureRequested = false

    @Volatile
    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Guards the still image hand-over and the encoder, which the main thread may stop while the
     * GL thread draws into it.
     */
    private val lock = Any()
    private var image: Bitmap? = null
    private var imageChanged = false
    private var startRecording = false

    // GL thread only.
    private var viewWidth = 0
    private var viewHeight = 0
    private var cameraTexture = 0
    private var imageTexture = 0
    private var imageWidth = 0
    private var imageHeight = 0
    private var titleTexture = 0
    private var titleProgram = 0
    private var program = 0
    private var programSource: String? = null
    private var programForImage = false
    private val cameraMatrix = FloatArray(16)

    /**
     * Bitmaps are uploaded top row first, so their texture is read with t flipped.
     */
    private val bitmapMatrix = FloatArray(16).also {
        Matrix.setIdentityM(it, 0)
        Matrix.translateM(it, 0, 0f, 1f, 0f)
        Matrix.scaleM(it, 0, 1f, -1f, 1f)
    }
    private val vertices = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val fullTexCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    private val texCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    fun getSurfaceTexture(): SurfaceTexture? = surfaceTexture

    fun setFilter(filter: ConfigurationGroup) {
        shaderSource = filter.toString()
    }

    /**
     * The next drawn frame is read back and sent to the handler as MSG_BITMAP.
     */
    fun takePicture() {
        pictureRequested = true
    }

    /**
     * Shows [bmp] through the current filter instead of the camera, until [clearImage].
     */
    fun setImage(bmp: Bitmap) = synchronized(lock) {
        image = bmp
        imageChanged = true
    }

    fun clearImage() = synchronized(lock) {
        image = null
        imageChanged = true
    }

    /**
     * Starting waits for the next drawn frame, which shares its EGL context with the encoder.
     * Stopping finishes the file at once.
     */
    fun setRecording(recording: Boolean) = synchronized(lock) {
        startRecording = recording
        if (!recording) videoEncoder.stop()
    }

    fun setWatermarkEnabled(enabled: Boolean) {
        watermarkEnabled = enabled
    }

    /**
     * Camera frames are drawn from now on; before, the preview stays black.
     */
    fun onCameraReady() {
        cameraReady = true
    }

    fun setCameraSize(width: Int, height: Int) {
        cameraWidth = width
        cameraHeight = height
    }

    /**
     * The camera is closed and the GL context goes with the pause: recording stops here.
     */
    fun pause() {
        cameraReady = false
        setRecording(false)
    }

    /**
     * A new context: the objects of an earlier one are gone, so all are made again, and the
     * still image, if any, is uploaded again. The new SurfaceTexture goes to the handler.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = 0
        programSource = null
        imageTexture = 0
        synchronized(lock) { imageChanged = image != null }
        titleProgram = buildProgram(TITLE_SHADER)
        titleTexture = createTexture(GLES20.GL_TEXTURE_2D)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, titleBitmap, 0)
        cameraTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        val st = SurfaceTexture(cameraTexture)
        surfaceTexture = st
        handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_SURFACE_TEXTURE, st))
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    override fun onDrawFrame(gl: GL10?) {
        val st = surfaceTexture ?: return
        st.updateTexImage()
        st.getTransformMatrix(cameraMatrix)
        synchronized(lock) {
            if (imageChanged) uploadImage()
        }
        updateProgram()
        drawFrame(viewWidth, viewHeight, false)
        if (pictureRequested && viewWidth > 0 && viewHeight > 0) {
            pictureRequested = false
            handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_BITMAP, readFrame(viewWidth, viewHeight)))
        }
        synchronized(lock) {
            if (startRecording) {
                startRecording = false
                videoEncoder.start(outputFile, EGL14.eglGetCurrentContext())
            }
            if (videoEncoder.isRecording()) {
                videoEncoder.encodeFrame { width, height -> drawFrame(width, height, watermarkEnabled) }
            }
        }
    }

    private fun uploadImage() {
        imageChanged = false
        if (imageTexture != 0) GLES20.glDeleteTextures(1, intArrayOf(imageTexture), 0)
        imageTexture = 0
        val bmp = image ?: return
        imageTexture = createTexture(GLES20.GL_TEXTURE_2D)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        imageWidth = bmp.width
        imageHeight = bmp.height
    }

    /**
     * A still image needs the filter with a sampler2D instead of the external sampler.
     */
    private fun updateProgram() {
        val source = shaderSource
        val forImage = imageTexture != 0
        if (program != 0 && source == programSource && forImage == programForImage) return
        if (program != 0) GLES20.glDeleteProgram(program)
        program = buildProgram(
            if (forImage) source.replace(OES_EXTENSION, "").replace("samplerExternalOES", "sampler2D") else source
        )
        programSource = source
        programForImage = forImage
    }

    /**
     * Draws one frame at width x height into the current surface, cropped to keep the picture's
     * aspect. The camera picture is taken as upright in the view's orientation: a 1920x1080
     * preview in a square view shows as 1080x1920.
     */
    private fun drawFrame(width: Int, height: Int, watermark: Boolean) {
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (imageTexture != 0) {
            crop(imageWidth, imageHeight, width, height)
            draw(program, GLES20.GL_TEXTURE_2D, imageTexture, bitmapMatrix, texCoords, width, height)
        } else if (cameraReady) {
            if ((cameraWidth > cameraHeight) != (width > height)) {
                crop(cameraHeight, cameraWidth, width, height)
            } else {
                crop(cameraWidth, cameraHeight, width, height)
            }
            draw(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture, cameraMatrix, texCoords, width, height)
        }
        if (watermark) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            draw(titleProgram, GLES20.GL_TEXTURE_2D, titleTexture, bitmapMatrix, fullTexCoords, width, height)
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    /**
     * Sets the texture coordinates to the centre part of the content that has the target's
     * aspect: 1080x1920 content in a square target keeps the middle 1080/1920 of its height.
     */
    private fun crop(contentWidth: Int, contentHeight: Int, width: Int, height: Int) {
        var sx = 1f
        var sy = 1f
        if (contentWidth > 0 && contentHeight > 0 && width > 0 && height > 0) {
            val content = contentWidth.toFloat() / contentHeight
            val target = width.toFloat() / height
            if (content > target) sx = target / content else sy = content / target
        }
        val x0 = (1f - sx) / 2f
        val y0 = (1f - sy) / 2f
        texCoords.put(floatArrayOf(x0, y0, 1f - x0, y0, x0, 1f - y0, 1f - x0, 1f - y0)).position(0)
    }

    private fun draw(
        program: Int, target: Int, texture: Int, texMatrix: FloatArray, coords: FloatBuffer, width: Int, height: Int
    ) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0)
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "iResolution"), width.toFloat(), height.toFloat(), 1f)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, coords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
        GLES20.glBindTexture(target, 0)
    }

    /**
     * GL rows start at the bottom, so the read frame is flipped to a top-down bitmap.
     */
    private fun readFrame(width: Int, height: Int): Bitmap {
        val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        frame.copyPixelsFromBuffer(pixels)
        val flip = android.graphics.Matrix()
        flip.preScale(1f, -1f)
        return Bitmap.createBitmap(frame, 0, 0, width, height, flip, false)
    }

    private fun createTexture(target: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    private fun buildProgram(fragmentSource: String): Int {
        val program = GLES20.glCreateProgram()
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        // Attached shaders are freed with the program.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) Log.e(tag, "Program link failed: " + GLES20.glGetProgramInfoLog(program))
        return program
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) Log.e(tag, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader))
        return shader
    }

    companion object {
        private const val OES_EXTENSION = "#extension GL_OES_EGL_image_external : require"

        /**
         * Full-screen quad; the texture coordinates go through uTexMatrix, the SurfaceTexture's
         * transform for the camera.
         */
        private const val VERTEX_SHADER = """uniform mat4 uTexMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
void main() {
    gl_Position = aPosition;
    vTextureCoord = (uTexMatrix * aTextureCoord).xy;
}"""

        private const val TITLE_SHADER = """precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}"""

        private fun floatBuffer(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}
