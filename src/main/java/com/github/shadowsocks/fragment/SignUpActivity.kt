/*
 * Collects an email, an emailed code and a password, checks them locally, and posts them to the
 * sign-up endpoint, then opens the login screen on success. onCreate binds the views and wires two
 * buttons. The code button runs getEmailCode, which checks only the email, starts a ten-second
 * cooldown on that button and posts the address. The sign-up button runs doSignUp, which first
 * runs check; check copies the field texts into email, emailCode and password, which doSignUp then
 * sends. The cooldown timer is shared state: it is replaced on each restart and cancelled in
 * onDestroy.
 */
package com.github.shadowsocks.fragment

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import com.github.shadowsocks.BuildConfig
import com.github.shadowsocks.LinkitVpnAppCompatActivity
import com.github.shadowsocks.R
import com.github.shadowsocks.fragment.net.SimpleResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response

import java.util.regex.Pattern

class SignUpActivity : LinkitVpnAppCompatActivity() {
    lateinit var etEmail: EditText
    lateinit var etEmailCode: EditText
    lateinit var etPassword: EditText
    lateinit var etConfirmPassword: EditText
    lateinit var btGetEmailCode: Button
    lateinit var btSignUp: Button
    lateinit var cbTerms: CheckBox
    lateinit var toSignIn: TextView
    /**
     * Only one cooldown runs at a time, because startEmailCodeCooldown cancels any previous timer
     * before replacing it.
     */
    private var emailCodeTimer: CountDownTimer? = null
    private val emailCodeQuietPeriodMillis = 10_000L
    /**
     * Filled from the inputs by check or getEmailCode, and null until one of them runs.
     */
    var email: String? = null
    var emailCode: String? = null
    var password: String? = null

    /**
     * Formats the template resource with two anchor strings as its arguments, parses the result as
     * HTML and makes the anchors clickable. Here it is applied to the terms checkbox's own label.
     */
    private fun bindLegalNotice(view: TextView, templateResId: Int) {
        val termsLink = "<a href=\"https://vpn-service.example/terms.html\">${getString(R.string.terms_of_service)}</a>"
        val privacyLink = "<a href=\"https://vpn-service.example/privacy-policy.html\">${getString(R.string.privacy_policy)}</a>"
        view.text = HtmlCompat.fromHtml(
            getString(templateResId, termsLink, privacyLink),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Without this movement method the anchors are drawn, but tapping them does nothing.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Checks in a fixed order and stops at the first failure, which shows one toast and returns
     * false. The order is: email present, email well formed, code present, password present,
     * passwords equal, terms checked. Returns true only when every check passes.
     */
    private fun check(): Boolean {
        email = etEmail.text.toString()
        emailCode = etEmailCode.text.toString()
        password = etPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "please input email", Toast.LENGTH_SHORT).show()
            return false
        }
        // The non-null assertion holds because the empty check above already returned for null or
        // empty text.
        if (!isEmailValid(email!!)) {
            Toast.makeText(this, "email is error", Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(emailCode)) {
            Toast.makeText(this, getString(R.string.please_input_email_code), Toast.LENGTH_SHORT).show()
            return false
        } else  if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "please input password", Toast.LENGTH_SHORT).show()
            return false
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "password is incorrect", Toast.LENGTH_SHORT).show()
            return false
        } else if (!cbTerms.isChecked) {
            Toast.makeText(this, getString(R.string.signup_terms_required), Toast.LENGTH_SHORT).show()
            return false
        } else {
            return true
        }
    }

    /**
     * When check fails nothing is sent, and the toast from check is the only feedback.
     */
    private fun doSignUp() {
        if (check()) {
            val params = HttpParams()
            params.put("email", email)
            // These key names make up the request body as written, so changing their spelling
            // changes what is sent.
            params.put("emalicode", emailCode)
            params.put("password", password)
            params.put("platform", "a")
            params.put("version", BuildConfig.VERSION_NAME)
            OkGo.post<SimpleResult>(UrlConfig.getBaseUrl() + UrlConfig.SIGN_UP)
                .tag(this)
                .params(params)
                .execute(object : DialogCallback<SimpleResult?>(this) {
                    // Shows a toast and opens the login screen. This activity is not finished, so
                    // it stays on the back stack.
                    override fun onSuccess(response: Response<SimpleResult?>?) {
                        Toast.makeText(this@SignUpActivity, "Registers successfully", Toast.LENGTH_SHORT).show()
                        toSignIn()
                    }

                    // If the message has no '@', getOrNull(1) is null and the toast is empty.
                    override fun onError(response: Response<SimpleResult?>?) {
                        // shows the part of the error message after '@'
                        Toast.makeText(this@SignUpActivity, response?.exception?.message?.split("@")?.getOrNull(1) ?: "", Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    /**
     * Checks only the email, then starts the cooldown before the request goes out. The button
     * therefore stays disabled for the full ten seconds, whether the request later succeeds or
     * fails.
     */
    private fun getEmailCode() {
        email = etEmail.text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "please input email", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isEmailValid(email!!)) {
            Toast.makeText(this, "email is error", Toast.LENGTH_SHORT).show()
            return
        }
        val params = HttpParams()
        params.put("email", email)
        startEmailCodeCooldown(emailCodeQuietPeriodMillis)
        OkGo.post<SimpleResult>(UrlConfig.getBaseUrl() + UrlConfig.sendEmailVcode)
            .tag(this)
            .params(params)
            .execute(object : DialogCallback<SimpleResult?>(this) {
                override fun onSuccess(response: Response<SimpleResult?>?) {
                    Toast.makeText(this@SignUpActivity, "get auth code successfully", Toast.LENGTH_SHORT).show()
                }

                // Uses the same handling as sign-up: the toast shows the text after the first '@'
                // in the exception message.
                override fun onError(response: Response<SimpleResult?>?) {
                    Toast.makeText(this@SignUpActivity, response?.exception?.message?.split("@")?.getOrNull(1) ?: "", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun isEmailValid(email: String): Boolean {
        val ePattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}"
        val p = Pattern.compile(ePattern)
        val m = p.matcher(email)
        return m.matches()
    }

    /**
     * The button is disabled on each tick rather than up front. The first tick arrives right after
     * start, so the button is disabled at once.
     */
    private fun startEmailCodeCooldown(durationMillis: Long) {
        emailCodeTimer?.cancel()
        emailCodeTimer = object : CountDownTimer(durationMillis, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                btGetEmailCode.isEnabled = false
                // Integer division truncates, so with 9,400 ms left the label shows 9.
                val seconds = millisUntilFinished / 1_000L
                btGetEmailCode.text = getString(R.string.get_email_code_countdown, seconds)
            }

            override fun onFinish() {
                btGetEmailCode.isEnabled = true
                btGetEmailCode.text = getString(R.string.get_email_code)
            }
        }
        emailCodeTimer?.start()
    }

    /**
     * Opens the login screen without finishing this one.
     */
    private fun toSignIn() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_sign_up)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        etEmail = findViewById(R.id.etEmail)
        etEmailCode = findViewById(R.id.etEmailCode)
        etPassword = findViewById(R.id.etPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btGetEmailCode = findViewById(R.id.btGetEmailCode)
        btSignUp = findViewById(R.id.btSignUp)
        cbTerms = findViewById(R.id.cbTerms)
        bindLegalNotice(cbTerms, R.string.signup_terms_notice)
        btGetEmailCode.setOnClickListener { getEmailCode() }
        btSignUp.setOnClickListener { doSignUp() }
        toSignIn = findViewById(R.id.toSignIn)
        toSignIn.setOnClickListener { toSignIn() }
    }

    /**
     * Cancelling the timer keeps a pending tick or finish from updating the button of a destroyed
     * activity.
     */
    override fun onDestroy() {
        emailCodeTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Finishes this screen when the default up navigation has nothing to do, and always reports
     * the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (!super.onSupportNavigateUp()) finish()
        return true
    }
}
