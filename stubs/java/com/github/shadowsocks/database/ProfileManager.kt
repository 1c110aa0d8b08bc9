// Stand-in for the VPN engine library (not in this repository, not served by any registry): the
// profile store, kept as Gson JSON in the SharedPreferences file "profiles". The tunnel is not opened.
package com.github.shadowsocks.database

import android.content.Context
import android.content.SharedPreferences
import com.github.shadowsocks.Core
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ProfileManager {
    private const val KEY_PROFILES = "profiles"
    private const val KEY_LAST_ID = "lastId"
    private val gson = Gson()

    private val preferences: SharedPreferences
        get() = Core.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    @Synchronized
    fun getProfile(id: Long): Profile? = getAllProfiles().firstOrNull { it.id == id }

    /**
     * Each call parses the whole stored list, where the library queries its Room database instead.
     */
    @Synchronized
    fun getAllProfiles(): List<Profile> {
        val json = preferences.getString(KEY_PROFILES, null) ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<Profile>>() {}.type)
    }

    /**
     * Stores [list] in place of every profile. A node (by nodeid) stored before keeps its id, so
     * DataStore.profileId still points at it; other nodes get ids never handed out before.
     */
    @Synchronized
    fun replaceAll(list: List<Profile>) {
        val oldIds = getAllProfiles().associate { it.nodeid to it.id }
        var lastId = maxOf(preferences.getLong(KEY_LAST_ID, 0), oldIds.values.maxOrNull() ?: 0)
        val used = HashSet<Long>()
        val profiles = list.map { node ->
            val oldId = oldIds[node.nodeid]
            node.copy(id = if (oldId != null && used.add(oldId)) oldId else (++lastId).also { used.add(it) })
        }
        preferences.edit()
            .putString(KEY_PROFILES, gson.toJson(profiles))
            .putLong(KEY_LAST_ID, lastId)
            .commit()
    }
}
