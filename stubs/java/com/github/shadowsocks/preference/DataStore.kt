// Stand-in for the VPN engine library (not in this repository, not served by any registry): the
// engine's settings store, kept in the SharedPreferences file "datastore". The tunnel is not opened.
package com.github.shadowsocks.preference

import android.content.Context
import android.content.SharedPreferences
import com.github.shadowsocks.Core

object DataStore {
    private const val KEY_PROFILE_ID = "profileId"
    private const val KEY_DNS_SERVER = "remoteDns"

    private val preferences: SharedPreferences
        get() = Core.app.getSharedPreferences("datastore", Context.MODE_PRIVATE)

    /** Id of the selected profile in ProfileManager; 0 when none is selected. */
    var profileId: Long
        get() = preferences.getLong(KEY_PROFILE_ID, 0)
        set(value) = preferences.edit().putLong(KEY_PROFILE_ID, value).apply()

    var dnsServer: String
        get() = preferences.getString(KEY_DNS_SERVER, null) ?: "dns.google"
        set(value) = preferences.edit().putString(KEY_DNS_SERVER, value).apply()
}
