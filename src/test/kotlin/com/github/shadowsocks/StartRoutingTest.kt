/*
 * Checks where SplashActivity sends the user: to LoginActivity when no login is stored, and to
 * MainActivity after an Account or a MiFi login. routeFor stores isLogin and loginType when it is
 * given a type, builds the splash and checks its timing: nothing may start during the first 1100
 * ms of looper time, and once 200 ms more have passed, the next activity must start and the splash
 * must be finishing. It returns the class name of that activity.
 */
package com.github.shadowsocks

import android.os.Looper
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.SplashActivity
import com.github.shadowsocks.utils.SPUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {
    private fun routeFor(loginType: String?): String {
        // Passing null stores nothing, so the null case must run first in the test: later calls
        // leave isLogin stored as true.
        if (loginType != null) SPUtils.getInstance().commit(arrayOf("isLogin", "loginType"), arrayOf(true, loginType))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Together with the 200 ms below this makes 1300 ms, so the start may not come before 1.1
        // s but is expected soon after 1.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertNull("nothing opens before 1.2 s", shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The start may still be waiting on a network reply after 1.3 s, so the looper keeps
        // running until something starts.
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertTrue(splash.isFinishing)
        // nextStartedActivity removes the Intent it returns from the queue.
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun splashRoutesByLoginState() {
        assertEquals(LoginActivity::class.java.name, routeFor(null))
        assertEquals(MainActivity::class.java.name, routeFor("Account"))
        // a MiFi login asks the router whether it is alive first
        assertEquals(MainActivity::class.java.name, routeFor("MiFi"))
    }
}
