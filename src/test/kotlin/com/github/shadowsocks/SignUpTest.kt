/*
 * Registers accounts through SignUpActivity. One test asks for an email code, reads it from the
 * mail log through mailedCode, completes the form and then signs in with the new account; the
 * other test walks through the form's checks in turn. fill types every field, sets the terms box
 * and presses sign-up, keeping the password pass1234 unless pw2 or terms say otherwise. Each email
 * contains System.nanoTime, so every run registers an address that was not used before.
 */
package com.github.shadowsocks

import android.widget.Button
import android.widget.CheckBox
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private fun screen() = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
    private fun toast() = getTextOfLatestToast()?.toString()
    private fun SignUpActivity.fill(email: String, code: String, pw2: String = "pass1234", terms: Boolean = true) {
        type(R.id.etEmail, email)
        type(R.id.etEmailCode, code)
        type(R.id.etPassword, "pass1234")
        type(R.id.etConfirmPassword, pw2)
        findViewById<CheckBox>(R.id.cbTerms).isChecked = terms
        click(R.id.btSignUp)
    }

    @Test
    fun signUpWithMailedCode() {
        val s = screen()
        val email = "s${System.nanoTime()}@example.com"
        s.type(R.id.etEmail, email)
        s.click(R.id.btGetEmailCode)
        idleUntil { mailedCode(email) != null }
        val button = s.findViewById<Button>(R.id.btGetEmailCode)
        assertFalse(button.isEnabled)
        // Right after a code is sent, the button is disabled and shows the countdown string for
        // some number from 1 to 10, formatted here with a Long argument.
        assertTrue(button.text in (1..10).map { s.getString(R.string.get_email_code_countdown, it.toLong()) })
        s.fill(email, mailedCode(email)!!)
        idleUntil { toast() == "Registers successfully" }
        // A successful sign-up returns to LoginActivity, and signIn then shows that the new
        // password works.
        follow(s, LoginActivity::class.java)
        signIn(email, "pass1234")
    }

    @Test
    fun signUpChecksAndErrors() {
        val s = screen()
        val email = "w${System.nanoTime()}@example.com"
        // Email format, matching passwords and the terms box are checked on the screen itself, so
        // these toasts are read without waiting.
        s.fill("bad-email", "123456")
        assertEquals("email is error", toast())
        s.fill(email, "123456", pw2 = "other")
        assertEquals("password is incorrect", toast())
        s.fill(email, "123456", terms = false)
        assertEquals(s.getString(R.string.signup_terms_required), toast())
        // A well-formed but wrong code is rejected only by the server, so this toast is awaited.
        s.fill(email, "123456")
        idleUntil { toast() == "email code is wrong" }
        // A rejected code must not open any screen.
        assertNull(shadowOf(s).peekNextStartedActivity())
    }
}
