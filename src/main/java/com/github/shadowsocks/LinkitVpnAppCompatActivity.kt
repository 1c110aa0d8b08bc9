/*
 * A base activity that wraps its base context in the resolved app locale, so every subclass uses
 * that language.
 */
package com.github.shadowsocks

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

open class LinkitVpnAppCompatActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LinkitVpnLocale.wrap(newBase))
    }
}
