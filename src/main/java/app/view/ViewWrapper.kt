package app.view

import android.view.View

/**
 * Wrapper implementation of a [ViewSource]
 */
class ViewWrapper(private val view: View) : ViewSource
