/*
 * Holds reusable composable text lambdas for account dialogs: a cancel label in the secondary
 * color and a change-password label in the primary color.
 */
package com.garvefen.kankan.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvefen.kankan.ui.theme.Xjk

/** Shared slot lambdas for the account dialogs. */
object AccountDialogLambdas {
    /**
     * The RowScope receiver lets this label fill slots typed as row content; the label below has
     * no receiver.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消", color = Xjk.textSecondary) }
    internal val changePasswordLabel: @Composable () -> Unit = { Text("修改密码", color = Xjk.textPrimary) }
}
