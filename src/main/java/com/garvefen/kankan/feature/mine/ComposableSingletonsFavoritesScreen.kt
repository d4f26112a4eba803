/*
 * Holds fixed composable content for the favorites screen: remove and cancel button labels with
 * RowScope receivers, plus an unfavorite dialog title. The remove label uses the Material error
 * color.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 收藏页中不捕获外部状态的可组合 lambda。 */
internal val favoritesRemoveLabel: @Composable RowScope.() -> Unit = { Text("移除", color = MaterialTheme.colorScheme.error) }
internal val favoritesCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
internal val favoritesUnfavoriteTitle: @Composable () -> Unit = { Text("取消收藏") }
