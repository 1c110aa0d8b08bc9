/*
 * Lets the user view and edit the DNS server held in DataStore. initView fills the field after the
 * layout is set, and onPause writes a non-blank value back, so changes are saved without a save
 * button.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.github.shadowsocks.preference.DataStore

class SettingActivity : LinkitVpnAppCompatActivity() {
    lateinit var dnsEdit: EditText
    lateinit var allSwitch:  SwitchCompat
    lateinit var pacSwitch: SwitchCompat

    private fun initView() {

        dnsEdit = findViewById<EditText>(R.id.dns)
        dnsEdit.setText(DataStore.dnsServer)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initView()
    }

    override fun onPause() {
        // Stored whenever the screen leaves the foreground, so a killed process keeps the edit. A
        // cleared field keeps the stored server.
        dnsEdit.text.toString().takeIf { it.isNotBlank() }?.let { DataStore.dnsServer = it }
        super.onPause()
    }

    /**
     * If the superclass does not handle up navigation, the activity finishes itself; the event is
     * reported as handled either way.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (!super.onSupportNavigateUp()) finish()
        return true
    }
}
