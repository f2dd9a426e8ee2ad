// Stand-in for the Kakao SDK, which no registry serves: builds the intent that hands a message
// template to KakaoTalk. Warnings come from Kakao's server, which is not here, so they stay empty.
package com.kakao.sdk.share

import android.content.Context
import android.content.Intent
import com.kakao.sdk.common.util.Utility
import com.kakao.sdk.share.model.SharingResult
import org.json.JSONObject

class ShareClient {
    fun isKakaoTalkSharingAvailable(context: Context): Boolean = Utility.isKakaoTalkInstalled(context)

    fun shareCustom(
        context: Context,
        templateId: Long,
        templateArgs: Map<String, String>?,
        callback: (SharingResult?, Throwable?) -> Unit
    ) {
        val intent = Intent(Intent.ACTION_SEND)
            .setPackage(Utility.KAKAOTALK_PACKAGE)
            .putExtra("template_id", templateId)
            .putExtra("template_args", JSONObject(templateArgs ?: emptyMap<String, String>()).toString())
        callback(SharingResult(intent, emptyMap(), emptyMap()), null)
    }

    companion object {
        val instance = ShareClient()
    }
}
