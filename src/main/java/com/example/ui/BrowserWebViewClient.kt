package com.example.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.example.model.TabItem
import com.example.viewmodel.BrowserViewModel
import java.io.ByteArrayInputStream

class BrowserWebViewClient(
    private val viewModel: BrowserViewModel,
    private val tabId: String,
    private val urlInput: MutableState<String>,
    private val context: Context,
    private val tab: TabItem
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        url?.let {
            // The title falls back to the URL until the page supplies one.
            viewModel.updateTabUrl(tabId, it, view?.title ?: it)
            // Setting progress to 15 shows loading before onProgressChanged first reports.
            viewModel.updateTabLoading(tabId, true, 15)
            // Only the active tab writes the shared urlInput, so loads in background tabs leave
            // the address bar alone.
            if (tabId == viewModel.activeTabId.value) {
                urlInput.value = it
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url?.let {
            viewModel.updateTabUrl(tabId, it, view?.title ?: it)
            // Forces the finished state even if the last progress report was below 100.
            viewModel.updateTabLoading(tabId, false, 100)
            viewModel.updateTabNavState(tabId, view?.canGoBack() ?: false, view?.canGoForward() ?: false)
            injectPrSocialEnhancements(view, it)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request with no URL returns false, so WebView loads it as usual.
        val reqUrl = request?.url?.toString() ?: return false
        if (handleSocialMediaUrl(context, reqUrl)) {
            // The link has already gone out. This tab is closed if it had no URL yet or is already
            // on that address, and only if another tab remains. A tab opened blank just for such a
            // link is one example.
            if ((tab.url.isEmpty() || tab.url == reqUrl) && viewModel.tabs.value.size > 1) {
                viewModel.closeTab(tabId)
            }
            return true
        }

        // Returning false lets the WebView load ordinary web pages itself.
        if (reqUrl.startsWith("http://") || reqUrl.startsWith("https://")) {
            return false
        }

        if (reqUrl.startsWith("intent://")) {
            try {
                val intent = Intent.parseUri(reqUrl, Intent.URI_INTENT_SCHEME)
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // the page may open only apps that take browsable links, never a named component
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                // Clearing the selector also stops a nested intent from choosing the target.
                intent.selector = null
                if (isIntentAvailable(context, intent)) {
                    context.startActivity(intent)
                    return true
                } else {
                    // When no app matches, the browser_fallback_url extra is tried. It goes to
                    // handleSocialMediaUrl first, otherwise it loads in this WebView.
                    val fallback = intent.getStringExtra("browser_fallback_url")
                    if (!fallback.isNullOrEmpty()) {
                        if (handleSocialMediaUrl(context, fallback)) {
                            return true
                        }
                        view?.loadUrl(fallback)
                        return true
                    }
                }
            } catch (e: Exception) {
                // Ignore and fallback
            }
        }

        // A failed parse, or an intent with no usable fallback, ends up here, as do schemes such
        // as mailto: or tel:. All of them are handed to any app through ACTION_VIEW.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reqUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            // Returns true even when no app can open it, so WebView never tries to load a non-web
            // scheme.
            return true
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Lowercasing makes the keyword match case-insensitive. A missing URL becomes an empty
        // string, which matches no keyword.
        val reqUrl = request?.url?.toString()?.lowercase() ?: ""
        if (viewModel.isAdBlockerEnabled.value) {
            // Requests matching a known ad keyword get an empty response
            val adKeywords = listOf("doubleclick.net", "googlesyndication.com", "adservice.google", "pagead2", "admob", "facebook.com/tr", "/ads.js", "adnxs.com")
            if (adKeywords.any { reqUrl.contains(it) }) {
                // The zero-byte stream completes the request with no content rather than a network
                // error.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
        }
        return super.shouldInterceptRequest(view, request)
    }
}
