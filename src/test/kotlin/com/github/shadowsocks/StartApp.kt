/*
 * Walks through the app's start from SplashActivity, printing each screen's class name and the
 * texts shown on it, then building whatever activity that screen started, using the same Intent.
 * Before each screen is read, 150 rounds each move the looper clock 20 ms and sleep 20 ms, so
 * every screen gets 3 s of looper time and at least 3 s of real time. The walk stops at the first
 * screen that starts nothing.
 */
package com.github.shadowsocks

import android.app.Activity
import android.os.Looper
import com.github.shadowsocks.fragment.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: `mvn -B test -Pstart` starts the app (App, then the launcher SplashActivity) under
 * Robolectric with the stand-in servers, follows the screens it opens and prints each one.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            // let the screen's timers and its calls to the stand-in servers finish
            repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
            println("== ${screen.javaClass.name}\n" + screen.window.decorView.texts().joinToString("\n") { "   $it" })
            // nextStartedActivity takes the Intent off the queue, so each started screen is
            // followed only once.
            val next = shadowOf(screen).nextStartedActivity ?: break
            // The class is loaded by the name in the Intent, and the Intent is passed on so the
            // new screen receives its extras.
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }
}
