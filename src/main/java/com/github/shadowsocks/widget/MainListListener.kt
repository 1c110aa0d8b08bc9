/*
 * Works the same way as ListHolderListener but on the bottom edge; it is a stateless singleton
 * that can be attached to any number of views.
 */
package com.github.shadowsocks.widget

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the view's bottom by the system bars' bottom inset, so its end is not hidden under the
 * navigation bar.
 */
object MainListListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Bottom padding from the layout is overwritten by the inset, so repeated dispatches leave
        // it steady; the insets pass on unconsumed.
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bars.bottom)
        return insets
    }
}
