// Stand-in for the Kakao SDK, which no registry serves: opens a URL through androidx.browser's Custom Tabs
// or the default browser.
package com.kakao.sdk.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

object KakaoCustomTabsClient {
    fun openWithDefault(context: Context, uri: Uri) {
        val browser = CustomTabsClient.getPackageName(context, null)
            ?: throw UnsupportedOperationException("No browser that supports Custom Tabs")
        val tab = CustomTabsIntent.Builder().build()
        tab.intent.setPackage(browser)
        tab.launchUrl(context, uri)
    }

    fun open(context: Context, uri: Uri) {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
