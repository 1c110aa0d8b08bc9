/*
 * A fixed lookup of flag drawables, read by ProfilesFragment when it binds a node row.
 */
package com.github.shadowsocks.utils

import com.github.shadowsocks.R

/**
 * Country code of a node (its countryIcon) -> flag drawable.
 */
object AreaConstant {
    /**
     * Keys are lower-case codes; a code that is not listed, or one written in upper case, finds no
     * flag.
     */
    val areaIconMap: Map<String, Int> = mapOf(
        "us" to R.drawable.flag_us,
        "jp" to R.drawable.flag_jp,
        "sg" to R.drawable.flag_sg,
        "hk" to R.drawable.flag_hk,
        "tw" to R.drawable.flag_tw,
        "gb" to R.drawable.flag_gb
    )
}
