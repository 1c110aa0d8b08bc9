/*
 * Picks one of three supported languages (Traditional Chinese, Japanese or English) and applies it
 * either process-wide or to one context. normalize and wrap both collect per-app locale tags
 * (Android 13 and later only) and system locale tags, then let resolveLanguageTag decide, with
 * per-app tags taking priority. normalize changes the default Locale, the application resources
 * and AppCompat's app locales, while wrap only returns a new context for one activity.
 */
package com.github.shadowsocks

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import java.util.Locale

object LinkitVpnLocale {
    private const val TRADITIONAL_CHINESE = "zh-TW"
    private const val JAPANESE = "ja-JP"
    private const val ENGLISH = "en-US"

    /**
     * LocaleManager exists only from API 33, which is why both callers check the SDK level and
     * pass an empty list on older devices.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun explicitLocaleTags(context: Context): List<String> =
        toTagList(context.getSystemService(LocaleManager::class.java).applicationLocales)

    private fun systemLocaleTags(context: Context): List<String> =
        toTagList(context.resources.configuration.locales)

    /**
     * Null and blank tags are skipped and the order is kept, so earlier preferences are tried
     * first.
     */
    private fun toTagList(localeList: LocaleList): List<String> = buildList {
        for (index in 0 until localeList.size()) {
            localeList.get(index)
                ?.toLanguageTag()
                ?.takeIf { it.isNotBlank() }
                ?.let(::add)
        }
    }

    fun normalize(application: Application) {
        val targetTag = resolveLanguageTag(
            explicitLocaleTags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                explicitLocaleTags(application)
            } else {
                emptyList()
            },
            systemLocaleTags = systemLocaleTags(application),
        )
        val locale = Locale.forLanguageTag(targetTag)
        Locale.setDefault(locale)

        val configuration = Configuration(application.resources.configuration)
        configuration.setLocale(locale)
        // A single-entry list leaves out the other system locales, so resources resolve against
        // the chosen locale only.
        configuration.setLocales(LocaleList(locale))
        @Suppress("DEPRECATION")
        application.resources.updateConfiguration(configuration, application.resources.displayMetrics)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(targetTag))
    }

    fun resolveLanguageTag(
        explicitLocaleTags: List<String>,
        systemLocaleTags: List<String>,
    ): String {
        // System tags are used only when the per-app list is empty. The first tag whose language
        // is zh, ja or en wins: ["fr-FR","ja-JP","zh-CN"] gives "ja" and then "ja-JP"; any zh tag,
        // including zh-CN, maps to zh-TW; no match gives en-US.
        val language = (explicitLocaleTags.ifEmpty { systemLocaleTags }).asSequence()
            .mapNotNull { Locale.forLanguageTag(it).language?.lowercase(Locale.ROOT) }
            .firstOrNull { it == "zh" || it == "ja" || it == "en" }

        return when (language) {
            "zh" -> TRADITIONAL_CHINESE
            "ja" -> JAPANESE
            else -> ENGLISH
        }
    }

    fun wrap(context: Context): Context {
        val locale = Locale.forLanguageTag(
            resolveLanguageTag(
                explicitLocaleTags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    explicitLocaleTags(context)
                } else {
                    emptyList()
                },
                systemLocaleTags = systemLocaleTags(context),
            )
        )
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLocales(LocaleList(locale))
        // The passed context is left unchanged; only the returned context carries the chosen
        // locale.
        return context.createConfigurationContext(configuration)
    }
}
