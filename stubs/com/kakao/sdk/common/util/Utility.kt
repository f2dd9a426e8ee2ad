// Stand-in for the Kakao SDK, which no registry serves: the key hash of the app's signing certificates.
package com.kakao.sdk.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

object Utility {
    internal const val KAKAOTALK_PACKAGE = "com.kakao.talk"

    fun getKeyHash(context: Context): String {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val digest = MessageDigest.getInstance("SHA-1")
        @Suppress("DEPRECATION")
        info.signatures?.forEach { digest.update(it.toByteArray()) }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
    }

    internal fun isKakaoTalkInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(KAKAOTALK_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
