// Stand-in for the Kakao SDK, which no registry serves: the tokens of a signed-in account.
package com.kakao.sdk.auth.model

data class OAuthToken(val accessToken: String, val refreshToken: String)
