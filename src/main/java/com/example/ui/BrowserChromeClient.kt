/*
 * Connects one tab's WebView chrome events to BrowserViewModel and to Compose state shared with
 * the hosting UI. Progress and title changes go to the view model. The file chooser, fullscreen
 * custom view and popup windows are held in the MutableState objects passed in, so each stored
 * callback is answered or cleared before another one takes its slot. Popups become new tabs
 * through getOrCreateWebView, which gets the same shared state.
 */
package com.example.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.example.model.TabItem
import com.example.viewmodel.BrowserViewModel

class BrowserChromeClient(
    private val viewModel: BrowserViewModel,
    private val tabId: String,
    private val context: Context,
    private val fileUploadCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val tab: TabItem,
    private val urlInput: MutableState<String>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Loading stays true until progress reaches 100, so a progress of 80 gives loading true
        // with progress 80.
        viewModel.updateTabLoading(tabId, newProgress < 100, newProgress)
        viewModel.updateTabNavState(tabId, view?.canGoBack() ?: false, view?.canGoForward() ?: false)
        // From 65 on, every progress callback calls injectPrSocialEnhancements, so it can run
        // several times per page. BrowserWebViewClient.onPageFinished calls it once more.
        if (newProgress >= 65) {
            injectPrSocialEnhancements(view, view?.url)
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        val currentUrl = view?.url
        // A null title or URL leaves the tab's stored title as it was.
        if (title != null && currentUrl != null) {
            viewModel.updateTabUrl(tabId, currentUrl, title)
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser request that is still pending is answered with null, as cancelled, before the
        // new callback replaces it.
        fileUploadCallback.value?.onReceiveValue(null)
        fileUploadCallback.value = filePathCallback
        // the page gets only the files the user picks
        (context as ComponentActivity).activityResultRegistry.register("file_upload", ActivityResultContracts.StartActivityForResult()) { result ->
            fileUploadCallback.value?.onReceiveValue(result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK }?.let { arrayOf(it) })
            // Clearing the slot stops the next chooser from answering this callback a second time.
            fileUploadCallback.value = null
        }.launch(fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*"))
        // Returning true tells WebView that the app now owns filePathCallback.
        return true
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        // The UI shows the stored view fullscreen. The callback is kept so onHideCustomView can
        // report the exit.
        customView.value = view
        customViewCallback.value = callback
    }

    override fun onHideCustomView() {
        customView.value = null
        // The view is dropped from the UI first, then WebView is told, then the callback is
        // released.
        customViewCallback.value?.onCustomViewHidden()
        customViewCallback.value = null
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // The popup tab keeps this tab's incognito flag. It starts with an empty URL because its
        // content arrives through the transport below.
        val newTabId = viewModel.addNewTab("", tab.isIncognito)
        // If the new id is not in the tab list, the popup is declined.
        val newTab = viewModel.tabs.value.find { it.id == newTabId } ?: return false
        val newWebView = getOrCreateWebView(
            context, viewModel, urlInput, fileUploadCallback, customView, customViewCallback, newTabId, newTab
        )
        // WebView passes a WebViewTransport in resultMsg.obj. Setting its webView and sending the
        // message loads the popup into the new tab.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        if (transport != null) {
            transport.webView = newWebView
            resultMsg?.sendToTarget()
            return true
        }
        // On this path, the tab added above stays in the view model.
        return false
    }
}
