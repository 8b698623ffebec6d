/*
 * Stamps a text watermark onto a copy of a bitmap and turns bitmaps upright according to their
 * EXIF orientation tag. getExifOrientation reads the tag from a content Uri, and its result is
 * meant for rotateBitmap, which maps each tag value to a rotation or mirror matrix. addWatermark
 * works on any bitmap by itself. All three are stateless companion functions, and none of them
 * changes the bitmap passed in.
 */
package app.image

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.IOException

class BitmapHelper {
    companion object {

        fun addWatermark(
            context: Context,
            source: Bitmap,
            text: String,
            fontName: String? = null,
            scale: Float = 1f,
            signature: String = "by Northwind"
        ): Bitmap {
            // Text size is 16 times both the caller's scale and the screen density, so scale 1 on
            // a density-2 display gives 32 px text.
            var textScale = scale
            val resources = context.resources
            val displayMetrics = resources.displayMetrics
            textScale *= displayMetrics.density
            val config = source.config
            // The copy must be mutable so the Canvas can draw on it, and a null config falls back
            // to ARGB_8888.
            val dest = source.copy(config ?: Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(dest)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.alpha = 100
            canvas.drawBitmap(source, 0f, 0f, paint)
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            textPaint.color = Color.rgb(61, 61, 61)
            textPaint.textSize = 16 * textScale
            // Any non-null font name switches to the bundled font
            if (fontName != null) {
                // If the asset cannot be loaded, the exception is dropped and the default typeface
                // stays in use.
                try {
                    textPaint.typeface = Typeface.createFromAsset(resources.assets, "andina.ttf")
                } catch (e: Exception) {
                }
            }
            textPaint.setShadowLayer(2f, 0f, 1f, Color.WHITE)
            val textRect = Rect()
            // The text is measured so it can be right-aligned 30 px from the edge: on a 1000x800
            // bitmap with 200x40 text bounds, drawing starts at x 770 with the baseline at y 680.
            textPaint.getTextBounds(text, 0, text.length, textRect)
            canvas.drawText(
                text, (source.width - textRect.width() - 30).toFloat(),
                (source.height - textRect.height() - 80).toFloat(), textPaint
            )
            // A blank signature is skipped; otherwise it is drawn with the same paint and also
            // right-aligned. With 40 px main text and a 30 px signature on an 800 px tall bitmap,
            // its baseline lands at 800 - 30 + 40 - 40 = 770, below the main text.
            if (!signature.isBlank()) {
                val signRect = Rect()
                textPaint.getTextBounds(signature, 0, signature.length, signRect)
                canvas.drawText(
                    signature, (source.width - signRect.width() - 30).toFloat(),
                    (source.height - signRect.height() + textRect.height() - 40).toFloat(),
                    textPaint
                )
            }
            return dest
        }


        /**
         * Returns the EXIF orientation of the image behind data, ORIENTATION_NORMAL when the tag
         * is absent, and 0 when opening or parsing throws an IOException.
         */
        fun getExifOrientation(app: Application, data: Uri): Int {
            try {
                val input = app.contentResolver.openInputStream(data)
                // use closes the stream once the ExifInterface is built, even when construction
                // throws.
                val exif = input.use {
                    // Newer releases parse EXIF from the opened stream; older ones parse the file
                    // at the Uri's path instead.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        ExifInterface(input!!)
                    } else {
                        ExifInterface(data.path!!)
                    }
                }

                return exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )

            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return 0
        }


        fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
            // Each EXIF value maps to the matrix that undoes it. Mirrored values combine a
            // rotation with a horizontal flip applied after it, and any other value, including the
            // 0 returned by getExifOrientation on failure, gets an identity matrix.
            val matrix = when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> Matrix()
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply {
                    setScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply {
                    setRotate(180f)
                }

                ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply {
                    setRotate(180f)
                    postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply {
                    setRotate(90f)
                }

                ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply {
                    setRotate(-90f)
                }

                else -> Matrix()
            }
            try {
                // The matrix is applied with filtering, and a 90 or -90 degree rotation swaps the
                // dimensions, so a 400x300 input yields a 300x400 result.
                return Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
            // If allocation runs out of memory, the original bitmap is returned unrotated.
            return bitmap
        }
    }
}
