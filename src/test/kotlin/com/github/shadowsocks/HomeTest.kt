/*
 * Robolectric tests of the home screen's connection flow, for an account login served by Core and
 * for a router login. They check which of the start, cancel and stop buttons shows at each state.
 * They also cover how manual and auto modes pick a node, and that a router connection leaves the
 * local engine idle.
 */
package com.github.shadowsocks

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * True only for VISIBLE; a GONE or INVISIBLE view counts as hidden.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun connectStopCancelAndAutoMode() {
        val home = signIn("demo@example.com", "demo1234")
        // Waiting for the server's six nodes keeps the later node lookups from finding nothing.
        idleUntil { ProfileManager.getAllProfiles().size == 6 }
        // manual mode, then pick Tokyo from the node list
        home.click(R.id.modeManual)
        // Manual mode writes "smart_select" as false; the default of true shows the key was
        // actually written.
        assertEquals(false, SPUtils.getInstance().getSharedPreference("smart_select", true))
        home.click(R.id.idleStateCard)
        idleUntil { home.window.decorView.texts().contains("Tokyo 1") }
        val rows = ArrayList<View>()
        // The text view found is inside the row, and the click listener sits on its parent.
        home.window.decorView.findViewsWithText(rows, "Tokyo 1", View.FIND_VIEWS_WITH_TEXT)
        (rows.single().parent as View).performClick()
        idleUntil { home.findViewById<View>(R.id.fab_start) != null }
        home.click(R.id.fab_start)
        // Connecting is set synchronously on the tap, before any reply arrives; fab_start hides
        // and fab, the cancel button, shows.
        assertEquals(BaseService.State.Connecting, home.state)
        assertFalse(home.shown(R.id.fab_start))
        assertEquals(true, home.shown(R.id.fab))
        idleUntil { home.state == BaseService.State.Connected && home.findViewById<TextView>(R.id.traffic).text == "0ms" }
        assertEquals(true, home.shown(R.id.fab_connect))
        assertEquals(true, home.shown(R.id.profileItem))
        // The connected card names the chosen node and shows its jp flag, which is read back
        // through Robolectric's shadow.
        assertEquals("Tokyo 1", home.findViewById<TextView>(android.R.id.text2).text)
        assertEquals(R.drawable.flag_jp, shadowOf(home.findViewById<ImageView>(R.id.img_icon).drawable).createdFromResId)
        // stop
        home.click(R.id.fab_connect)
        idleUntil { home.state == BaseService.State.Stopped }
        assertEquals(true, home.shown(R.id.fab_start))
        assertEquals(true, home.shown(R.id.idleStateCard))
        // cancel while connecting
        home.click(R.id.fab_start)
        // Tapping fab while Connecting cancels the attempt and ends back at Stopped.
        home.click(R.id.fab)
        idleUntil { home.state == BaseService.State.Stopped }
        assertEquals(true, home.shown(R.id.fab_start))
        // auto mode picks a node by itself
        home.click(R.id.modeAuto)
        home.click(R.id.fab_start)
        idleUntil { home.state == BaseService.State.Connected }
        assertEquals(true, home.shown(R.id.fab_connect))
        // a home screen opened later while idle shows the saved auto mode, not the last pick
        home.click(R.id.fab_connect)
        idleUntil { home.state == BaseService.State.Stopped }
        // A second MainActivity reads the saved mode from preferences, not from the first
        // activity's state.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Country: All", "Node: Auto"),
            listOf(R.id.idleCountryValue, R.id.idleNodeValue).map { again.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun mifiConnectAndStopGoThroughTheRouter() {
        // The router login button becomes visible only after a wait, so the test waits for it
        // first.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idleUntil { login.findViewById<View>(R.id.btnMifiLogin).visibility == View.VISIBLE }
        login.click(R.id.btnMifiLogin)
        val home = follow(login, MainActivity::class.java)
        idleUntil { ProfileManager.getAllProfiles().size == 6 }
        home.click(R.id.fab_start)
        idleUntil { home.state == BaseService.State.Connected }
        assertEquals(true, home.shown(R.id.fab_connect))
        home.click(R.id.fab_connect)
        idleUntil { home.state == BaseService.State.Stopped }
        assertEquals(true, home.shown(R.id.fab_start))
        // the router carried the connection, not the local engine
        assertEquals(BaseService.State.Idle, Core.state)
    }
}
