/*
 * Base for MainActivity's pages: it binds the layout's R.id.toolbar once the view is created and
 * leaves PageCallback to each subclass.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.github.shadowsocks.fragment.net.callback.PageCallback

/**
 * Base of the fragments MainActivity shows: each layout has a toolbar, and each fragment takes the
 * activity's callBack("progress") through PageCallback.
 */
abstract class ToolbarFragment : Fragment(), PageCallback {
    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subclasses must call super before touching toolbar; a layout without R.id.toolbar fails
        // here.
        toolbar = view.findViewById(R.id.toolbar)
    }
}
