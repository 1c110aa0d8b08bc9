/*
 * Deletes the logged-in account after the user confirms a dialog. Confirming reads the stored
 * token, builds an ordered list of web base URLs, and posts the delete request to one host at a
 * time. It moves to the next host both on a request error and on a reply not recognised as
 * success. The first host that succeeds is saved as the base URL, and completeAccountDeletion then
 * clears login data and opens LoginActivity. A toast with the error is shown only after the last
 * host fails.
 */
package com.github.shadowsocks

import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import com.github.shadowsocks.fragment.LoginActivity
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.github.shadowsocks.utils.SPUtils
import com.lzy.okgo.model.Response
import org.json.JSONObject
import com.lzy.okgo.OkGo

object AccountDeletion {
    /**
     * requestTag is passed down unchanged as the OkGo tag of every request in the retry chain.
     */
    fun showConfirmation(activity: MainActivity, requestTag: Any) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.delete_account_title)
            .setMessage(R.string.delete_account_message)
            .setNegativeButton(R.string.delete_account_cancel, null)
            .setPositiveButton(R.string.delete_account_confirm) { _, _ ->
                deleteCurrentAccount(activity, requestTag)
            }
            .create()
            .apply {
                // Touches outside the dialog do not dismiss it, so it closes through its buttons.
                setCanceledOnTouchOutside(false)
                setOnShowListener {
                    // The button is looked up inside the show listener because getButton returns
                    // null until the dialog has been shown.
                    getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(0xFFB3261E.toInt())
                }
                show()
            }
    }

    private fun deleteCurrentAccount(activity: MainActivity, requestTag: Any) {
        val token = SPUtils.getInstance().getSharedPreference("token", "") as String
        // A missing or blank token stops here with a toast, before any request is sent.
        if (token.isBlank()) {
            Toast.makeText(activity, R.string.delete_account_token_missing, Toast.LENGTH_SHORT).show()
            return
        }

        // Current base URL first, then the remaining candidates as fallbacks
        val webBaseUrls = buildList {
            val current = UrlConfig.getWebBaseUrl()
            add(current)
            UrlConfig.getWebBaseUrlCandidates().forEach {
                if (it != current) add(it)
            }
        }
        deleteCurrentAccount(activity, requestTag, token, webBaseUrls, 0)
    }

    private fun deleteCurrentAccount(
        activity: MainActivity,
        requestTag: Any,
        accountToken: String,
        webBaseUrls: List<String>,
        hostIndex: Int
    ) {
        // The getOrNull fallback applies only if hostIndex is past the end of the list.
        val currentBaseUrl = webBaseUrls.getOrNull(hostIndex) ?: UrlConfig.getWebBaseUrl()
        // The token is sent three ways: as a "token" header, as a Bearer Authorization header, and
        // as a form parameter.
        OkGo.post<JSONObject>(currentBaseUrl + UrlConfig.DELETE_ACCOUNT_URL)
            .tag(requestTag)
            .headers("token", accountToken)
            .headers("Authorization", "Bearer $accountToken")
            .params("token", accountToken)
            .execute(object : DialogCallback<JSONObject>(activity) {
                override fun onError(response: Response<JSONObject>?) {
                    // Each retry builds a fresh request and callback. super.onError runs only
                    // after the last host, so the base callback's error handling happens once.
                    if (hostIndex + 1 < webBaseUrls.size) {
                        deleteCurrentAccount(activity, requestTag, accountToken, webBaseUrls, hostIndex + 1)
                        return
                    }
                    super.onError(response)
                    // The toast text is the piece after the first "@". For example, "a@Not
                    // found@b" gives "Not found", while a message with no "@" falls back to the
                    // generic string.
                    val errorMsg = response?.exception?.message?.split("@")?.getOrNull(1)
                        ?: activity.getString(R.string.delete_account_failed)
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(response: Response<JSONObject>?) {
                    val body = response?.body()
                    if (body != null && isAccountDeleteSuccess(body)) {
                        UrlConfig.saveWebBaseUrl(currentBaseUrl)
                        completeAccountDeletion(activity)
                        return
                    }
                    // A reply that arrives but is not recognised as success is also retried on the
                    // next host.
                    if (hostIndex + 1 < webBaseUrls.size) {
                        deleteCurrentAccount(activity, requestTag, accountToken, webBaseUrls, hostIndex + 1)
                        return
                    }
                    // optString returns "" for a missing "msg", and takeIf turns that blank value
                    // into the generic fallback.
                    val serverMsg = body?.optString("msg")?.takeIf { it.isNotBlank() }
                        ?: activity.getString(R.string.delete_account_failed)
                    Toast.makeText(activity, serverMsg, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Any one of four reply shapes counts as success: errcode equal to "0" (optString also
     * converts a numeric 0), code 200, msg "DELETE_OK" in any case, or data.deleted set to true.
     */
    private fun isAccountDeleteSuccess(body: JSONObject): Boolean {
        val data = body.optJSONObject("data")
        return body.optString("errcode") == "0" ||
            body.optInt("code") == 200 ||
            body.optString("msg").equals("DELETE_OK", ignoreCase = true) ||
            data?.optBoolean("deleted") == true
    }

    private fun completeAccountDeletion(activity: MainActivity) {
        // The service is stopped only when the current state allows stopping.
        if (activity.state.canStop) Core.stopService()
        SPUtils.getInstance().commit("isLogin", false)
        // Besides setting isLogin to false, this removes the session keys, so the deleted
        // account's token and plan data are not reused.
        SPUtils.getInstance().remove(arrayOf("token", "loginType", "vip", "expiretime"))
        UrlConfig.clearWebBaseUrl()

        Toast.makeText(activity, R.string.delete_account_success, Toast.LENGTH_SHORT).show()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
        // Finishing after starting LoginActivity keeps back navigation from returning to this
        // activity.
        activity.finish()
    }
}
