/*
 * Routes the user after a 1.2-second delay, based on the stored login state. A user who is not
 * logged in goes to the login screen, and a logged-in user goes to the main screen. A stored login
 * type of "MiFi" first asks a server whether it is alive. The delayed task runs on a main-thread
 * handler that onDestroy clears.
 */
package com.github.shadowsocks.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.github.shadowsocks.LinkitVpnAppCompatActivity
import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.R
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.utils.SPUtils
import com.github.shadowsocks.utils.applyLinkitVpnSystemBars
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response

import timber.log.Timber

@SuppressLint("CustomSplashScreen")
class SplashActivity : LinkitVpnAppCompatActivity() {
    /**
     * Uses the main looper, so the delayed routing and its startActivity calls run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Opens the main screen only when the body is exactly "true"; any other body, or a request
     * error, leads to login. A null response on success does nothing and leaves this screen open.
     */
    private fun queryMifiStatus() {
        OkGo.get<String>(UrlConfig.getMiFiServer() + UrlConfig.alive)
            .tag(this)
            .headers("Content-Type", "application/json")
            .execute(object : JsonCallback<String>() {
                override fun onSuccess(response: Response<String>?) {
                    response?.let { success ->
                        Timber.d("get mifi alive", success.body())
                        if ("true".equals(success.body())) {
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                        } else {
                            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                        }
                        finish()
                    }
                }

                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    Timber.d("get mifi alive error", response)
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    finish()
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the splash library requires. The condition below
        // returns false, so the system splash goes away as soon as the first frame is drawn.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        applyLinkitVpnSystemBars()
        setContentView(R.layout.fragment_splash)
        splashScreen.setKeepOnScreenCondition { false }
        handler.postDelayed({
            val isLogin = SPUtils.getInstance().getSharedPreference("isLogin", false) as Boolean
            if (isLogin) {
                val loginType = SPUtils.getInstance().getSharedPreference("loginType", "") as String
                if ("MiFi".equals(loginType)) {
                    queryMifiStatus()
                    // This branch leaves finish to the request callbacks, so the splash stays
                    // until the server answers.
                    return@postDelayed
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        }, 1200)
    }

    override fun onDestroy() {
        // Left within the delay: the next screen is not opened.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
