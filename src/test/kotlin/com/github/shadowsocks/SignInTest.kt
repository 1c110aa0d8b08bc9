/*
 * Signs in through LoginActivity as a user would, by email and password, by Google and by the MiFi
 * button, then checks the values saved through SPUtils and which activity opens next. Each test
 * builds the screen, types and clicks with the TestSupport helpers, waits with idleUntil for
 * server replies that arrive on other threads, and brings up the started MainActivity with follow.
 * For Google, googleResult catches the Intent the screen starts and answers it with a chosen
 * result code and extras. hostRaceDoesNotWaitForASilentHost skips the screens and calls
 * OkHttpSpeedTester directly.
 */
package com.github.shadowsocks

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.utils.SPUtils
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import unnamed.OkHttpSpeedTester

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Reads with an empty-string default, so a key that was never stored compares equal to "".
     */
    private fun pref(key: String) = SPUtils.getInstance().getSharedPreference(key, "")
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun toast() = getTextOfLatestToast()?.toString()

    @Test
    fun accountSignIn() {
        signIn("demo@example.com", "demo1234")
        assertEquals("Account", pref("loginType"))
        assertEquals("2027-12-31", pref("expiretime"))
        assertEquals("1", pref("vip"))
        assertEquals(true, SPUtils.getInstance().getSharedPreference("isLogin", false))
        // getSharedPreference returns a general type, so the token is cast to String before it is
        // checked for blankness.
        assertTrue((pref("token") as String).isNotBlank())
        // The two hosts may be stored only after MainActivity has opened, so the test runs the
        // looper until both are present instead of reading them at once.
        idleUntil { pref("webApiServer") != "" && pref("server") != "" }
        assertTrue(pref("webApiServer") in UrlConfig.getWebBaseUrlCandidates())
        // The stored web host must differ from the fallback that RulesTest gets when nothing valid
        // is stored, so a host was really chosen and saved.
        assertNotEquals("https://web-api.beta-net.example", pref("webApiServer"))
        assertTrue(pref("server") in UrlConfig.getServerCandidates())
        // the password is not kept: a later sign-in screen starts with an empty field
        assertEquals("", pref("password"))
        assertEquals("", login().findViewById<EditText>(R.id.etPassword).text.toString())
    }

    @Test
    fun hostRaceDoesNotWaitForASilentHost() {
        // accepts connections (backlog) and never answers
        ServerSocket(0).use { silent ->
            val fast = UrlConfig.getBaseUrlCandidates()[0]
            val started = System.nanoTime()
            val result = runBlocking {
                // The silent host comes first in the list, so a tester that tried hosts one after
                // another would hang on it; the fast host must still win.
                OkHttpSpeedTester().getFirstSuccessfulServer(listOf("http://127.0.0.1:${silent.localPort}", fast))
            }
            assertEquals(fast, result?.serverUrl)
            // 1_500_000_000 ns is 1.5 s: the answer must arrive within that time, which shows the
            // tester did not wait on the silent host.
            assertTrue(System.nanoTime() - started < 1_500_000_000)
        }
    }

    @Test
    fun accountSignInChecksAndErrors() {
        val a = login()
        // Empty fields are reported in order (account, then username once the switch is on, then
        // password), and these toasts appear at once, so they are read without waiting.
        a.click(R.id.btSign)
        assertEquals("please input account", toast())
        a.type(R.id.etEmail, "team@example.com")
        a.findViewById<SwitchCompat>(R.id.btSwitch).isChecked = true
        // Turning on btSwitch makes a username required as well as the email.
        a.click(R.id.btSign)
        assertEquals("please input username", toast())
        a.type(R.id.etUserName, "crew1")
        a.click(R.id.btSign)
        assertEquals("please input password", toast())
        a.type(R.id.etPassword, "wrong")
        // A wrong password is rejected only by the server, so its toast comes later and is
        // awaited, and no screen may have been started.
        a.click(R.id.btSign)
        idleUntil { toast() == "wrong email or password" }
        assertNull(shadowOf(a).peekNextStartedActivity())
        a.type(R.id.etPassword, "team1234")
        // With username crew1 and the right password, the sign-in goes through and MainActivity
        // opens.
        a.click(R.id.btSign)
        follow(a, MainActivity::class.java)
    }

    /**
     * URL-safe Base64 without padding or line breaks is the encoding of JWT parts, so the token
     * built below reads as header.payload. with an empty signature.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * Clicks the Google button, checks that the screen asked for AuthUI.ACTION_SIGN_IN, and
     * answers that same request with code and data as if the sign-in screen had returned them.
     */
    private fun googleResult(a: LoginActivity, code: Int, data: Intent) {
        a.click(R.id.toSignInByGoogle)
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(AuthUI.ACTION_SIGN_IN, asked.action)
        shadowOf(a).receiveResult(asked, code, data)
    }

    @Test
    fun googleSignIn() {
        val a = login()
        // The header names no signing algorithm and the part after the last dot is empty;
        // System.nanoTime gives a new email on each run, so no earlier run used that address.
        val token = b64("""{"alg":"none"}""") + "." +
            b64("""{"email":"g${System.nanoTime()}@example.com","aud":"stub-client-id.apps.example"}""") + "."
        googleResult(a, RESULT_OK, Intent().putExtra(IdpResponse.EXTRA_IDP_TOKEN, token))
        follow(a, MainActivity::class.java)
        assertEquals("Account", pref("loginType"))
    }

    @Test
    fun googleSignInFailures() {
        val a = login()
        // Both failures go to the same screen one after another, and each expected toast is
        // awaited before the next result is sent.
        for ((code, text) in listOf(3 to R.string.google_sign_in_oauth_mismatch, 1 to R.string.google_sign_in_network_failed)) {
            googleResult(a, RESULT_CANCELED, Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, code))
            idleUntil { toast() == a.getString(text) }
        }
    }

    @Test
    fun mifiSignIn() {
        val a = login()
        // The MiFi button is not shown at once, so the test runs the looper until the screen makes
        // it visible.
        idleUntil { a.findViewById<View>(R.id.btnMifiLogin).visibility == View.VISIBLE }
        a.click(R.id.btnMifiLogin)
        follow(a, MainActivity::class.java)
        assertEquals("MiFi", pref("loginType"))
        assertTrue((pref("token") as String).isNotBlank())
    }
}
