package common

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.SeekBar
import app.config.ConfigurationGroup
import app.viewbinding.FilterGbConfigurationBinding

/**
 * Shows one seek bar per visible configuration of a filter in [container]. Moving a bar stores the
 * value, marks it dirty and calls the change listener.
 */
class FilterConfigPanel(private val container: LinearLayout) {
    /**
     * Null until set. A bar moved before then still stores its value and marks it dirty.
     */
    private var onChange: (() -> Unit)? = null

    /**
     * Read when a bar moves, so it may be set after [bind].
     */
    fun setOnChangeListener(listener: () -> Unit) {
        onChange = listener
    }

    fun bind(filter: ConfigurationGroup) {
        // Cleared first, so binding another filter replaces the old bars instead of adding to
        // them.
        container.removeAllViews()
        val inflater = LayoutInflater.from(container.context)
        // Hidden configurations get no bar and keep their current values.
        filter.getConfigurationSet().configurations.filter { it.isVisible() }.forEach { config ->
            val seekBar = FilterGbConfigurationBinding.inflate(inflater, container, true).seekBar
            // The bar runs from 0, so it holds the offset from the minimum. For example, -10..10
            // at 5 gives max 20 and progress 15.
            val minimum = config.getMinimumValue()
            seekBar.max = config.getMaximumValue() - minimum
            seekBar.progress = config.getCurrentValue() - minimum
            // Attached after the initial progress, so binding alone changes nothing.
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // This also fires when progress is set in code, because fromUser is ignored.
                    // The stored value is minimum plus progress, so 15 on -10..10 stores 5.
                    config.setCurrentValue(minimum + progress)
                    config.setDirty(true)
                    onChange?.invoke()
                }

                override fun onStartTrackingTouch(bar: SeekBar) {}

                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
    }
}
