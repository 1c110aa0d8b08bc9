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

        // The field is prefilled with the stored DNS server.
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

    override fun onDestroy() {
        // Whatever the field holds, empty text included, is stored unchecked. This runs only when
        // the activity is destroyed, so edits reach DataStore only at that point.
        DataStore.dnsServer = dnsEdit.text.toString()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        if (!super.onSupportNavigateUp()) finish()
        return true
    }
}
