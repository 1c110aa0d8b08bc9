/*
 * Shows the about screen. onViewCreated loads an HTML raw resource, fills its placeholders with
 * build version values and fixed addresses, and renders it as spanned text whose links open in an
 * outside activity through openExternalUrl. It also shows an account-deletion button only for
 * account logins, and that button hands off to AccountDeletion.showConfirmation with this fragment
 * as the request tag. The toolbar setup relies on super.onViewCreated running first.
 */
package com.github.shadowsocks

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import com.github.shadowsocks.utils.SPUtils
import com.github.shadowsocks.widget.ListHolderListener
import com.github.shadowsocks.widget.MainListListener

class AboutFragment : ToolbarFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.layout_about, container, false)
    }

    /**
     * The override has an empty body, so every callback type passed in is ignored.
     */
    override fun callBack(type: String?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(view, ListHolderListener)
        toolbar.setTitle(getString(R.string.about_linkitvpn))
        // Navigating back replaces this screen with a new MainFragment. If the host is not a
        // MainActivity, the cast yields null and the tap does nothing.
        toolbar.setNavigationOnClickListener {
            (activity as? MainActivity)?.displayFragment(MainFragment())
        }

        val tvAbout = view.findViewById<TextView>(R.id.tv_about)
        ViewCompat.setOnApplyWindowInsetsListener(tvAbout, MainListListener)
        // readText consumes the whole resource. Each replace substitutes every occurrence of its
        // placeholder, and a placeholder that is absent from the HTML simply leaves the text
        // unchanged.
        val rawHtml = tvAbout.resources.openRawResource(R.raw.about).bufferedReader().readText()
            .replace("%VERSION_NAME%", BuildConfig.VERSION_NAME)
            .replace("%VERSION_CODE%", BuildConfig.VERSION_CODE.toString())
            .replace("%OFFICIAL_SITE%", "https://vpn-service.example")
            .replace("%TERMS_URL%", "https://vpn-service.example/terms.html")
            .replace("%PRIVACY_URL%", "https://vpn-service.example/privacy-policy.html")
            .replace("%COMPANY_URL%", "https://vpn-service.example/aboutus.html")
            .replace("%SUPPORT_EMAIL%", "support@vpn-service.example")
        // The null image getter and tag handler mean images and unknown tags get no custom
        // handling.
        val aboutHtml = HtmlCompat.fromHtml(rawHtml, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM, null, null)
        // Replace the HTML links with spans that open the URL through an external activity
        SpannableStringBuilder(aboutHtml).apply {
            // The new span reuses the link's start, end and flags, so the clickable region matches
            // the original link text exactly.
            getSpans(0, length, URLSpan::class.java).forEach {
                val url = it.url
                val start = getSpanStart(it)
                val end = getSpanEnd(it)
                val flags = getSpanFlags(it)
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // If no installed activity handles the URI, the tap does nothing.
                        openExternalUrl(url)
                    }
                }, start, end, flags)
                // Dropping the URLSpan leaves a single clickable span over that text instead of
                // two competing ones.
                removeSpan(it)
            }
        }.also {
            tvAbout.text = it
            // Without LinkMovementMethod the TextView would not deliver taps to the
            // ClickableSpans.
            tvAbout.movementMethod = LinkMovementMethod.getInstance()
        }

        val deleteAccountButton = view.findViewById<TextView>(R.id.deleteAccountButton)
        // A missing key yields the default "", which hides the button. It is visible only for the
        // exact value "Account".
        deleteAccountButton.visibility =
            if (SPUtils.getInstance().getSharedPreference("loginType", "") == "Account") View.VISIBLE else View.GONE
        deleteAccountButton.setOnClickListener {
            (activity as? MainActivity)?.let {
                AccountDeletion.showConfirmation(it, this@AboutFragment)
            }
        }
    }

    /**
     * Only ActivityNotFoundException is swallowed; any other exception from startActivity
     * propagates.
     */
    private fun openExternalUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
    }

}
