// Stand-in for the VPN engine library (not in this repository, not served by any registry): drives
// the service state (Connecting -> Connected, Stopping -> Stopped) for the selected profile and
// reports each change to the listener. The tunnel is not opened.
package com.github.shadowsocks

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import kotlin.reflect.KClass

object Core {
    private const val CONNECT_DELAY_MS = 1000L
    private const val STOP_DELAY_MS = 300L

    lateinit var app: Application
    /** The activity class a service notification would open. */
    private lateinit var configureClass: KClass<out Any>

    var state = BaseService.State.Idle
        private set
    /** Called on the main thread after every state change. */
    var listener: ((BaseService.State) -> Unit)? = null

    private lateinit var handler: Handler
    private var pending: Runnable? = null

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        this.configureClass = configureClass
        handler = Handler(Looper.getMainLooper())
        pending = null
        state = BaseService.State.Idle
        updateNotificationChannels()
    }

    /**
     * When no profile has the id, this returns null and still stores the id, whereas the library's
     * switchProfile creates a profile in that case and stores that profile's id.
     */
    fun switchProfile(id: Long): Profile? {
        DataStore.profileId = id
        return ProfileManager.getProfile(id)
    }

    fun startService() {
        if (ProfileManager.getProfile(DataStore.profileId) == null) {
            cancelPending()
            changeState(BaseService.State.Stopped)
            return
        }
        changeState(BaseService.State.Connecting)
        later(CONNECT_DELAY_MS, BaseService.State.Connected)
    }

    fun stopService() {
        if (!state.canStop) return
        changeState(BaseService.State.Stopping)
        later(STOP_DELAY_MS, BaseService.State.Stopped)
    }

    /**
     * Only the "service-vpn" channel is created here; the library also creates channels for its
     * proxy and transproxy modes.
     */
    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("service-vpn", "VPN service", NotificationManager.IMPORTANCE_LOW))
        }
    }

    /** Replaces any pending change with [next], due after [delayMs]. */
    private fun later(delayMs: Long, next: BaseService.State) {
        cancelPending()
        val change = Runnable {
            pending = null
            changeState(next)
        }
        pending = change
        handler.postDelayed(change, delayMs)
    }

    private fun cancelPending() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }

    private fun changeState(next: BaseService.State) {
        state = next
        if (Looper.myLooper() == Looper.getMainLooper()) listener?.invoke(next)
        else handler.post { listener?.invoke(next) }
    }
}
