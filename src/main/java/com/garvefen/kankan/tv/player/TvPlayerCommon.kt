package com.garvefen.kankan.tv.player

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.launch

/**
 * composed gives each use site its own requester and coroutine scope.
 */
fun Modifier.bringIntoViewOnFocus(): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    this
        .bringIntoViewRequester(requester)
        .onFocusChanged { state ->
            if (state.isFocused) {
                // bringIntoView suspends; this scope is cancelled when the element leaves
                // composition.
                scope.launch {
                    // 滚动只是偏好，bring-into-view 失败时忽略异常。
                    runCatching { requester.bringIntoView() }
                }
            }
        }
}
