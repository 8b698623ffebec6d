/*
 * Hosts a GLES 2.0 surface whose drawing is done entirely by the supplied VideoRenderer.
 * initialize must run before onPause or surfaceTexture are used, because both dereference the
 * lateinit renderer it installs. onMeasure can shrink the view to a fixed aspect ratio when both
 * ratio fields are non-zero.
 */
package com.bridetec.cameralib

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import app.camera.VideoRenderer
import color.ColorListener

class GbView(context: Context, attr:AttributeSet): GLSurfaceView(context, attr) {
    private var ratioWidth = 0
    private var ratioHeight = 0
    private lateinit var activity: Activity
    lateinit var mRenderer: VideoRenderer

    var colorListener:ColorListener?
        get() = null
        set(value) {}



    fun initialize(act: Activity, renderer: VideoRenderer, colorListener: ColorListener?){
        activity = act
        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer. The RGBA 8-bit config has no depth or stencil, and with the translucent
        // holder the alpha channel lets content behind the view show through.
        setEGLContextClientVersion(2)
        this.setEGLConfigChooser(8, 8, 8, 8, 0, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        mRenderer =renderer
        setRenderer(mRenderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setFilter(filterId: String) {

    }

    val surfaceTexture: SurfaceTexture?
        get() = mRenderer.getSurfaceTexture()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (0 != ratioWidth && 0 != ratioHeight) {
            // Example at 4:3 with a 1080x1920 spec: 1920*4/3 = 2560 is more than 1080, so the
            // width stays 1080 and the height becomes 1080*3/4 = 810.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        } else {
            setMeasuredDimension(width, height)
        }
    }

    override fun onPause() {
        // The renderer is paused before the superclass pauses the GL thread.
        mRenderer.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

}
