// Stand-in for the Kakao SDK, which no registry serves: the intent that opens KakaoTalk to share.
package com.kakao.sdk.share.model

import android.content.Intent

class SharingResult(val intent: Intent, val warningMsg: Map<String, String>, val argumentMsg: Map<String, String>)
