package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.SignUpActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, its clock moving with real time, until [done] holds; replies of the
 * stand-in servers arrive from OkHttp's threads.
 */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    // Each round advances the looper clock by 20 ms and sleeps 20 ms, so delayed posts come due
    // and replies from other threads have time to arrive; with the default 15 000 ms, that is at
    // most about 375 rounds.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // done is checked before the deadline, so a condition met in the last round still counts.
        if (done()) return
        // check throws IllegalStateException, which fails the calling test.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Waits for [from] to start an activity and brings that activity up. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    // peek leaves the Intent in place; nextStartedActivity below then takes it off the queue.
    idleUntil { shadowOf(from).peekNextStartedActivity() != null }
    val next: Intent = shadowOf(from).nextStartedActivity
    // Any other started activity fails the test with its class name.
    check(next.component!!.className == type.name) { "started ${next.component!!.className}" }
    // Building from the started Intent gives the new screen the extras it was sent with.
    return Robolectric.buildActivity(type, next).setup().get()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * performClick returns false when the view has no click listener, and check then fails the test.
 */
fun Activity.click(id: Int) = check(findViewById<View>(id).performClick())

/** Texts of the shown views, in layout order. */
fun View.texts(): List<String> = when {
    // A view that is not shown hides its whole subtree, children included.
    !isShown -> emptyList()
    // Children are visited in index order, depth first, which gives the layout order.
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    // Buttons and EditTexts are TextViews too, so their texts are listed; blank texts are skipped.
    this is TextView && text.isNotBlank() -> listOf(text.toString())
    else -> emptyList()
}

/** Signs in on the sign-in screen as a user would and returns the home screen it opens. */
fun signIn(email: String, password: String): MainActivity {
    // Only the email path is taken: the switch is not touched and no username is typed.
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.type(R.id.etEmail, email)
    login.type(R.id.etPassword, password)
    login.click(R.id.btSign)
    return follow(login, MainActivity::class.java)
}

/** The last code the stand-in server mailed to [email]. */
fun mailedCode(email: String): String? = File("target/stub-server/mail.log").takeIf { it.exists() }
    ?.readLines()?.lastOrNull { it.contains(" to=$email ") }?.substringAfter("code=")?.trim()

/** Registers a new account through the sign-up screen; returns its email (password "pass1234"). */
fun signUp(email: String = "u${System.nanoTime()}@example.com"): String {
    // Takes the same steps as signUpWithMailedCode without its checks: the code is typed once
    // idleUntil finds it in the mail log.
    val screen = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
    screen.type(R.id.etEmail, email)
    screen.click(R.id.btGetEmailCode)
    idleUntil { mailedCode(email) != null }
    screen.type(R.id.etEmailCode, mailedCode(email)!!)
    screen.type(R.id.etPassword, "pass1234")
    screen.type(R.id.etConfirmPassword, "pass1234")
    screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
    screen.click(R.id.btSignUp)
    follow(screen, LoginActivity::class.java)
    return email
}
