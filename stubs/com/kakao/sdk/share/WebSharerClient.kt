// Stand-in for the Kakao SDK, which no registry serves: the web sharer page for a message template.
package com.kakao.sdk.share

import android.net.Uri
import com.kakao.sdk.common.KakaoSdk
import org.json.JSONObject

class WebSharerClient {
    fun makeCustomUrl(templateId: Long, templateArgs: Map<String, String>?): Uri =
        Uri.parse("https://sharer.kakao.com/").buildUpon()
            .appendQueryParameter("app_key", KakaoSdk.appKey)
            .appendQueryParameter("template_id", templateId.toString())
            .appendQueryParameter("template_args", JSONObject(templateArgs ?: emptyMap<String, String>()).toString())
            .build()

    companion object {
        val instance = WebSharerClient()
    }
}
