/*
 * Maps known server error_code values to named signature failures. of() scans the entries and
 * returns null for any other code, such as 0.
 */
package com.garvefen.kankan.core.network

/**
 * 签名被拒时服务端在响应信封 `error_code` 里返回的编号。
 * 把它结构化，失败日志/异常才说得清症结。
 */
enum class SignatureIssue(val code: Int, val description: String) {
    MissingParameter(1, "缺少必要参数（没有带签名头）"),
    AppNotRegistered(2, "应用未注册或已禁用（x-aid 不对）"),
    Expired(4, "签名已过期（设备时钟偏差过大？）"),
    Invalid(5, "签名不匹配（算法或常量不对）"),
    ;

    companion object {
        fun of(errorCode: Int): SignatureIssue? = entries.firstOrNull { it.code == errorCode }
    }
}
