/*
 * Application start-up that initialises the core, vector drawable support, the locale,
 * preferences, and finally the global OkGo HTTP client. initOkGo builds an OkHttpClient with
 * 120-second timeouts and body logging in debug builds only. It adds a TLS socket factory and a
 * trust manager, both delegating to the platform default trust manager, plus the platform hostname
 * verifier. The client is then installed with no caching and one retry. Nested classes only wrap
 * platform verification, and configuration changes refresh the notification channels.
 */
package com.github.shadowsocks

import android.annotation.SuppressLint
import android.app.Application
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.github.shadowsocks.utils.SPUtils
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import com.lzy.okgo.OkGo

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        Core.init(this, MainActivity::class)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        LinkitVpnLocale.normalize(this)
        SPUtils.getInstance().init(this)
        // 初始化网络请求
        initOkGo()

    }
    private fun initOkGo(){
        val builder = OkHttpClient.Builder()
        if (BuildConfig.DEBUG) {
            // Logging uses the tag "eleven", and BODY level prints full request and response
            // bodies, which is why it is limited to debug builds.
            val loggingInterceptor = HttpLoggingInterceptor("eleven")
            //log打印级别，决定了log显示的详细程度
            loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
            //log颜色级别，决定了log在控制台显示的颜色
            loggingInterceptor.setColorLevel(Level.INFO)

            builder.addInterceptor(loggingInterceptor)
        }

        // 120000 ms is 120 seconds, and the same limit applies to read, write and connect.
        builder.readTimeout(120000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(120000, TimeUnit.MILLISECONDS)
        builder.connectTimeout(120000, TimeUnit.MILLISECONDS)
        // 使用系统默认证书校验
        val sslSocketFactory = createSSLSocketFactory()
        // When context creation fails, createSSLSocketFactory returns null and the builder keeps
        // OkHttp's default socket factory and trust manager.
        if (sslSocketFactory != null) {
            // OkHttp receives its own trust manager instance alongside the factory; this one and
            // the one inside the SSLContext each wrap a separate platform delegate.
            builder.sslSocketFactory(sslSocketFactory, SystemCertsTrustManager())
        }
        // 使用系统默认主机名校验
        builder.hostnameVerifier(SystemHostnameVerifier())

        OkGo.getInstance().init(this)
            .setOkHttpClient(builder.build())
            .setCacheMode(CacheMode.NO_CACHE)               //全局统一缓存模式
            .setCacheTime(-1L)      //全局统一缓存时间
            .setRetryCount(1)                               //全局统一超时重连次数
    }

    @SuppressLint("TrulyRandom")
    fun createSSLSocketFactory(): SSLSocketFactory? {
        var ssfFactory: SSLSocketFactory? = null
        try {
            val sc: SSLContext = SSLContext.getInstance("TLS")
            // Passing null key managers means no client certificate is offered. Server checks go
            // through SystemTrustManager.
            sc.init(null, arrayOf<TrustManager>(SystemTrustManager()), SecureRandom())
            ssfFactory = sc.socketFactory
        } catch (e: Exception) {
        }
        return ssfFactory
    }

    // 证书信任管理器（使用系统默认证书验证）
    class SystemTrustManager : X509TrustManager {
        /**
         * The delegate is created when the manager is constructed, so any failure inside
         * platformTrustManager surfaces from the constructor.
         */
        private val delegate: X509TrustManager = platformTrustManager()

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkClientTrusted(chain, authType)
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
    }
    // 证书信任管理器（使用系统默认证书验证）
    class SystemCertsTrustManager : X509TrustManager { // 重写X509TrustManager的方法
        private val delegate: X509TrustManager = platformTrustManager()

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return delegate.acceptedIssuers
        }
    }

    // 主机名验证器（使用系统默认主机名验证）
    class SystemHostnameVerifier : HostnameVerifier {
        /**
         * Each call fetches the current default verifier from HttpsURLConnection rather than
         * caching it.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean =
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Core.updateNotificationChannels()
    }
}

private fun platformTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // Initialising with a null KeyStore selects the platform's default CA certificates. first()
    // throws if the factory returns no X509TrustManager.
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}
