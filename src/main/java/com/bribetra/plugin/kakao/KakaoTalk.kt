/*
 * Connects a Cordova web page to the Kakao SDK for four actions: login, logout, unlink and
 * custom-template sharing. `initialize` sets up the SDK, and `execute` then dispatches each action
 * by name. Logout, unlink and share answer the callback they were given. A login stores its
 * callback in `kakaoContext`, tries KakaoTalk and then the Kakao account, and ends in
 * `loginErrorHandle` or `loginResultHandle`. On success it fetches the user profile and returns it
 * as JSON together with the tokens. Sharing turns the caller's JSON into a string argument map and
 * opens either KakaoTalk or a web sharer page.
 */
package com.bribetra.plugin.kakao

import android.content.ActivityNotFoundException
import android.util.Log

import androidx.core.content.ContextCompat

import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.KakaoCustomTabsClient
import com.kakao.sdk.common.util.Utility
import com.kakao.sdk.share.ShareClient
import com.kakao.sdk.share.WebSharerClient
import com.kakao.sdk.user.UserApiClient

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import org.json.JSONObject

class KakaoTalk : CordovaPlugin() {

    companion object {
        private const val TAG = "KAKAOKOTLIN"
    }


    /**
     * Holds the callback of the latest login call and is read only by `loginErrorHandle` and
     * `loginResultHandle`. A second login replaces it, so any pending result goes to the newer
     * caller. Before any login it is null, and those handlers then report nothing.
     */
    private var kakaoContext: CallbackContext? = null

    /**
     * The SDK is initialized only when Cordova passes a non-null interface. The key hash is logged
     * from the same context.
     */
    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)

        cordova?.also {
            Log.d(TAG, "KakaoSdk.init")
            Log.d(TAG, "keyHash: " + Utility.getKeyHash(it.context))
            KakaoSdk.init(it.context, "YOUR_NATIVE_APP_KEY")
        }
    }

    /**
     * Returning false for an unknown action lets Cordova report it as unhandled. True only means
     * the action was started, since every result arrives later through a callback.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {

        when (action) {
            // Only a login keeps its callback for the later result; the other actions answer their own.
            "login" -> { kakaoContext = callbackContext; login() }
            "logout" -> logout(callbackContext)
            "unlink" -> unlink(callbackContext)
            "share" -> share(args, callbackContext)
            else -> return false
        }

        return true
    }

    /**
     * Uses KakaoTalk login when the app can handle it, and otherwise goes straight to account
     * login. Both routes share `accountLoginCallback`, so every outcome reaches the same two
     * handlers.
     */
    private fun login() {
        if (UserApiClient.instance.isKakaoTalkLoginAvailable(cordova.context)) { // 카카오톡으로 로그인
            Log.d(TAG, "설치되어 있음")

            UserApiClient.instance.loginWithKakaoTalk(cordova.context) { token, error ->
                if (error != null) {
                    Log.e(TAG, "카카오톡으로 로그인 실패", error)

                    // A user cancel in KakaoTalk ends the login here with an error, without trying
                    // the account login.
                    if (error is ClientError && error.reason == ClientErrorCause.Cancelled) {
                        // 로그인 과정 중에 의도적으로 취소한 경우 여기에서 처리를 종료한다.
                        loginErrorHandle(error.message.toString())
                        return@loginWithKakaoTalk
                    }

                    // 카카오톡으로 로그인이 안 된 경우 카카오계정으로 로그인을 시도한다.
                    UserApiClient.instance.loginWithKakaoAccount(cordova.context, callback = accountLoginCallback)
                } else if (token != null) {
                    Log.i(TAG, "카카오톡으로 로그인 성공")
                    loginResultHandle(token)
                }
            }
        } else {
            Log.d(TAG, "설치 안되어 있음")
            // 카카오톡이 설치되어 있지 않은 경우 카카오계정으로 로그인을 시도한다.
            UserApiClient.instance.loginWithKakaoAccount(
                this.cordova.context,
                callback = accountLoginCallback
            )
        }
    }

    /**
     * The caller's callback is answered directly from the SDK result, with the error message on
     * failure and an empty success otherwise.
     */
    private fun unlink(callbackContext: CallbackContext){
        UserApiClient.instance.unlink { err ->
            if (err != null) {
                Log.e(TAG, "연결 끊기 실패", err)
                callbackContext.error(err.message.toString())
            } else {
                Log.i(TAG, "연결 끊기 성공. SDK에서 토큰 삭제 됨")
                callbackContext.success()
            }
        }
    }

    /**
     * Works like `unlink`, with an error message on failure and an empty success otherwise.
     */
    private fun logout(callbackContext: CallbackContext){
        UserApiClient.instance.logout { err ->
            if (err != null) {
                Log.e(TAG, "로그아웃 실패. SDK에서 토큰 삭제됨", err)
                callbackContext.error(err.message.toString())
            } else {
                Log.i(TAG, "로그아웃 성공. SDK에서 토큰 삭제됨")
                callbackContext.success()
            }
        }
    }


    /**
     * Shared by both account-login routes in `login`. If the SDK returns neither a token nor an
     * error, neither handler runs and the login callback stays unanswered.
     */
    val accountLoginCallback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
        Log.e(TAG, "뭐여")
        if (error != null) {
            Log.e(TAG, "카카오 계정으로 로그인 실패", error)
            loginErrorHandle(error.message.toString())
        } else if (token != null) {
            Log.i(TAG, "카카오 계정으로 로그인 성공")
            loginResultHandle(token)
        }
    }

    /**
     * Does nothing when no login callback is stored.
     */
    private fun loginErrorHandle(errorMessage: String){
        kakaoContext?.error(errorMessage)
    }

    /**
     * The token is not returned on its own. The profile is requested first, and the tokens are
     * added to the profile fields in a single JSON result.
     */
    private fun loginResultHandle(token: OAuthToken){
        // 사용자 정보 요청 (기본)
        UserApiClient.instance.me { user, error ->
            if (error != null) {
                Log.e(TAG, "사용자 정보 요청 실패", error)
                loginErrorHandle(error.message.toString())
            } else if (user != null) {
                Log.i(TAG, "사용자 정보 요청 성공" +
                        "\n회원번호: ${user.id}" +
                        "\n이메일: ${user.kakaoAccount?.email}" +
                        "\n닉네임: ${user.kakaoAccount?.profile?.nickname}" +
                        "\n프로필사진: ${user.kakaoAccount?.profile?.thumbnailImageUrl}"
                )

                // With org.json, putting a null value removes the key. A user without a nickname
                // therefore gets no "nickname" key at all, not a null one.
                val data = JSONObject()
                    .put("id", user.id)
                    .put("nickname", user.kakaoAccount?.profile?.nickname)
                    .put("email", user.kakaoAccount?.email)
                    .put("profile_image", user.kakaoAccount?.profile?.thumbnailImageUrl)
                    .put("access_token", token.accessToken)
                    .put("refresh_token", token.refreshToken)

                // "status" depends only on whether an email came back. A login with no email still
                // goes to the success callback, but carries "status": "fail".
                if(user.kakaoAccount?.email != null){
                    data.put("status", "success")
                }
                else{
                    data.put("status", "fail")
                }

                // Plugin Callback
                kakaoContext?.success(data)
            }
        }
    }

    /**
     * Flattens the caller's template JSON into the string map the share APIs take. Common keys
     * that are missing become empty strings. The feed and list branches add indexed keys such as
     * "image_url0" for items in an array.
     */
    private fun templateArgs(template: String, feedObj: JSONObject): MutableMap<String, String>{
        val args: MutableMap<String, String> = HashMap()
        args["title"] = if(feedObj.has("title")) feedObj.getString("title") else ""
        args["first_button_title"] =  if(feedObj.has("first_button_title")) feedObj.getString("first_button_title") else ""
        args["first_button_path"] =  if(feedObj.has("first_button_path")) feedObj.getString("first_button_path") else ""
        args["first_button_web_path"] =  if(feedObj.has("first_button_web_path")) feedObj.getString("first_button_web_path") else ""

        if(template == "custom_feed_template"){
            args["content"] = if(feedObj.has("content")) feedObj.getString("content") else ""
            args["logo_url"] = if(feedObj.has("logo_url")) feedObj.getString("logo_url") else ""
            // `getString` in org.json turns a number into text, so a count of 3 becomes "3".
            args["image_count"] = if(feedObj.has("image_count")) feedObj.getString("image_count") else ""
            args["like_count"] = if(feedObj.has("like_count")) feedObj.getString("like_count") else ""
            args["comment_count"] = if(feedObj.has("comment_count")) feedObj.getString("comment_count") else ""
            args["member_name"] = if(feedObj.has("member_name")) feedObj.getString("member_name") else ""
            // These two keys are always sent empty, whatever the caller passes.
            args["share_count"] = ""
            args["view_count"] = ""

            // "images" must be present here, or `getJSONArray` throws. For ["a.png","b.png"] the
            // map gains image_url0 = "a.png" and image_url1 = "b.png".
            feedObj.getJSONArray("images").also {
                for(i:Int in 0 until it.length()){
                    // Each element must already be a JSON string, because the cast throws on
                    // anything else.
                    args["image_url$i"] = it.get(i) as String
                }
            }
        }
        else if (template == "custom_list_template"){
            // At most five items are used. With seven items, the loop stops at i = 5, so only
            // title0 to title4 and their sibling keys are set. Each item must have all five
            // fields, or `getString` throws.
            feedObj.getJSONArray("list").also {
                for(i:Int in 0 until it.length()){
                    if(i>4){
                        break;
                    }
                    val item: JSONObject = it.getJSONObject(i)
                    args["title$i"] = item.getString("title")
                    args["description$i"] = item.getString("description")
                    args["image_url$i"] = item.getString("image_url")
                    args["path$i"] = item.getString("path")
                    args["web_path$i"] = item.getString("web_path")
                }
            }
        }

        return args;
    }

    private fun share(options: JSONArray, callbackContext: CallbackContext) {
        val templateId: Long?
        val opts: JSONObject = options.getJSONObject(0)

        // When both keys are present, the list template is chosen.
        val templateName = when{
            opts.has("custom_list_template") -> "custom_list_template"
            opts.has("custom_feed_template") -> "custom_feed_template"
            else -> ""
        }

        Log.d(TAG, "공유 시작")
        Log.d(TAG, templateName)

        val data = opts.getJSONObject(templateName);
        // Without templateId nothing is shared and the caller gets an error.
        templateId = if(data.has("templateId")) data.getLong("templateId") else null;

        // The argument map is built before the templateId check, so a bad template body throws
        // even when no id is given.
        val argument = templateArgs(templateName, data);


        if(templateId != null){
            // 카카오링크 사용이 가능한지 확인
            if (ShareClient.instance.isKakaoTalkSharingAvailable(cordova.context)) {
                Log.d(TAG, "설치되어 있음")
                // The SDK returns an intent instead of opening KakaoTalk. The plugin starts that
                // intent itself and reports success only after starting it.
                ShareClient.instance.shareCustom(cordova.context, templateId, argument) { sharingResult, error ->
                    if (error != null) {
                        Log.e(TAG, "카카오톡 공유 실패", error)
                        callbackContext.error(error.message.toString())
                    }
                    else if (sharingResult != null) {
                        Log.d(TAG, "카카오톡 공유 성공 ${sharingResult.intent}")
                        ContextCompat.startActivity(cordova.context, sharingResult.intent, null)

                        // 카카오톡 공유에 성공했지만 아래 경고 메시지가 존재할 경우 일부 컨텐츠가 정상 동작하지 않을 수 있습니다.
                        Log.w(TAG, "Warning Msg: ${sharingResult.warningMsg}")
                        Log.w(TAG, "Argument Msg: ${sharingResult.argumentMsg}")
                        callbackContext.success()
                    }
                }

            }
            // 카카오톡 미설치: 웹 공유
            else {
                // Builds a web sharer URL from the same template id and arguments that the app
                // path would use.
                val sharerUrl = WebSharerClient.instance.makeCustomUrl(templateId, argument)

                // 1. CustomTabs으로 웹 브라우저 열기

                // 1.1 CustomTabs으로 웹 브라우저를 열 수 있는 이용 가능한 앱(Native App)을 검색해서 열기
                try {
                    // If no Custom Tabs app exists this throws, and only then is the default
                    // browser tried below.
                    KakaoCustomTabsClient.openWithDefault(cordova.context, sharerUrl)
                    // Success here means the browser page was opened, not that anything was
                    // actually shared.
                    callbackContext.success()
                } catch(e: UnsupportedOperationException) {
                    // CustomTabs으로 웹 브라우저를 열 수 있는 이용 가능한 앱이 단말에 없는 경우

                    // 1.2 디바이스의 기본 브라우저를 확인해서 기본 브라우저로 열기
                    try {
                        // A device with no browser at all gets an error, with nothing opened.
                        KakaoCustomTabsClient.open(cordova.context, sharerUrl)
                        callbackContext.success()
                    } catch (e: ActivityNotFoundException) {
                        // 인터넷 브라우저가 없을 때 예외처리
                        callbackContext.error(e.message.toString())
                    }
                }
            }
        }
        else {
            callbackContext.error("No templateId to share")
        }
    }
}
