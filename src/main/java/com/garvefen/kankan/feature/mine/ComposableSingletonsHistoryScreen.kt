/*
 * Defines top-level composable lambdas with fixed content for the watch history screen. Button
 * labels take RowScope receivers, dialog titles and text take none, and the list footer takes a
 * LazyItemScope receiver. None of them read outer state, so callers pass the same instances on
 * every recomposition.
 */
package com.garvefen.kankan.feature.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvefen.kankan.ui.theme.Xjk

/** 观看历史页中不捕获外部状态的可组合 lambda。 */
internal val historyClearLabel: @Composable RowScope.() -> Unit = { Text("清空", color = MaterialTheme.colorScheme.error) }
internal val historyCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
internal val historyClearDialogTitle: @Composable () -> Unit = { Text("清空观看历史") }
internal val historyClearDialogText: @Composable () -> Unit = { Text("清空后无法恢复，确定要删除全部观看记录吗？", color = Xjk.textSecondary) }
/**
 * Adds 24 dp of empty space as a lazy list item, so the last history entry sits clear of the
 * list's bottom edge.
 */
internal val historyListFooter: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
internal val historyClearAllLabel: @Composable RowScope.() -> Unit = { Text("清空", color = MaterialTheme.colorScheme.error) }
