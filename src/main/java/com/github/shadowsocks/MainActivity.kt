/*
 * Runs the signed-in home screen. It reads the login kind and token from SPUtils, loads the node
 * list into ProfileManager and swaps pages in R.id.fragment_holder. Connection state has a single
 * writer, changeState, which is fed by Core's listener for "Account" logins and by the router's
 * enable and disable replies otherwise. Each change calls the shown PageCallback with "progress"
 * so the page redraws. An auto round pings every node on a worker thread, then tries the nodes in
 * order; each Stopped that the user did not ask for moves the round to the next node.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.net.NetResult
import com.github.shadowsocks.fragment.net.SimpleResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.fragment.net.callback.PageCallback
import com.github.shadowsocks.fragment.net.mifi.MiFiResult
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.PingUtil
import com.github.shadowsocks.utils.SPUtils
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Hosts the home screen and its pages. "Account" logins connect through the VPN service (Core),
 * any other login through the MiFi router, whose token is the stored "token".
 */
class MainActivity : LinkitVpnAppCompatActivity() {
    /**
     * Written only by changeState, so every move also updates stateProgress and the auto round.
     */
    var state = BaseService.State.Idle
        private set
    /** 0 idle, 100 connected, anything between while connecting. */
    var stateProgress = 0
        private set

    /**
     * "Account" selects the Core service; any other value, such as "MiFi", selects the router.
     */
    private var loginType = ""
    /**
     * Read once at creation; every router request carries it as the token query parameter.
     */
    private var token = ""
    /** Nodes of the running auto-connect round still to try, fastest first; null when no round runs. */
    private var autoRound: MutableList<Profile>? = null
    /**
     * Generation number of auto rounds. Every start or clear bumps it, so ping results from an
     * older round that arrive later are dropped.
     */
    private var autoRoundId = 0
    /**
     * Kept in a field so onDestroy can tell, by identity, whether Core still points at this
     * activity's listener.
     */
    private val stateListener: (BaseService.State) -> Unit = { changeState(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_main_activity)
        loginType = SPUtils.getInstance().getSharedPreference("loginType", "") as String
        token = SPUtils.getInstance().getSharedPreference("token", "") as String
        // Core only carries "Account" connections, so router logins never subscribe. Reading
        // Core.state right away picks up a service that is already running.
        if ("Account" == loginType) {
            Core.listener = stateListener
            changeState(Core.state)
        }
        // After recreation the fragment manager restores the shown page itself, so MainFragment is
        // added only on a first start.
        if (savedInstanceState == null) displayFragment(MainFragment())
        loadNodes()
    }

    override fun onDestroy() {
        // Another MainActivity may have registered its listener since, so only this activity's own
        // listener is cleared.
        if (Core.listener === stateListener) Core.listener = null
        super.onDestroy()
    }

    fun displayFragment(fragment: Fragment) {
        // commitAllowingStateLoss lets network callbacks swap pages even after the state is saved;
        // the cost is that such a swap can be lost on restore.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commitAllowingStateLoss()
    }

    /**
     * Example: a router attempt that goes Connecting then Stopped has previous Connecting, so
     * connectNextInRound runs. Going Stopping then Stopped does not advance the round, and
     * Connected ends it.
     */
    private fun changeState(newState: BaseService.State) {
        val previous = state
        state = newState
        // Connecting maps to 50 and Connected to 100; Idle, Stopping and Stopped all map to 0.
        stateProgress = when (newState) {
            BaseService.State.Connecting -> 50
            BaseService.State.Connected -> 100
            else -> 0
        }
        // An attempt that ends without connecting (not stopped by the user) moves the auto round on.
        if (newState == BaseService.State.Connected) autoRound = null
        else if (newState == BaseService.State.Stopped && previous != BaseService.State.Stopping) connectNextInRound()
        (supportFragmentManager.findFragmentById(R.id.fragment_holder) as? PageCallback)?.callBack("progress")
    }

    private fun loadNodes() {
        if ("Account" == loginType) {
            // Account logins fetch the list from the base server with a POST; the router list is a
            // GET that carries the token as a query parameter.
            OkGo.post<NetResult<List<Profile>>>(UrlConfig.getBaseUrl() + UrlConfig.NODE_LIST_URL)
                .tag(this)
                .execute(object : JsonCallback<NetResult<List<Profile>>>() {
                    override fun onSuccess(response: Response<NetResult<List<Profile>>>?) {
                        // A reply with no body or no data leaves the stored nodes unchanged.
                        response?.body()?.data?.let { nodesLoaded(it) }
                    }

                    override fun onError(response: Response<NetResult<List<Profile>>>?) {
                        super.onError(response)
                        toastError(response?.exception)
                    }
                })
        } else {
            OkGo.get<MiFiResult<List<Profile>>>(UrlConfig.getMiFiServer() + UrlConfig.LKT_NODES + "?token=$token")
                .tag(this)
                .execute(object : JsonCallback<MiFiResult<List<Profile>>>() {
                    override fun onSuccess(response: Response<MiFiResult<List<Profile>>>?) {
                        response?.body()?.data?.let { nodesLoaded(it) }
                    }

                    override fun onError(response: Response<MiFiResult<List<Profile>>>?) {
                        super.onError(response)
                        toastError(response?.exception)
                    }
                })
        }
    }

    /**
     * Replaces every stored node, then asks the shown page to rebuild itself from ProfileManager.
     */
    private fun nodesLoaded(nodes: List<Profile>) {
        ProfileManager.replaceAll(nodes)
        (supportFragmentManager.findFragmentById(R.id.fragment_holder) as? PageCallback)?.callBack("progress")
    }

    /**
     * Example: "1004@..." from the router's 401 mapping shows only the text after "@".
     * getOrNull(1) keeps a message with no "@" from throwing.
     */
    private fun toastError(error: Throwable?) {
        // the readable part of the error message follows the "@"
        Toast.makeText(this, error?.message?.split("@")?.getOrNull(1) ?: "", Toast.LENGTH_SHORT).show()
    }

    /** Connects the node selected in DataStore. */
    fun connect() {
        // The service reports its own progress through Core.listener, so nothing here changes
        // state.
        if ("Account" == loginType) {
            Core.startService()
            return
        }
        // A selected id with no stored node counts as a failed attempt: the Stopped state moves an
        // auto round on.
        val profile = ProfileManager.getProfile(DataStore.profileId) ?: return changeState(BaseService.State.Stopped)
        changeState(BaseService.State.Connecting)
        // The router receives the node's nodeid in a JSON body; the reply's data is not read.
        OkGo.post<MiFiResult<String>>(UrlConfig.getMiFiServer() + UrlConfig.LKT_ENABLE + "?token=$token")
            .tag(this)
            .upJson(JSONObject().put("nodeid", profile.nodeid).toString())
            .execute(object : JsonCallback<MiFiResult<String>>() {
                override fun onSuccess(response: Response<MiFiResult<String>>?) {
                    // If the user stopped or cancelled in the meantime, state is no longer
                    // Connecting and a late success is ignored.
                    if (state == BaseService.State.Connecting) changeState(BaseService.State.Connected)
                }

                override fun onError(response: Response<MiFiResult<String>>?) {
                    super.onError(response)
                    toastError(response?.exception)
                    // Same guard. A failure while still Connecting becomes Stopped, which tries
                    // the round's next node.
                    if (state == BaseService.State.Connecting) changeState(BaseService.State.Stopped)
                }
            })
    }

    /**
     * Passing through Stopping first marks the coming Stopped as user-asked, so changeState does
     * not start another node.
     */
    fun stopMifiNode() {
        changeState(BaseService.State.Stopping)
        OkGo.post<MiFiResult<String>>(UrlConfig.getMiFiServer() + UrlConfig.LKT_DISABLE + "?token=$token")
            .tag(this)
            .execute(object : JsonCallback<MiFiResult<String>>() {
                override fun onSuccess(response: Response<MiFiResult<String>>?) {
                    changeState(BaseService.State.Stopped)
                }

                override fun onError(response: Response<MiFiResult<String>>?) {
                    super.onError(response)
                    toastError(response?.exception)
                    // the router keeps its node when it refuses to disable it
                    changeState(BaseService.State.Connected)
                }
            })
    }

    fun cancelConnectionAttemptFromHome() {
        // Clearing first keeps the Stopped that follows from starting the round's next node.
        clearAutoConnectionRound()
        if ("Account" == loginType) Core.stopService() else stopMifiNode()
    }

    /** Pings every node, then tries them fastest first until one connects. */
    fun startAutoConnectFromHome() {
        val profiles = ProfileManager.getAllProfiles()
        // With no nodes stored it only requests the list; no round starts until the user tries
        // again.
        if (profiles.isEmpty()) return loadNodes()
        val roundId = ++autoRoundId
        thread {
            // Each node gets one ping, and the pings run in parallel; rtts[i] belongs to
            // profiles[i].
            val rtts = profiles.parallelStream().mapToInt { PingUtil.getRTT(it.host, 1) }.toArray()
            // unreachable nodes (-1) go last
            val round = profiles.indices.sortedBy { if (rtts[it] < 0) Int.MAX_VALUE else rtts[it] }.map { profiles[it] }
            // Example: RTTs of 120, -1 and 40 sort as indices 2, 0, 1, so the 40 ms node goes
            // first. The round is installed on the main thread, where state and autoRound are
            // used. It is installed only if no newer start or clear happened and the activity is
            // still alive.
            runOnUiThread {
                if (roundId == autoRoundId && !isFinishing) {
                    autoRound = round.toMutableList()
                    connectNextInRound()
                }
            }
        }
    }

    /**
     * A null round means none is running. An empty round ends through clearAutoConnectionRound,
     * which also voids its id.
     */
    private fun connectNextInRound() {
        val round = autoRound ?: return
        val next = round.removeFirstOrNull() ?: return clearAutoConnectionRound()
        // Order matters: the node is switched to before connect starts the attempt.
        Core.switchProfile(next.id)
        connect()
    }

    /**
     * Bumping the id also voids a round whose pings are still running.
     */
    fun clearAutoConnectionRound() {
        autoRound = null
        autoRoundId++
    }

    /**
     * The steps run in order. First the round is cleared and a stoppable connection is stopped.
     * Then the server is told of the logout, with its reply ignored, and the login keys are
     * removed. Last, LoginActivity is started and this activity finishes.
     */
    fun doLogout() {
        clearAutoConnectionRound()
        if (state.canStop) {
            if ("Account" == loginType) Core.stopService() else stopMifiNode()
        }
        if ("Account" == loginType) {
            OkGo.post<SimpleResult>(UrlConfig.getBaseUrl() + UrlConfig.LOGOUT_URL)
                .tag(this)
                .execute(object : JsonCallback<SimpleResult>() {
                    override fun onSuccess(response: Response<SimpleResult>?) {
                    }
                })
        }
        // commit writes synchronously, so LoginActivity already reads the logged-out values.
        SPUtils.getInstance().commit("isLogin", false)
        SPUtils.getInstance().remove(arrayOf("token", "loginType", "vip", "expiretime"))
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
