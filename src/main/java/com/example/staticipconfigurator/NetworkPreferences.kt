/*
 * Gives the rest of the app one snapshot type for the five settings, so a screen can read them all
 * at once and write them back as one batch, surviving activity restarts.
 */
package com.example.staticipconfigurator

import android.content.Context

// Keeps the five network values in the app's SharedPreferences; empty strings until first saved.
class NetworkPreferences(context: Context) {

    data class NetworkConfig(val ip: String, val gw: String, val mask: String, val dns1: String, val dns2: String)

    private val prefs = context.getSharedPreferences("network_config", Context.MODE_PRIVATE)

    /**
     * Each getString gets a non-null default, so a key not yet written comes back as an empty
     * string and the !! does not fire on first start.
     */
    fun load() = NetworkConfig(
        prefs.getString("ip", "")!!,
        prefs.getString("gw", "")!!,
        prefs.getString("mask", "")!!,
        prefs.getString("dns1", "")!!,
        prefs.getString("dns2", "")!!
    )

    fun save(ip: String, gw: String, mask: String, dns1: String, dns2: String) {
        /**
         * The five puts go out in one apply(), which updates memory at once and writes to disk
         * later, so a load() right after sees the new values.
         */
        prefs.edit()
            .putString("ip", ip)
            .putString("gw", gw)
            .putString("mask", mask)
            .putString("dns1", dns1)
            .putString("dns2", dns2)
            .apply()
    }
}
