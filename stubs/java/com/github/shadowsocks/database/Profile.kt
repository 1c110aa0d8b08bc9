// Stand-in for the VPN engine library (not in this repository, not served by any registry): a node
// the app can connect to, as Gson reads it from the node list. The tunnel is not opened.
package com.github.shadowsocks.database

data class Profile(
    var id: Long = 0,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "aes-256-gcm",
    var nodeid: String = "",
    var countryIcon: String = "",
) {
    /**
     * An IPv6 host gets no brackets here, unlike the library's formatted address.
     */
    val formattedName: String get() = if (name.isNullOrEmpty()) "$host:$remotePort" else name!!
}
