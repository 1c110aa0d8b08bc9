// Stand-in for the VPN engine library (not in this repository, not served by any registry): the
// service states the app reads. The tunnel is not opened.
package com.github.shadowsocks.bg

object BaseService {
    /** canStop: a running or starting service that a stop request applies to. */
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
