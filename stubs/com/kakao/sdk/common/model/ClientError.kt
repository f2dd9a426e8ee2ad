// Stand-in for the Kakao SDK, which no registry serves: an error raised on the client side.
package com.kakao.sdk.common.model

enum class ClientErrorCause { Cancelled, Unknown }

class ClientError(val reason: ClientErrorCause, message: String) : Exception(message)
