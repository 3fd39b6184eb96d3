/*
 * Shows the web page named by the url argument in a WebView, and a swipe reloads it.
 * PageLoadClient links the refresh spinner to the page load: it shows the spinner when a load
 * starts and hides it when the load finishes.
 */
package it.prilezo.mymi.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.prilezo.mymi.R

class WebViewFragment : Fragment() {

    lateinit var webView: WebView
    lateinit var swipeLayout: SwipeRefreshLayout

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_web_view, container, false)

        webView = rootView.findViewById(R.id.webView)
        // JavaScript and DOM storage are on, and mixed content is never allowed, so HTTP resources
        // are blocked on an HTTPS page.
        webView.settings.apply {
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.webViewClient = PageLoadClient()
        // The cast throws if the arguments or the url key are missing.
        webView.loadUrl(arguments?.getString("url") as String)

        swipeLayout = rootView.findViewById(R.id.swipeLayout)
        // A reload starts a new load, which turns the spinner on again through PageLoadClient.
        swipeLayout.setOnRefreshListener { webView.reload() }

        activity?.window?.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)

        return rootView
    }

    /**
     * Inner class so that it can reach swipeLayout.
     */
    inner class PageLoadClient : WebViewClient() {
        override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?
        ) {
            super.onPageStarted(view, url, favicon)
            // Fires for every page start, including the first load and followed links, not only
            // after a swipe.
            swipeLayout.isRefreshing = true
        }

        override fun onPageFinished(
            view: WebView?,
            url: String?
        ) {
            super.onPageFinished(view, url)
            swipeLayout.isRefreshing = false
        }
    }
}
