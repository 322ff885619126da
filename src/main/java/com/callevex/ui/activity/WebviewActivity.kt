/*
 * Shows the web page whose address arrives in the "url" intent extra, in a WebView with a back
 * button and a progress bar. start() puts the address under that key, and onCreate reads it back
 * before it configures the WebView, installs a client and loads the page. The client hides the
 * progress bar when a page finishes and sends tapped links back into the same view. The lifecycle
 * overrides forward pause and resume to the WebView and stop loading on destroy, logging any
 * exception instead of crashing.
 */
package com.callevex.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.mad.video.R
import com.callevex.util.MadLogger

class WebviewActivity : AppCompatActivity() {

    companion object {
        /**
         * The extra key must stay "url" because onCreate reads the address back by that same key.
         */
        fun start(context: Context, url: String) {
            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_browser)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

        // All setup shares one try whose catch discards the error without logging it, so any
        // failure here leaves the screen blank and the progress bar visible.
        try {
            val progressBar: ProgressBar = findViewById(R.id.progress)
            progressBar.visibility = View.VISIBLE

            val url = intent.getStringExtra("url")

            findViewById<WebView>(R.id.webView)!!.webChromeClient = WebChromeClient()
            val webSettings = findViewById<WebView>(R.id.webView)!!.settings
            // The two file-URL setters exist only from API 16, so the check keeps older devices
            // from calling them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings!!.allowUniversalAccessFromFileURLs = false
                webSettings.allowFileAccessFromFileURLs = false
            }
            webSettings!!.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true

            // With both of these off, pages are laid out at the view's own width rather than at a
            // wide desktop viewport.
            webSettings.loadWithOverviewMode = false
            webSettings.useWideViewPort = false
            findViewById<WebView>(R.id.webView)!!.isVerticalScrollBarEnabled = false
            findViewById<WebView>(R.id.webView)!!.isHorizontalScrollBarEnabled = false
            webSettings.setSupportZoom(true)
            webSettings.setAppCacheEnabled(true)
            webSettings.cacheMode = WebSettings.LOAD_DEFAULT
            findViewById<WebView>(R.id.webView)!!.webViewClient = object : WebViewClient() {
                // Only onCreate makes the bar visible, so after the first page finishes it stays
                // hidden during later navigations.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    try {
                        val progressBar: ProgressBar = findViewById(R.id.progress)
                        progressBar.visibility = View.GONE
                    } catch (e: Throwable) {
                        MadLogger.log(e)
                    }
                }

                @Suppress("deprecation")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    findViewById<WebView>(R.id.webView)!!.loadUrl(url)
                    return false
                }
            }

            findViewById<WebView>(R.id.webView)!!.loadUrl(url)

        } catch (e: Throwable) {
            //ignore
        }
    }

    /**
     * Stops any load still in progress when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            findViewById<WebView>(R.id.webView)!!.stopLoading()
        } catch (e: Throwable) {
            MadLogger.log(e)
        }
    }

    /**
     * Pauses the WebView along with the activity, and onResume below restarts it.
     */
    override fun onPause() {
        super.onPause()
        try {
            findViewById<WebView>(R.id.webView)!!.onPause()
        } catch (e: Throwable) {
            MadLogger.log(e)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            findViewById<WebView>(R.id.webView)!!.onResume()
        } catch (e: Throwable) {
            MadLogger.log(e)
        }
    }

}
