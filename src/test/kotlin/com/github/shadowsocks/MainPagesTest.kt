/*
 * Robolectric tests of the pages reached from the home screen: the node list filtered by country,
 * and the drawer header with settings and logout. They also cover the about page's links and
 * account deletion, and the about page for a router login. Small helpers open the drawer, tap a
 * view by its text and wait for lists and labels, because pages are swapped in after the tap.
 */
package com.github.shadowsocks

import android.app.AlertDialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.utils.SPUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainPagesTest {
    /**
     * The shared preference store, which the tests also seed and check directly.
     */
    private val sp = SPUtils.getInstance()

    /**
     * Finds exactly one view with the text (single throws otherwise) and climbs the parents until
     * one has a click listener, since rows attach the listener above their text views.
     */
    private fun View.tap(text: String) {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v = found.single()
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private fun MainActivity.menu(row: String) {
        // Passing false skips the animation, so the menu rows can be tapped right away.
        findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
        findViewById<View>(R.id.navigation).tap(row)
    }

    /**
     * Counts the list's items through its adapter once the list view exists; the adapter is
     * expected to be set by then.
     */
    private fun MainActivity.rows(): Int {
        idleUntil { findViewById<View>(R.id.list) != null }
        return findViewById<RecyclerView>(R.id.list).adapter!!.itemCount
    }

    private fun MainActivity.label(id: Int): String {
        idleUntil { findViewById<View>(id) != null }
        return findViewById<TextView>(id).text.toString()
    }

    @Test
    fun nodeListByCountry() {
        val home = signIn("demo@example.com", "demo1234")
        idleUntil { ProfileManager.getAllProfiles().size == 6 }
        home.click(R.id.modeManual)
        home.click(R.id.idleCountryValue)
        // No country has been chosen yet, so all six nodes show.
        assertEquals(6, home.rows())
        home.window.decorView.tap("Tokyo 1")
        // Picking a node stores its country, and the idle card then shows both the country and the
        // node.
        assertEquals("Country: jp", home.label(R.id.idleCountryValue))
        assertEquals("jp", sp.getSharedPreference("country", ""))
        assertEquals("Node: Tokyo 1", home.label(R.id.idleNodeValue))
        home.click(R.id.idleNodeValue)
        // Opening the node list now filters by the saved country, which leaves the single Tokyo
        // node.
        assertEquals(1, home.rows())
        assertEquals(listOf("Tokyo 1"), home.findViewById<View>(R.id.list).texts())
    }

    @Test
    fun drawerHeaderSettingsAndLogout() {
        val home = signIn("demo@example.com", "demo1234")
        home.menu("Settings")
        // The Settings row starts SettingActivity. The header then shows the account's email, the
        // formatted expiry and the version line.
        assertEquals(SettingActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals("demo@example.com", home.label(R.id.drawer_title))
        assertEquals(home.getString(R.string.drawer_expire_time, "2027-12-31"), home.label(R.id.drawer_desc))
        assertEquals("Version 3.01.1.305 (3011305)", home.label(R.id.drawer_version))
        home.click(R.id.logoutAction)
        // Logout finishes home at once, opens the login screen and clears the login keys.
        assertTrue(home.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(false, sp.getSharedPreference("isLogin", true))
        assertNull(sp.getSharedPreference("token", null))
    }

    @Test
    fun aboutLinksAndAccountDeletion() {
        // signUp returns the email of a new account, which this test then deletes.
        val email = signUp()
        val home = signIn(email, "pass1234")
        home.menu("About")
        idleUntil { home.findViewById<View>(R.id.tv_about) != null }
        val about = home.findViewById<TextView>(R.id.tv_about)
        val text = about.text as Spanned
        assertTrue(text.startsWith("Version 3.01.1.305 (3011305)"))
        // The links are ClickableSpans, not URLSpans, so the page handles each tap itself.
        assertEquals(0, text.getSpans(0, text.length, URLSpan::class.java).size)
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(5, links.size)
        // links[1] starts a view intent for the terms page.
        links[1].onClick(about)
        assertEquals("https://vpn-service.example/terms.html", shadowOf(home).nextStartedActivity.dataString)
        // with no app for the link, the tap does nothing instead of crashing
        shadowOf(home.application).checkActivities(true)
        // With checkActivities(true), Robolectric throws when no activity resolves the intent, as
        // on a device without a browser; the tap has to absorb that.
        links[1].onClick(about)
        assertNull(shadowOf(home).nextStartedActivity)
        shadowOf(home.application).checkActivities(false)
        // the race has stored a reachable host; start from the refused first one
        idleUntil { sp.getSharedPreference("webApiServer", null) != null }
        sp.commit("webApiServer", "https://web-api.beta-net.example")
        // Deletion asks for confirmation first, and the positive button confirms it.
        home.click(R.id.deleteAccountButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(false, sp.getSharedPreference("isLogin", true))
        assertNull(sp.getSharedPreference("token", null))
        assertNull(sp.getSharedPreference("loginType", null))
        // The deleted account can no longer sign in; the attempt toasts "account is disabled".
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.etEmail, email)
        login.type(R.id.etPassword, "pass1234")
        login.click(R.id.btSign)
        idleUntil { ShadowToast.getTextOfLatestToast() == "account is disabled" }
    }

    @Test
    fun noDeleteButtonForMiFi() {
        // Seeds a router login directly, with no sign-in over the network.
        sp.commit(arrayOf("isLogin", "loginType", "token"), arrayOf(true, "MiFi", "t"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.displayFragment(AboutFragment())
        idleUntil { home.findViewById<View>(R.id.deleteAccountButton) != null }
        // Router logins have no server account, so the delete button is GONE.
        assertEquals(View.GONE, home.findViewById<View>(R.id.deleteAccountButton).visibility)
    }
}
