/*
 * Runs the home screen: a navigation drawer, a three-state connect control (start, stop,
 * in-progress) and a card that shows either the active profile or a summary of the idle country
 * and node choice. callBack("progress") is the refresh path. It reads the activity's
 * stateProgress, lets onFabProgress pick which button is visible, then lets showProfile redraw the
 * card. A smart-select flag, loaded from shared preferences and saved whenever it changes, decides
 * whether starting asks the activity for an automatic connection or uses the stored profile, and
 * it greys out the manual pickers. loginType, read once at view creation, chooses between Core's
 * service stop and the activity's MiFi stop, and decides whether the drawer header is shown.
 */
package com.github.shadowsocks

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout

import com.dd.CircularProgressButton
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.github.shadowsocks.fragment.net.callback.PageCallback
import com.github.shadowsocks.fragment.net.mifi.MiFiResult
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.AreaConstant
import com.github.shadowsocks.utils.PingUtil
import com.github.shadowsocks.utils.SPUtils
import com.google.android.material.navigation.NavigationView

import kotlin.concurrent.thread

import org.json.JSONObject

import timber.log.Timber

import com.lzy.okgo.model.Response
import com.lzy.okgo.OkGo

class MainFragment : ToolbarFragment(), PageCallback, NavigationView.OnNavigationItemSelectedListener {

    lateinit var drawer: DrawerLayout
    private lateinit var navigation: NavigationView
    private lateinit var logoutAction: View
    lateinit var fab: CircularProgressButton
    lateinit var fabStart: View
    lateinit var fabStop: View

    private lateinit var profileItem: CardView
    private lateinit var idleStateCard: CardView
    private lateinit var idleCountryValue: TextView
    private lateinit var idleNodeValue: TextView
    private lateinit var modeAuto: TextView
    private lateinit var modeManual: TextView
    private lateinit var edit: ImageView
    private lateinit var icon: ImageView
    private lateinit var text2: TextView
    private lateinit var traffic: TextView
    private lateinit var pick: TextView

    /**
     * The initializer is overwritten in onViewCreated with the stored value, whose default is "".
     * With nothing stored, loginType becomes "" and every "Account" check takes the non-account
     * branch.
     */
    private var loginType = "Account"
    /**
     * Loaded from preferences in onViewCreated and appended as the token query parameter in
     * setMifiNode. An empty value is sent as "?token=".
     */
    private var token = ""

    /**
     * Loaded in onViewCreated with a default of true. Changed only through setSmartSelectMode,
     * which also writes it back to preferences.
     */
    private var isSmartSelect = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The `as String` casts throw ClassCastException if a non-String value was stored under
        // these keys.
        loginType = SPUtils.getInstance().getSharedPreference("loginType", "") as String
        token = SPUtils.getInstance().getSharedPreference("token", "") as String

        toolbar.navigationIcon = context?.let { ContextCompat.getDrawable(it, R.drawable.ic_navigation_menu) }
        toolbar.setNavigationOnClickListener { openDrawer() }

        drawer = view.findViewById(R.id.drawer)
        navigation = view.findViewById(R.id.navigation)
        logoutAction = view.findViewById(R.id.logoutAction)
        navigation.setNavigationItemSelectedListener(this)
        // The safe call leaves things as they are if the menu has no subscriptions item.
        navigation.menu.findItem(R.id.subscriptions)?.isVisible = false
        logoutAction.setOnClickListener {
            drawer.closeDrawers()
            (activity as MainActivity).doLogout()
        }
        // Only account logins get a filled header. For any other loginType the header view is
        // hidden.
        if ("Account" == loginType) {
            initNavigationHeader()
        } else {
            navigation.getHeaderView(0).visibility = View.GONE
        }


        fabStart = view.findViewById(R.id.fab_start)
        fabStop = view.findViewById(R.id.fab_connect)
        fab = view.findViewById(R.id.fab)



        profileItem = view.findViewById(R.id.profileItem)
        idleStateCard = view.findViewById(R.id.idleStateCard)
        idleCountryValue = view.findViewById(R.id.idleCountryValue)
        idleNodeValue = view.findViewById(R.id.idleNodeValue)
        modeAuto = view.findViewById(R.id.modeAuto)
        modeManual = view.findViewById(R.id.modeManual)
        edit = view.findViewById(R.id.edit)
        edit.visibility = View.GONE
        icon = view.findViewById(R.id.img_icon)
        text2 = view.findViewById(android.R.id.text2)
        traffic = view.findViewById(R.id.traffic)
        // Safe calls skip the background if the card has no content layout or the fragment is
        // detached.
        profileItem.findViewById<ConstraintLayout>(R.id.content)?.background =
                context?.getDrawable(R.drawable.main_node_card_bg)

        pick = view.findViewById(R.id.pick)
        pick.paint.isAntiAlias = true
        pick.setOnClickListener { openCountryPicker() }
        // The profile list opens only while the in-progress button is hidden. During a connection
        // attempt, taps on the card do nothing.
        profileItem.setOnClickListener { if (!fab.isVisible) (activity as MainActivity).displayFragment(ProfilesFragment()) }
        idleStateCard.setOnClickListener { openCountryPicker() }
        idleCountryValue.setOnClickListener { openCountryPicker() }
        idleNodeValue.setOnClickListener { openCurrentCountryNodePicker() }

        // Starts the progress button in indeterminate mode at 10. onFabProgress then decides, from
        // the real state, whether it stays visible.
        fab.setIndeterminateProgressMode(true)
        fab.setProgress(10)
        fab.contentDescription = getString(R.string.connecting_tap_to_stop)
        fab.setOnClickListener {
            (activity as MainActivity).cancelConnectionAttemptFromHome()
        }
        // Must be loaded before callBack and updateModeSegment, because both read isSmartSelect to
        // draw the idle summary and the mode segment.
        isSmartSelect = SPUtils.getInstance().getSharedPreference("smart_select", true) as Boolean
        // Runs the same refresh the activity triggers through PageCallback, so the buttons and
        // card match the current state from the first frame. All views it touches are bound above.
        callBack("progress")

        fabStart.setOnClickListener { connectFromHomeAction() }
        fabStop.setOnClickListener {
            // For account logins the service is stopped only when the activity state reports
            // canStop. Otherwise the tap is ignored. Other logins always go to the activity's MiFi
            // stop.
            if ("Account" == loginType) {
                if ((activity as MainActivity).state.canStop) {
                    Core.stopService()
                }
            } else {
                (activity as MainActivity).stopMifiNode()
            }
        }
        updateModeSegment()
        modeAuto.setOnClickListener { setSmartSelectMode(true) }
        modeManual.setOnClickListener { setSmartSelectMode(false) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_main, container, false)
    }

    /**
     * Rebuilds the header each time the drawer opens, so email and expiry changes made after
     * creation show up. This also happens for non-account logins, where the header is hidden.
     */
    fun openDrawer() {
        drawer.openDrawer(GravityCompat.START)
        initNavigationHeader()
    }

    /**
     * Fills the first header view from preferences. Missing email or expiry values show as empty
     * text. The subscribe button is always hidden.
     */
    fun initNavigationHeader() {
        val title: TextView = navigation.getHeaderView(0).findViewById(R.id.drawer_title)
        val desc: TextView = navigation.getHeaderView(0).findViewById(R.id.drawer_desc)
        val tv_version: TextView = navigation.getHeaderView(0).findViewById(R.id.drawer_version)
        val email = SPUtils.getInstance().getSharedPreference("email", "") as String
        val expiretime = SPUtils.getInstance().getSharedPreference("expiretime", "") as String
        val vip = SPUtils.getInstance().getSharedPreference("vip","") as String
        tv_version.text = getString(R.string.drawer_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        title.text = email
        desc.text = getString(R.string.drawer_expire_time, expiretime)
        navigation.getHeaderView(0).findViewById<ImageView>(R.id.bt_subscribe).visibility = View.GONE

    }

    /**
     * The drawer closes before any navigation. Home replaces the screen with a fresh MainFragment.
     * Unknown items return false, so the NavigationView does not mark them as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawer.closeDrawers()
        when (item.itemId) {
            R.id.home -> {
                (activity as MainActivity).displayFragment(MainFragment())
            }
            R.id.aboutLinkitvpn -> {
                (activity as MainActivity).displayFragment(AboutFragment())
            }
            R.id.settings -> {
                startActivity(Intent(activity, SettingActivity::class.java))
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Does nothing once the fragment is detached, since the code below casts activity to
     * MainActivity. Only the "progress" type is handled, and any other type string is ignored.
     */
    override fun callBack(type: String) {
        if (activity == null) { return }
        if (type == "progress") {
            val activity = activity as MainActivity
            Timber.d(type + "-------------" + activity.stateProgress)
            onFabProgress(activity.stateProgress)
            showProfile()
        }
    }

    /**
     * When the state reports canStop, the profile card replaces the idle card. If the stored
     * profileId resolves to no profile, the card is still shown with its previous contents.
     * Otherwise the idle summary is refreshed and shown instead.
     */
    fun showProfile() {
        if ((activity as MainActivity).state.canStop) {
            idleStateCard.visibility = View.GONE
            profileItem.visibility = View.VISIBLE
            ProfileManager.getProfile(DataStore.profileId)?.let { profile ->
                profileItem.isSelected = true
                // A countryIcon key missing from areaIconMap falls back to the white color
                // resource as the image.
                val iconRes = if (AreaConstant.areaIconMap.containsKey(profile.countryIcon))
                    AreaConstant.areaIconMap[profile.countryIcon]!!
                else R.color.white
                icon.setImageResource(iconRes)
                edit.setOnClickListener {
                    val intent = Intent(activity, FeedbackActivity::class.java)
                    intent.putExtra("nodeid", profile.nodeid)
                    startActivity(intent)
                }

                // The RTT lookup runs on a new thread so it does not block the UI. Its result is
                // posted back to the main looper, because only that thread may change traffic.
                // Each call here starts another ping thread.
                val handler = Handler(Looper.getMainLooper())
                thread {
                    val rtt = PingUtil.getRTT(profile.host, 1)
                    Timber.d("rtt----->$rtt")

                    handler.post {
                        // An RTT of -1 leaves traffic untouched, so its old text and visibility
                        // remain. Its color is set to blue right away, before the result arrives.
                        if (rtt != -1) {
                            traffic.text = "${rtt}ms"
                            traffic.visibility  = View.VISIBLE
                        }
                    }
                }

                text2.text = profile.formattedName
                text2.visibility = View.VISIBLE
                context?.let { traffic.setTextColor(ContextCompat.getColor(it, R.color.text_blue)) }
            }
        } else {
            profileItem.visibility = View.GONE
            updateIdleSelectionSummary()
            idleStateCard.visibility = View.VISIBLE
        }
    }

    /**
     * Exactly one control is shown. 0 shows start, 100 shows stop, and any other value, including
     * negatives or values above 100, shows the progress button. For example, 40 shows the progress
     * button at 40.
     */
    fun onFabProgress(progress: Int) {
        if (progress == 0) {
            fabStart.visibility = View.VISIBLE
            fabStop.visibility = View.GONE
            fab.visibility = View.GONE
        }else if (progress == 100) {
            fabStart.visibility = View.GONE
            fabStop.visibility = View.VISIBLE
            fab.visibility = View.GONE
        }
        else {
            fabStart.visibility = View.GONE
            fabStop.visibility = View.GONE
            fab.visibility = View.VISIBLE
            fab.text = getString(R.string.connecting_stop)
            fab.setProgress(progress)

        }
    }

    /**
     * In smart mode the activity chooses the profile. In manual mode the stored profile is made
     * current through Core before connect. With no stored profile, the profile list opens instead.
     */
    fun connectFromHomeAction() {
        if (isSmartSelect) {
            connectRecommendedProfile()
            return
        }

        val selectedProfile = ProfileManager.getProfile(DataStore.profileId)
        if (selectedProfile != null) {
            Core.switchProfile(selectedProfile.id)
            (activity as MainActivity).connect()
        } else {
            (activity as MainActivity).displayFragment(ProfilesFragment())
        }
    }

    private fun connectRecommendedProfile() {
        (activity as MainActivity).startAutoConnectFromHome()
    }

    /**
     * Does nothing in smart mode, even though the click listeners stay attached.
     */
    private fun openCountryPicker() {
        if (isSmartSelect) return
        (activity as MainActivity).displayFragment(ProfilesFragment())
    }

    /**
     * Opens the profile list filtered to the current manual country. With no country known, it
     * opens the unfiltered list.
     */
    private fun openCurrentCountryNodePicker() {
        if (isSmartSelect) return
        val country = currentManualCountry()
        val fragment = if (country.isNullOrBlank()) ProfilesFragment() else ProfilesFragment.forCountry(country)
        (activity as MainActivity).displayFragment(fragment)
    }

    /**
     * The cached "country" preference wins. Otherwise the current profile's countryIcon is used.
     * Both blank gives null, so a blank value is never returned.
     */
    private fun currentManualCountry(): String? {
        val cached = SPUtils.getInstance().getSharedPreference("country", "") as String
        if (cached.isNotBlank()) return cached
        return ProfileManager.getProfile(DataStore.profileId)?.countryIcon?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns early for the same value, so re-selecting the active mode does not clear the
     * activity's auto-connection round. On a real change it saves the flag, clears the round, then
     * repaints the segment and the summary.
     */
    private fun setSmartSelectMode(enabled: Boolean) {
        if (isSmartSelect == enabled) return
        isSmartSelect = enabled
        SPUtils.getInstance().apply("smart_select", enabled)
        (activity as MainActivity).clearAutoConnectionRound()
        updateModeSegment()
        updateIdleSelectionSummary()
    }

    /**
     * If the fragment is detached it returns before anything else, which also skips
     * updateManualSelectionEntryState.
     */
    private fun updateModeSegment() {
        val ctx = context ?: return
        modeAuto.background = ContextCompat.getDrawable(ctx,
                if (isSmartSelect) R.drawable.main_mode_selected_bg else R.drawable.main_mode_unselected_bg)
        modeManual.background = ContextCompat.getDrawable(ctx,
                if (isSmartSelect) R.drawable.main_mode_unselected_bg else R.drawable.main_mode_selected_bg)
        modeAuto.setTextColor(ContextCompat.getColor(ctx,
                if (isSmartSelect) android.R.color.white else R.color.text_blue))
        modeManual.setTextColor(ContextCompat.getColor(ctx,
                if (isSmartSelect) R.color.text_blue else android.R.color.white))
        updateManualSelectionEntryState()
    }

    /**
     * Country priority is: smart mode, then the cached preference, then the profile's countryIcon,
     * then the "all" text. In manual mode with cached "" and a profile whose countryIcon is "JP",
     * the label shows JP. The node shows the profile's non-blank formattedName, or the auto text.
     */
    private fun updateIdleSelectionSummary() {
        val cachedCountry = SPUtils.getInstance().getSharedPreference("country", "") as String
        val selectedProfile = ProfileManager.getProfile(DataStore.profileId)
        val country = when {
            isSmartSelect -> getString(R.string.main_country_all)
            cachedCountry.isNotBlank() -> cachedCountry
            !selectedProfile?.countryIcon.isNullOrBlank() -> selectedProfile?.countryIcon
            else -> getString(R.string.main_country_all)
        }
        val node = when {
            isSmartSelect -> getString(R.string.main_node_auto)
            selectedProfile != null -> selectedProfile.formattedName?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.main_node_auto)
            else -> getString(R.string.main_node_auto)
        }
        idleCountryValue.text = getString(R.string.main_country_label, country)
        idleNodeValue.text = getString(R.string.main_node_label, node)
        updateManualSelectionEntryState()
    }

    /**
     * The manual pickers are enabled exactly when smart select is off.
     */
    private fun updateManualSelectionEntryState() {
        val enabled = !isSmartSelect
        idleStateCard.isEnabled = enabled
        idleStateCard.isClickable = enabled
        setManualSelectionTextState(idleCountryValue, enabled)
        setManualSelectionTextState(idleNodeValue, enabled)
        setManualSelectionTextState(pick, enabled)
    }

    /**
     * Disabled text drops to 0.55 alpha as well as being unclickable.
     */
    private fun setManualSelectionTextState(view: TextView, enabled: Boolean) {
        view.isEnabled = enabled
        view.isClickable = enabled
        view.alpha = if (enabled) 1f else 0.55f
    }

    /**
     * Prefills every base URL candidate, joined by commas, along with the saved credentials.
     * Fields are checked in order host, username, password. The first empty one gets an error and
     * the dialog stays open. Once all are filled, the dialog closes at once, without waiting for
     * the request's result.
     */
    private fun showWifiConnectDialog() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_connect, null)
        val host = view.findViewById<EditText>(R.id.et_host)
        val username = view.findViewById<EditText>(R.id.et_username)
        val password = view.findViewById<EditText>(R.id.et_password)
        val connect = view.findViewById<Button>(R.id.btn_connect)

        host.setText(UrlConfig.getBaseUrlCandidates().joinToString(","))
        username.setText(SPUtils.getInstance().getSharedPreference("seting_username", "") as String)
        password.setText(SPUtils.getInstance().getSharedPreference("seting_password", "") as String)

        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        val dialog = builder.create()
        dialog.show()

        connect.setOnClickListener {
            val hostValue = host.text.toString()
            val usernameValue = username.text.toString()
            val passwordValue = password.text.toString()
            if (hostValue.isEmpty()) {
                host.error = getString(R.string.wifi_host_empty)
                return@setOnClickListener
            }
            if (usernameValue.isEmpty()) {
                username.error = getString(R.string.wifi_username_empty)
                return@setOnClickListener
            }
            if (passwordValue.isEmpty()) {
                password.error = getString(R.string.wifi_password_empty)
                return@setOnClickListener
            }
            setMifiNode("default", hostValue, usernameValue, passwordValue)
            dialog.dismiss()
        }
    }

    /**
     * Posts the node settings as JSON to the MiFi server's LKT_SETTING path with the token in the
     * query, and always sends disabled as 1. The credentials are saved for the next prefill only
     * in onSuccess, so a failed attempt keeps the old saved values.
     */
    private fun setMifiNode(node: String, host: String, username: String, password: String) {
        val requestdata = JSONObject()
        requestdata.put("default_node", node)
        requestdata.put("host", host)
        requestdata.put("username", username)
        requestdata.put("password", password)
        requestdata.put("disabled", 1)
        OkGo.post<MiFiResult<String>>(UrlConfig.getMiFiServer() + UrlConfig.LKT_SETTING + "?token=$token")
                .tag(this)
                .upJson(requestdata.toString())
                .execute(object : DialogCallback<MiFiResult<String>>(activity) {
                    override fun onSuccess(response: Response<MiFiResult<String>?>?) {
                        Timber.d("setMifiNode", response?.body().toString())
                        SPUtils.getInstance().apply("seting_username", username)
                        SPUtils.getInstance().apply("seting_password", password)
                        Toast.makeText(this@MainFragment.activity, getString(R.string.wifi_set_node_success), Toast.LENGTH_SHORT).show()
                    }

                    // The base DialogCallback handling runs first. The toast then shows the text
                    // after the first "@", and shows an empty message when there is no exception
                    // or no "@".
                    override fun onError(response: Response<MiFiResult<String>?>?) {
                        super.onError(response)
                        // the readable part of the error message follows the "@"
                        val errorMessage = response?.exception?.message?.split("@")?.getOrNull(1) ?: ""
                        Toast.makeText(this@MainFragment.activity, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                })
    }

}
