/*
 * Gives an activity's window fixed status and navigation bar colors and sets the icon contrast to
 * match: dark icons on the light status bar, light icons on the darker navigation bar.
 */
package com.github.shadowsocks.utils

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowInsetsControllerCompat

fun Activity.applyLinkitVpnSystemBars() {
    val statusBarColorValue = Color.parseColor(LINKITVPN_STATUS_BAR_COLOR)
    val navigationBarColorValue = Color.parseColor(LINKITVPN_NAVIGATION_BAR_COLOR)

    // The direct window color setters are deprecated on newer APIs, so the suppression is scoped
    // to just this block.
    @Suppress("DEPRECATION")
    run {
        window.statusBarColor = statusBarColorValue
        window.navigationBarColor = navigationBarColorValue
    }

    WindowInsetsControllerCompat(window, window.decorView).apply {
        isAppearanceLightStatusBars = true
        isAppearanceLightNavigationBars = false
    }
}

private const val LINKITVPN_STATUS_BAR_COLOR = "#F3F7FB"
private const val LINKITVPN_NAVIGATION_BAR_COLOR = "#74868E"
