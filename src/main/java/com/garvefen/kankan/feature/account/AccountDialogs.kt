/*
 * Shows a dialog where the user types a new password twice, then calls
 * AccountRepository.changePassword in a coroutine. The password length and the match between the
 * two fields are checked before any request. Four remembered states drive the UI: the two field
 * values, loading and error. submit reads and writes them, and loading disables both buttons and
 * blocks dismissal. On success the dialog only reports a message through onSuccess and leaves
 * closing to the caller; on failure it shows the error inline and stays open.
 */
package com.garvefen.kankan.feature.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvefen.kankan.core.domain.AccountException
import com.garvefen.kankan.core.domain.AccountRepository
import com.garvefen.kankan.ui.theme.Xjk
import kotlinx.coroutines.launch

/** 修改密码：二次输入密码，长度 6-12。 */
@Composable
fun ChangePasswordDialog(
    account: AccountRepository,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit,
) {
    // The scope is tied to this composition, so a pending change request is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // True while a request is in flight; it disables both buttons, ignores outside dismissal and
    // makes submit a no-op.
    var loading by remember { mutableStateOf(false) }
    // Null means no error line is rendered.
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Ignores a second submit while the first request is still running.
        if (loading) return
        // 长度校验前置：不符直接拦截，不发请求。
        if (newPassword.length !in MIN_PASSWORD_LENGTH..MAX_PASSWORD_LENGTH) {
            // The range is inclusive: 5 or 13 characters are rejected here, while 6 and 12 pass.
            error = "密码长度需为 $MIN_PASSWORD_LENGTH-$MAX_PASSWORD_LENGTH 位"
            return
        }
        // Checked only after the length check, so a short, mismatched pair shows the length
        // message first.
        if (newPassword != confirmPassword) {
            error = "两次输入的新密码不一致"
            return
        }
        loading = true
        // Clears any earlier error before the request, so a stale message is not shown beside the
        // spinner.
        error = null
        scope.launch {
            runCatching { account.changePassword(newPassword) }
                .onSuccess {
                    // Reset before the callback so the buttons are usable again if the caller
                    // keeps the dialog open.
                    loading = false
                    onSuccess("密码已修改")
                }.onFailure { e ->
                    loading = false
                    // An AccountException with a null or blank message falls back to the generic
                    // text; any other throwable shows its message, or its class name when the
                    // message is null.
                    error = when (e) {
                        is AccountException ->
                            e.message?.takeIf { it.isNotBlank() } ?: "修改失败，请稍后重试"
                        else -> "修改失败：${e.message ?: e.javaClass.simpleName}"
                    }
                }
        }
    }

    // A back press or outside tap does nothing while loading, so the request cannot be abandoned
    // mid-flight from the UI.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        containerColor = Xjk.bg,
        title = { Text("修改密码", color = Xjk.textPrimary) },
        text = {
            Column {
                Text(
                    "新密码 $MIN_PASSWORD_LENGTH-$MAX_PASSWORD_LENGTH 位，修改后请用新密码重新登录",
                    color = Xjk.textTertiary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(12.dp))
                PasswordField(newPassword, { newPassword = it }, "新密码")
                Spacer(Modifier.height(10.dp))
                PasswordField(confirmPassword, { confirmPassword = it }, "确认新密码")
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Xjk.error, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { submit() }, enabled = !loading) {
                // The spinner replaces the save label for the length of the request.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = Xjk.brand,
                    )
                } else {
                    Text("保存", color = Xjk.brand)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
        },
    )
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    // The text is masked by PasswordVisualTransformation; the value lives in the caller's state
    // and each edit is written back through onChange.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        label = { Text(label, fontSize = 13.sp) },
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Xjk.textPrimary,
            unfocusedTextColor = Xjk.textPrimary,
            focusedContainerColor = Xjk.surface,
            unfocusedContainerColor = Xjk.surface,
            cursorColor = Xjk.brand,
            focusedBorderColor = Xjk.brand,
            unfocusedBorderColor = Xjk.divider,
            focusedLabelColor = Xjk.brand,
            unfocusedLabelColor = Xjk.textSecondary,
        ),
    )
}

/**
 * Inclusive bounds used both for validation and for the hint and error texts.
 */
private const val MIN_PASSWORD_LENGTH = 6
private const val MAX_PASSWORD_LENGTH = 12
