/*
 * Shows a campaign's statistics web page inside a WebView, for a campaign id passed in through the
 * launch intent. Callers build that intent with newInstance, and onCreate reads the id back, picks
 * the theme and language, gets an access token through getToken and loads the base URL with all of
 * these sent as request headers. A spinner stays up until the page finishes loading. Back presses
 * step through the web history before the screen closes.
 */
package org.elvefen.targeting.statistics

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.util.Locale
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.util.DynamicLanguage
import org.thoughtcrime.securesms.util.DynamicTheme
import org.thoughtcrime.securesms.util.ProfileUtil

class StatisticsActivity: BaseActivity() {


    companion object {
        /**
         * The system property elvefen.webstats.baseUrl overrides the default base URL when it is
         * set.
         */
        private val URL = System.getProperty("elvefen.webstats.baseUrl") ?: "https://webstats.app.example"
        private const val CAMPAIGN_ID = "campaign_id"
        /**
         * Puts the campaign id under the CAMPAIGN_ID key, which is where campaignId reads it back.
         */
        fun newInstance(context: Context, campaignId: String): Intent {
            return Intent(
                context,
                StatisticsActivity::class.java
            ).apply { putExtra(CAMPAIGN_ID, campaignId) }
        }
    }

    /**
     * Starts as the device language and may be replaced in onCreate by the stored app setting
     * before it is sent as the lang header.
     */
    var lang:String = Locale.getDefault().language
    /**
     * Per instance, so it only keeps calls to getToken on this activity from running the read and
     * refresh at the same time.
     */
    private val lock: Lock = ReentrantLock()
    /**
     * Lazy so the intent is read only once the activity has one; null when the extra is missing.
     */
    private val campaignId by lazy { intent.getStringExtra(CAMPAIGN_ID) }
    private var dynamicLanguage = DynamicLanguage()

    @SuppressLint
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)
        val webView = findViewById<WebView>(R.id.webView)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val loading = findViewById<CircularProgressIndicator>(R.id.loading)
        // Stays visible until onPageFinished in the client below hides it.
        loading.show()

        toolbar.setNavigationOnClickListener {
            finish()
        }

        dynamicLanguage.onCreate(this)
        window.statusBarColor = getColor(R.color.link_color_background)

        // Sent as the theme header so the page can match the app's dark or light mode.
        val theme = if(DynamicTheme.isDarkTheme(this))
            "dark"
        else
            "light"

        val cur_lang = SignalStore.settings().language
        // Only en, ru and tr replace the device language: a device set to de with stored ru sends
        // ru, while stored fr keeps de.
        when (cur_lang) {
            "en", "ru", "tr" -> {
                if(cur_lang != "zz" && cur_lang != lang)
                    lang = cur_lang
            }
        }

        // The page needs JavaScript, window opening and DOM storage enabled.
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        // The headers go with this first request only, not with later navigations inside the page.
        webView.loadUrl(
            URL, mapOf("Authorization" to getToken(), "lang" to lang, "theme" to theme, "campaignId" to campaignId)
        )

        // Registered with this activity as owner, so it is removed when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // Replaces the plain client set above, so these callbacks are the ones that run.
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Load errors are only logged and leave the spinner as it is.
                Log.e("WebViewError", "Error ${error?.errorCode}: ${error?.description}")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loading.hide()
                webView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Uses the stored token when it is present and asks ProfileUtil for a fresh one when it is
     * null or empty; a null result becomes an empty string.
     */
    private fun getToken(): String {
        lock.withLock {
            var socialToken = SignalStore.account().socialToken
            if(socialToken.isNullOrEmpty())
                socialToken = ProfileUtil.refreshToken()

            return socialToken ?: ""
        }
    }

    override fun onResume() {
        super.onResume()
        dynamicLanguage.onResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
