/*
 * Runs the sign-in screen. It restores saved form values and lets the user log in three ways: by
 * email and password (with a team username when the switch is on), by a Google identity token from
 * FirebaseUI, or by a MiFi login that appears only while the MiFi server reports alive. Each login
 * posts with OkGo. On success it stores the returned token and account fields in SPUtils, starts a
 * background search for a reachable web API gateway, then opens MainActivity and finishes.
 * onCreate also clears any stored token and probes API servers in the background to record which
 * one to use, and onResume rechecks MiFi availability.
 */
package com.github.shadowsocks.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.text.HtmlCompat
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.github.shadowsocks.BuildConfig
import com.github.shadowsocks.LinkitVpnAppCompatActivity
import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.R
import com.github.shadowsocks.fragment.net.NetResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.fragment.net.mifi.MiFiTokenResult
import com.github.shadowsocks.fragment.net.model.Token
import com.github.shadowsocks.utils.SPUtils
import com.github.shadowsocks.utils.applyLinkitVpnSystemBars
import com.google.firebase.auth.FirebaseAuth
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber
import unnamed.OkHttpSpeedTester

/**
 * View fields are bound in onCreate and must not be read before it runs. The email, userName and
 * password fields hold whatever check last read from the form, and loginSuccess uses them as
 * defaults.
 */
class LoginActivity : LinkitVpnAppCompatActivity() {
    lateinit var etUserName: EditText
    lateinit var etPassword: EditText
    var userName: String? = null
    var password: String? = null

    lateinit var btSwitch: SwitchCompat
    lateinit var etEmail: EditText
    lateinit var btLogin: Button
    lateinit var btnMifiLogin: Button
    var email: String? = null
    lateinit var toSignUp: TextView
    lateinit var toSignInByGoogle: ImageView
    lateinit var loginTermsNotice: TextView
    /**
     * Shared by pingServer and selectWebApiServer; both call it from IO coroutines.
     */
    private val tester = OkHttpSpeedTester()

    /**
     * Registered as a property initializer because AndroidX requires activity result launchers to
     * be registered before the activity reaches STARTED; registering later from a click handler
     * would throw.
     */
    private val signInLauncher = registerForActivityResult(
        FirebaseAuthUIActivityResultContract(),
    ) { res ->
        this.onSignInResult(res)
    }

    /**
     * The template resource must take two string arguments: the terms anchor first, then the
     * privacy anchor. Each anchor's visible text comes from a localized string, and the combined
     * HTML is parsed in legacy mode.
     */
    private fun bindLegalNotice(view: TextView, templateResId: Int) {
        view.text = HtmlCompat.fromHtml(
            getString(
                templateResId,
                "<a href=\"https://vpn-service.example/terms.html\">${getString(R.string.terms_of_service)}</a>",
                "<a href=\"https://vpn-service.example/privacy-policy.html\">${getString(R.string.privacy_policy)}</a>",
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY,
        )
        // Without LinkMovementMethod the anchors render as styled text but ignore taps.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Copies all three inputs into the fields first, so they are updated even when validation
     * fails. Checks run in order email, username, password, and the first empty one shows a toast
     * and returns false. Example: email filled, switch on, username empty gives "please input
     * username", and the password is never checked.
     */
    private fun check(): Boolean {
        email = etEmail.text.toString()
        userName = etUserName.text.toString()
        password = etPassword.text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "please input account", Toast.LENGTH_SHORT).show()
            return false
        }
        if (btSwitch.isChecked && TextUtils.isEmpty(userName)) {
            Toast.makeText(this, "please input username", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "please input password", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private fun doLogin() {
        if (check()) {
            val params = HttpParams()
            params.put("email", email)
            // The username is sent only for team logins; otherwise the key is left out of the
            // request.
            if (btSwitch.isChecked) {
                params.put("username", userName)
            }
            params.put("password", password)
            params.put("platform", "android")
            params.put("version", BuildConfig.VERSION_NAME)
            // Tagging with the activity groups the request under this screen in OkGo.
            // DialogCallback receives the activity so it can show a dialog while the call runs.
            OkGo.post<NetResult<Token>>(UrlConfig.getBaseUrl() + UrlConfig.LOGIN_URL)
                .tag(this)
                .params(params)
                .execute(object : DialogCallback<NetResult<Token>>(this) {
                    // Example: an exception message "x@Bad password" toasts "Bad password". A
                    // message without '@' yields getOrNull(1) == null, which becomes an empty
                    // toast.
                    override fun onError(response: Response<NetResult<Token>>?) {
                        super.onError(response)
                        // The text to show follows the '@' in the error message
                        val msg = response?.exception?.message?.split("@")?.getOrNull(1) ?: ""
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                    }

                    override fun onSuccess(response: Response<NetResult<Token>>?) {
                        val netResult = response?.body()
                        val token = netResult?.data
                        val loginToken = token?.token
                        SPUtils.getInstance().apply("token", loginToken)
                        SPUtils.getInstance().apply("loginType", "Account")
                        SPUtils.getInstance().apply("expiretime", token?.expiretime)
                        SPUtils.getInstance().apply("vip", token?.vip)
                        // Starts an asynchronous probe and does not wait for it, so loginSuccess
                        // switches screens before a gateway is chosen.
                        selectWebApiServer(loginToken)
                        // Uses the default arguments, so the email and username saved are the ones
                        // typed into the form.
                        loginSuccess()
                    }
                })
        }
    }

    /**
     * Called with a Google identity token, either from onSignInResult or from tryGoogleLogin. The
     * server answer supplies the email and username because the form fields may be empty on this
     * path.
     */
    private fun doLoginByToken(token: String) {
        val params = HttpParams()
        params.put("idtoken", token)
        params.put("platform", "android")
        params.put("version", BuildConfig.VERSION_NAME)
        OkGo.post<NetResult<Token>>(UrlConfig.getBaseUrl() + UrlConfig.GOOGLE_LOGIN_URL)
            .tag(this)
            .params(params)
            .execute(object : DialogCallback<NetResult<Token>>(this) {
                override fun onError(response: Response<NetResult<Token>>?) {
                    super.onError(response)
                    // Same '@' split as the password login: "a@b@c" toasts "b", which is the
                    // segment after the first '@'.
                    val msg = response?.exception?.message?.split("@")?.getOrNull(1) ?: ""
                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(response: Response<NetResult<Token>>?) {
                    val netResult = response?.body()
                    val token = netResult?.data
                    SPUtils.getInstance().apply("token", token?.token)
                    // Stored as "Account", the same as a password login, so later readers of
                    // loginType cannot tell the two apart.
                    SPUtils.getInstance().apply("loginType", "Account")
                    SPUtils.getInstance().apply("expiretime", token?.expiretime)
                    SPUtils.getInstance().apply("vip", token?.vip)
                    selectWebApiServer(token?.token)
                    // Passes the server's email and userName explicitly, overriding the form-based
                    // defaults of loginSuccess.
                    loginSuccess(token?.email, token?.userName)
                }
            })
    }

    /**
     * Unlike the account logins, this sends a JSON body to the MiFi server and reads a
     * MiFiTokenResult, not a NetResult. Only the token and loginType are stored; expiretime and
     * vip are left as they were.
     */
    private fun doMifiLogin() {
        val params = JSONObject().apply {
            put("username", "<mifi-username>")
            put("password", "<mifi-password>")
            put("platform", "android")
            put("version", BuildConfig.VERSION_NAME)
        }
        OkGo.post<MiFiTokenResult>(UrlConfig.getMiFiServer() + UrlConfig.LKT_LOGIN)
            .tag(this)
            .upJson(params.toString())
            .execute(object : DialogCallback<MiFiTokenResult>(this) {
                override fun onError(response: Response<MiFiTokenResult>?) {
                    super.onError(response)
                    val msg = response?.exception?.message?.split("@")?.getOrNull(1) ?: ""
                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(response: Response<MiFiTokenResult>?) {
                    val result = response?.body()
                    if (result?.code == 0) {
                        val token = result?.token
                        // When code is 0 but the token is null, nothing is stored, no message is
                        // shown, and the user stays on this screen.
                        if (token != null) {
                            SPUtils.getInstance().apply("token", token)
                            SPUtils.getInstance().apply("loginType", "MiFi")
                            loginSuccess()
                        }
                    } else {
                        // Any non-zero code, or a null body (null?.code is not 0), reaches this
                        // branch and toasts the server's message, which may be null.
                        val msg = result?.message
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Looks the resource up by name at runtime, so the build still succeeds when it is not
     * generated. getIdentifier returns 0 when the resource is missing, and a blank value also
     * counts as not configured.
     */
    private fun hasGoogleSignInConfig(): Boolean {
        val resourceId = resources.getIdentifier("default_web_client_id", "string", packageName)
        return resourceId != 0 && getString(resourceId).isNotBlank()
    }

    /**
     * Writes all five keys in one commit call. Password is always written as null, and isTeam
     * follows the switch state at the moment of success.
     */
    private fun loginSuccess(emailInfo: String? = email, userNameInfo: String? = userName) {
        SPUtils.getInstance().commit(
            arrayOf(
                "isLogin",
                "email",
                "username",
                "password",
                "isTeam"
            ),
            arrayOf(true, emailInfo, userNameInfo, null, btSwitch.isChecked)
        )
        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
        // Finishing removes the login screen, so Back from MainActivity does not return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyLinkitVpnSystemBars()
        setContentView(R.layout.fragment_login)
        etEmail = findViewById<EditText>(R.id.etEmail)
        etUserName = findViewById<EditText>(R.id.etUserName)
        etPassword = findViewById<EditText>(R.id.etPassword)
        btLogin = findViewById<Button>(R.id.btSign)
        btnMifiLogin = findViewById<Button>(R.id.btnMifiLogin)
        btSwitch = findViewById<SwitchCompat>(R.id.btSwitch)
        toSignInByGoogle = findViewById<ImageView>(R.id.toSignInByGoogle)
        loginTermsNotice = findViewById<TextView>(R.id.loginTermsNotice)
        bindLegalNotice(loginTermsNotice, R.string.login_terms_notice)
        // Stays hidden until queryMifiStatus gets a "true" body.
        btnMifiLogin.visibility = View.GONE

        // Registered before the saved isTeam value is applied further down. That way, restoring a
        // value different from the layout default also updates the username field's visibility.
        this.btSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                this.etUserName.visibility = View.VISIBLE
            } else {
                this.etUserName.visibility = View.GONE
            }
        }
        this.btLogin.setOnClickListener {
            doLogin()
        }
        this.toSignUp = findViewById<TextView>(R.id.toSignUp)
        this.toSignUp.setOnClickListener {
            toSignUp()
        }

        toSignInByGoogle.setOnClickListener {
            // Stops before FirebaseUI is launched when the web client id resource is missing or
            // blank.
            if (!hasGoogleSignInConfig()) {
                Toast.makeText(this, R.string.google_sign_in_not_configured, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val providers = arrayListOf(
                AuthUI.IdpConfig.GoogleBuilder().build(),
            )
            // setAlwaysShowSignInMethodScreen(true) shows the provider picker even though Google
            // is the only provider.
            val signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAlwaysShowSignInMethodScreen(true)
                .setAvailableProviders(providers)
                .build()
            signInLauncher.launch(signInIntent)
        }

        // Every creation of this screen drops the stored token, so a session token does not
        // survive a return to login.
        SPUtils.getInstance().remove("token")
        val isTeam = SPUtils.getInstance().getSharedPreference("isTeam", false) as Boolean
        btSwitch.isChecked = isTeam
        // The saved username is restored only for team logins; otherwise the field keeps its
        // layout text.
        this.etEmail.setText(SPUtils.getInstance().getSharedPreference("email", "") as String)
        if (isTeam) {
            this.etUserName.setText(SPUtils.getInstance().getSharedPreference("username", "") as String)
        }
        this.etPassword.setText(SPUtils.getInstance().getSharedPreference("password", "") as String)
        pingServer()
        btnMifiLogin.setOnClickListener {
            doMifiLogin()
        }
    }

    private fun pingServer() {
        Timber.tag("eleven").i("pingServer")
        val candidates = UrlConfig.getBaseUrlCandidates()
        CoroutineScope(Dispatchers.IO).launch {
            val result = tester.getFirstSuccessfulServer(candidates)
            if (result != null) {
                val (serverUrl, responseTime) = result
                Timber.tag("eleven").d("$serverUrl,time=$responseTime")
                SPUtils.getInstance().commit("server", serverUrl.replace("https://", ""))
            } else {
                SPUtils.getInstance().commit("server", UrlConfig.getServerCandidates().first())
            }
        }
    }

    /**
     * On RESULT_OK with a null idpToken, nothing happens and no message is shown. Any other result
     * code is logged with FirebaseUI's error details and mapped to a toast.
     */
    private fun onSignInResult(result: FirebaseAuthUIAuthenticationResult) {
        val response = result.idpResponse
        if (result.resultCode == RESULT_OK) {
            response?.idpToken?.let { doLoginByToken(it) }
        } else {
            val firebaseUiError = response?.error
            Timber.w(
                firebaseUiError,
                "Google sign-in failed resultCode=%d firebaseUiError=%s message=%s",
                result.resultCode,
                firebaseUiError?.errorCode,
                firebaseUiError?.message,
            )
            // Map FirebaseUI error codes and messages to user-facing texts
            val messageRes = when {
                // Conditions are tried in order and the first match wins. Example: errorCode 4
                // whose message lacks "Code: 7" falls through to the generic failure text.
                firebaseUiError?.errorCode == 3 ->
                    R.string.google_sign_in_oauth_mismatch
                firebaseUiError?.message?.contains("Code: 10") == true ->
                    R.string.google_sign_in_oauth_mismatch
                firebaseUiError?.errorCode == 1 ->
                    R.string.google_sign_in_network_failed
                firebaseUiError?.errorCode == 4 &&
                    firebaseUiError.message?.contains("Code: 7") == true ->
                    R.string.google_sign_in_network_failed
                else -> R.string.google_sign_in_failed
            }
            Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
        }
    }

    private fun toSignUp() {
        val intent = Intent(this, SignUpActivity::class.java)
        startActivity(intent)
    }

    /**
     * Rechecked on every resume, so the MiFi button can appear after the user returns to this
     * screen.
     */
    override fun onResume() {
        super.onResume()
        queryMifiStatus()
    }

    /**
     * Only an exact "true" body shows the button. Nothing here hides it again, so once shown it
     * stays visible for the life of this activity.
     */
    private fun queryMifiStatus() {
        OkGo.get<String>(UrlConfig.getMiFiServer() + UrlConfig.alive)
            .tag(this)
            .execute(object : JsonCallback<String>() {
                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    Timber.d("get mifi alive error", response)
                }

                override fun onSuccess(response: Response<String>?) {
                    response?.let {
                        Timber.d("get mifi alive", response.body())
                        if ("true" == response.body()) {
                            btnMifiLogin.visibility = View.VISIBLE
                        }
                    }
                }
            })
    }

    /**
     * A null or blank token skips the probe. Otherwise each candidate is tried with the token
     * against the auth-check path, and the first server that passes is saved. When none passes,
     * the previously saved web base URL is kept.
     */
    private fun selectWebApiServer(accountToken: String?) {
        if (accountToken.isNullOrBlank()) {
            return
        }
        val candidates = UrlConfig.getWebBaseUrlCandidates()
        CoroutineScope(Dispatchers.IO).launch {
            tester.getFirstSuccessfulAuthenticatedWebApiServer(candidates, accountToken, UrlConfig.WEB_API_AUTH_CHECK_URL)?.let { result ->
                UrlConfig.saveWebBaseUrl(result.serverUrl)
                Timber.i("Selected Web API gateway %s in %dms", result.serverUrl, result.responseTime)
            }
        }
    }

    /**
     * getIdToken(true) asks Firebase for a fresh token rather than a cached one. Only a successful
     * task with a non-null token continues to the server login; failures end silently.
     */
    private fun tryGoogleLogin() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.getIdToken(true)
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val result = task.result
                    result?.token?.let { doLoginByToken(it) }
                }
            }
    }
}
