// Stand-in for the Kakao SDK, which no registry serves: a Kakao account as `me` hands it back.
package com.kakao.sdk.user.model

data class User(val id: Long?, val kakaoAccount: Account?)

data class Account(val email: String?, val profile: Profile?)

data class Profile(val nickname: String?, val thumbnailImageUrl: String?)
