/*
 * Checks small rules of the app under Robolectric: SPUtils keeping typed values and defaults,
 * JsonCallback turning a network error without a message into a coded message, PingUtil.getRTT,
 * which stored hosts UrlConfig accepts, and how LinkitVpnLocale picks a language tag. All the
 * tests write through the one SPUtils instance held in sp.
 */
package com.github.shadowsocks

import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.utils.PingUtil
import com.github.shadowsocks.utils.SPUtils
import com.lzy.okgo.model.Response
import java.net.SocketTimeoutException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val sp = SPUtils.getInstance()

    @Test
    fun spUtilsKeepsTypesAndDefaults() {
        val values = listOf("s", true, 5, 7L, 1.5f)
        // Stores the five values under k0 to k4, one of each stored type: String, Boolean, Int,
        // Long and Float.
        sp.commit(Array(5) { "k$it" }, values.toTypedArray())
        // A String default must not change the type read back, so k2 must give the Int 5 and not
        // "d".
        values.forEachIndexed { i, v -> assertEquals(v, sp.getSharedPreference("k$i", "d")) }
        assertEquals("d", sp.getSharedPreference("absent", "d"))
        // Applying null must remove k2, so the default comes back on the next read.
        sp.apply("k2", null)
        assertEquals("d", sp.getSharedPreference("k2", "d"))
    }

    @Test
    fun networkErrorsWithoutMessageGetTheGenericCode() {
        val response = Response<String>().apply { exception = SocketTimeoutException() }
        object : JsonCallback<String>() { override fun onSuccess(r: Response<String>?) {} }.onError(response)
        // SocketTimeoutException() has no message, so the expected text is the code 1005, an @,
        // and nothing after it.
        assertEquals("1005@", response.exception.message)
    }

    @Test
    fun pingRtt() {
        // Names under .invalid never resolve, so -1 here marks a host that cannot be pinged, while
        // localhost must give 0 or more.
        assertEquals(-1, PingUtil.getRTT("no-such-host.invalid", 1))
        assertTrue(PingUtil.getRTT("localhost", 1) >= 0)
    }

    @Test
    fun storedHostsMustBeCandidates() {
        sp.commit(arrayOf("server", "webApiServer"), arrayOf("evil.example", "https://evil.example"))
        assertEquals("api.alpha-net.example", UrlConfig.getServer())
        assertEquals("https://web-api.beta-net.example", UrlConfig.getWebBaseUrl())
        // A candidate server is returned as stored, while a webApiServer that is not a string (the
        // Int 3) still gives the fallback.
        sp.commit(arrayOf("server", "webApiServer"), arrayOf("api2.alpha-net.example", 3))
        assertEquals("api2.alpha-net.example", UrlConfig.getServer())
        assertEquals("https://web-api.beta-net.example", UrlConfig.getWebBaseUrl())
        // commit also takes a single key and value, and a candidate web host is then returned as
        // stored.
        sp.commit("webApiServer", "https://web-api.gamma-net.example")
        assertEquals("https://web-api.gamma-net.example", UrlConfig.getWebBaseUrl())
    }

    @Test
    fun languageTag() {
        fun tag(explicit: List<String>, system: List<String>) = LinkitVpnLocale.resolveLanguageTag(explicit, system)
        // These cases set the rules: with no explicit tags, the first supported system tag wins
        // (de-DE is passed over for ja-JP); a non-empty explicit list is used alone, so fr-FR
        // gives en-US even though the system offers zh-CN; the Chinese tags zh-CN and zh-Hant-HK
        // give zh-TW; two empty lists give en-US.
        assertEquals("ja-JP", tag(listOf(), listOf("de-DE", "ja-JP")))
        assertEquals("en-US", tag(listOf("fr-FR"), listOf("zh-CN")))
        assertEquals("zh-TW", tag(listOf("zh-CN"), listOf("ja-JP")))
        assertEquals("zh-TW", tag(listOf(), listOf("zh-Hant-HK")))
        assertEquals("en-US", tag(listOf(), listOf()))
    }
}
