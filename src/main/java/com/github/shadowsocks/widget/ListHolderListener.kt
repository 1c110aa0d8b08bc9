/*
 * A stateless singleton, so one instance can serve any number of views.
 */
package com.github.shadowsocks.widget

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the view's top by the system bars' top inset, so content starts below the status bar.
 */
object ListHolderListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The top padding is replaced, not added to, so repeated inset dispatches do not grow it.
        // The insets are returned unchanged, so other consumers still see them.
        view.setPadding(view.paddingLeft, bars.top, view.paddingRight, view.paddingBottom)
        return insets
    }
}
