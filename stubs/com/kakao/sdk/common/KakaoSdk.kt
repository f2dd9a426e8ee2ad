// Stand-in for the Kakao SDK, which no registry serves: keeps the app key that init is given.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    lateinit var appKey: String

    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }
}
