/*
 * Carries an account failure with a Kind tag, so callers branch on the category rather than
 * parsing the message text.
 */
package com.garvefen.kankan.core.domain

/**
 * 账号相关的类型化异常，覆盖登录/注册/注销/同步多种错误语义。
 *
 * [Kind.Expired] / [Kind.NotLoggedIn] 视作"需重新登录"。
 */
class AccountException(
    val kind: Kind,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    enum class Kind { Network, Timeout, Credential, Expired, NotLoggedIn, Remote, Parse }

    /** 是否表示用户需要重新登录（token 失效或未登录）。 */
    val needLogin: Boolean get() = kind == Kind.Expired || kind == Kind.NotLoggedIn
}
