/*
 * Calls container.account.logout() inside runCatching, so no thrown error reaches the caller.
 */
package com.garvefen.kankan.tv.library

import com.garvefen.kankan.di.AppContainer

/** 退出登录；失败忽略。 */
internal suspend fun logoutAccount(container: AppContainer) {
    runCatching { container.account.logout() }
}
