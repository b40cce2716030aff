/*
 * Shows a web page whose address arrives as an intent extra, in a WebView with JavaScript and DOM
 * storage enabled. The companion's newInstance builds the launching intent under the same key that
 * onCreate reads back. A progress indicator is shown while the page loads and is hidden once the
 * WebViewClient reports a finished page, which is also when the WebView is made visible. Back
 * presses step back through the WebView's history before closing the activity.
 */
package org.elvefen.targeting.webviw

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible

import com.google.android.material.progressindicator.CircularProgressIndicator

import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R

class TargetingWebViewActivity : BaseActivity() {

    private var url: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_targeting_webview)

        url = intent?.getStringExtra(URL)
        val webView = findViewById<WebView>(R.id.webView)
        val loading = findViewById<CircularProgressIndicator>(R.id.loading)

        loading.show()

        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        // An HTTPS page may not load any HTTP subresources.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webChromeClient = WebChromeClient()
        webView.loadUrl(url ?: "")

        Log.e("URL", "onCreate: $url")

        // The callback is tied to this activity's lifecycle and stays enabled, so it handles every
        // back press; the activity finishes only when the WebView has no history left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // onPageFinished runs for each completed load, including later navigations inside the
        // view, so hiding the indicator and showing the view may repeat harmlessly.
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Errors are only logged, with no change to the indicator or the view.
                Log.e("WebViewError", "Error ${error?.errorCode}: ${error?.description}")
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                loading.hide()
                webView.isVisible = true
            }
        }
    }

    companion object {
        /**
         * Extra key shared by newInstance and onCreate.
         */
        const val URL = "url"

        /**
         * A null url is still put as the extra, so onCreate reads it back as null.
         */
        fun newInstance(context: Context, url :String?): Intent {
            val intent = Intent(context, TargetingWebViewActivity::class.java)
            intent.putExtra(URL, url)
            return intent
        }
    }
}
