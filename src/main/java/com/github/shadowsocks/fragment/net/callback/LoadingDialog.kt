/*
 * A modal spinner tied to one activity. show builds the dialog on first use and reuses it
 * afterwards, and hide dismisses it.
 */
package com.github.shadowsocks.fragment.net.callback

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

/**
 * Spinner shown by DialogCallback while a request runs. Touches outside it do not close it.
 */
class LoadingDialog private constructor(private val activity: Activity) {

    companion object {
        /**
         * Each call makes a new instance with its own dialog, so hide must be called on the same
         * instance that was shown.
         */
        fun get(activity: Activity): LoadingDialog = LoadingDialog(activity)
    }

    /**
     * Null until the first show; hide before that does nothing.
     */
    private var dialog: Dialog? = null

    fun show() {
        // A finishing or destroyed activity has no window left to attach the dialog to.
        if (activity.isFinishing || activity.isDestroyed) return
        val current = dialog ?: Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // 24 dp converted to pixels; at density 2.0 that is 48 px on each side.
            val padding = (24 * activity.resources.displayMetrics.density).toInt()
            setContentView(ProgressBar(activity).apply {
                isIndeterminate = true
                setPadding(padding, padding, padding, padding)
            })
            // The transparent background makes only the spinner appear, not a dialog box.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)
        }.also { dialog = it }
        // Repeated shows leave a single dialog on screen.
        if (!current.isShowing) current.show()
    }

    fun hide() {
        // Once the activity is destroyed its windows are gone, and dismissing would throw.
        val current = dialog ?: return
        if (current.isShowing && !activity.isDestroyed) current.dismiss()
    }
}
