package com.example.ui.screens

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.example.util.AdliranCredentialManager
import org.json.JSONObject

/**
 * The "AdliranBridge" object of the portal's WebView: the login page hands the entered national
 * code and password to [saveCredentials], and reads them back through [getSavedCredentials] to fill
 * the form. The screen lets the WebView open only the portal's hosts, so only its pages reach this.
 * JavaScript calls arrive on a WebView thread, so UI work is posted to the view.
 */
class AdliranJavascriptBridge(
    private val webView: WebView,
    private val credentialManager: AdliranCredentialManager,
    private val context: Context
) {
    @JavascriptInterface
    fun saveCredentials(nationalCode: String?, password: String?, remember: Boolean) {
        val code = nationalCode?.trim().orEmpty()
        if (code.isEmpty()) return
        credentialManager.saveCredentials(code, password.orEmpty(), remember)
        if (remember) {
            webView.post { Toast.makeText(context, "اطلاعات ورود عدل ایران ذخیره شد", Toast.LENGTH_SHORT).show() }
        }
    }

    /** JSON {nationalCode, password} for filling the login form; empty when auto-fill is off. */
    @JavascriptInterface
    fun getSavedCredentials(): String {
        if (!credentialManager.isAutoFillEnabled) return "{}"
        return JSONObject()
            .put("nationalCode", credentialManager.nationalCode)
            .put("password", credentialManager.password)
            .toString()
    }

    @JavascriptInterface
    fun isAutoFillEnabled(): Boolean = credentialManager.isAutoFillEnabled
}
