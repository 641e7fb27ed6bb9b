/*
 * Shows the web panel in a WebView with JavaScript on, a suffixed user agent and a WebAppInterface
 * bridge. It keeps links to BuildConfig.ALLOWED_HOST inside the WebView and hands others to the
 * system. It asks for location permissions, plus notifications on Android 13 and later, before
 * loading BuildConfig.HOME_URL.
 */
package com.eltanix.pricesmart

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    // iniciarTracking and the notifications depend on these permissions; the page checks them
    // again through the bridge, so the result needs no handling here.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        setContentView(webView)

        webView.settings.javaScriptEnabled = true
        // The suffix goes after a space at the end of the WebView's default agent.
        webView.settings.userAgentString =
            webView.settings.userAgentString + " " + BuildConfig.USER_AGENT_SUFFIX
        // Page scripts reach this object under the name Android.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")

        // Pages of the web panel stay in the WebView; any other link goes to the system.
        webView.webViewClient = object : WebViewClient() {
            // The default shouldOverrideUrlLoading(WebView, WebResourceRequest) hands its URL here.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load the page itself. The host must match
                // exactly, so a subdomain, or a link with no host whose host is null, goes to the
                // system instead.
                if (Uri.parse(url).host == BuildConfig.ALLOWED_HOST) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }

        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(permissions.toTypedArray())

        webView.loadUrl(BuildConfig.HOME_URL)
    }
}
