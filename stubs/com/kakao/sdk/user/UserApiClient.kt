// Stand-in for the Kakao SDK's sign-in service, which is not rebuilt here: no account signs in
// until a test or run of its own sets `account`; then each login hands back fresh tokens. Setting
// `cancels` stands for the user cancelling the login inside KakaoTalk.
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.Utility
import com.kakao.sdk.user.model.User
import java.util.UUID

class UserApiClient {
    var account: User? = null
    var cancels = false
    var token: OAuthToken? = null
        private set

    fun isKakaoTalkLoginAvailable(context: Context): Boolean = Utility.isKakaoTalkInstalled(context)

    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) =
        if (cancels) callback(null, ClientError(ClientErrorCause.Cancelled, "Login cancelled")) else login(callback)

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = login(callback)

    private fun login(callback: (OAuthToken?, Throwable?) -> Unit) {
        if (account == null) {
            callback(null, ClientError(ClientErrorCause.Unknown, "No Kakao account to sign in"))
            return
        }
        val newToken = OAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        token = newToken
        callback(newToken, null)
    }

    fun me(callback: (User?, Throwable?) -> Unit) {
        if (token == null) callback(null, noToken()) else callback(account, null)
    }

    fun logout(callback: (Throwable?) -> Unit) {
        if (token == null) return callback(noToken())
        token = null
        callback(null)
    }

    fun unlink(callback: (Throwable?) -> Unit) {
        if (token == null) return callback(noToken())
        token = null
        account = null
        callback(null)
    }

    private fun noToken() = ClientError(ClientErrorCause.Unknown, "Not signed in")

    companion object {
        val instance = UserApiClient()
    }
}
