/*
 * Robolectric tests for the feedback screen and the DNS setting. They drive real activities
 * through shared helpers for sign-in, clicks, typing and waiting.
 */
package com.github.shadowsocks

import android.content.Intent
import android.widget.CheckedTextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.preference.DataStore
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackSettingsTest {
    /**
     * Opens a fully set-up FeedbackActivity with the given node id in the "nodeid" extra.
     */
    private fun feedback(node: String) = Robolectric.buildActivity(FeedbackActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FeedbackActivity::class.java).putExtra("nodeid", node)).setup().get()

    @Test
    fun feedbackSentForNode() {
        signIn("demo@example.com", "demo1234")
        val screen = feedback("jp-1")
        val list = screen.findViewById<RecyclerView>(R.id.ryl_view)
        assertEquals(screen.resources.getStringArray(R.array.feedback_items).toList(), list.texts())
        // Row 1 is the second feedback string, and its text becomes the sent content.
        list.getChildAt(1).performClick()
        idleUntil { (list.getChildAt(1) as CheckedTextView).isChecked }
        assertEquals(1, FeedbackActivity.selectedIndex)
        screen.click(R.id.btCommit)
        // A successful send finishes the screen, and the server's log then ends with the node and
        // content that were sent.
        idleUntil { screen.isFinishing }
        assertTrue(File("target/stub-server/feedback.log").readLines().last().endsWith("nodeid=jp-1 content=Slow speed"))
        val wrong = feedback("nope")
        wrong.click(R.id.btCommit)
        // An unknown node id is refused with a toast, and the screen stays open.
        idleUntil { ShadowToast.getTextOfLatestToast() == "unknown node" }
        assertFalse(wrong.isFinishing)
    }

    @Test
    fun dnsStoredWhenClosed() {
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup()
        assertEquals("dns.google", DataStore.dnsServer)
        assertEquals("dns.google", screen.get().findViewById<EditText>(R.id.dns).text.toString())
        screen.get().type(R.id.dns, "1.1.1.1")
        // The value is saved only when the activity closes, so it is destroyed before DataStore is
        // read.
        screen.pause().stop().destroy()
        assertEquals("1.1.1.1", DataStore.dnsServer)
        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("1.1.1.1", again.findViewById<EditText>(R.id.dns).text.toString())
    }
}
