/*
 * Drives the login screen end to end against the account service in the container that ScreenTest
 * builds. It registers a user through the form, logs out, then logs back in. A counter checks that
 * onLoggedIn fires once for each successful sign-in, and the account state read from the container
 * confirms the session after each step.
 */
package com.garvefen.kankan.feature.account

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garvefen.kankan.feature.ScreenTest
import com.garvefen.kankan.ui.theme.XjkTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginScreenTest : ScreenTest() {
    @Test
    fun registerLogOutAndLogInThroughTheScreen() {
        // Counts onLoggedIn calls: it must read 1 after registering and 2 after the later login,
        // so no callback fires on logout.
        var loggedIn = 0
        compose.setContent { XjkTheme { LoginScreen(container.account, onBack = {}, onLoggedIn = { loggedIn++ }) } }
        compose.onNodeWithText("注册").performClick()
        compose.onNodeWithText("用户名").performTextInput("mei")
        compose.onNodeWithText("密码").performTextInput("secret1")
        compose.onNodeWithText("确认密码").performTextInput("secret1")
        compose.onNodeWithText("注册并登录").performClick()
        waitFor("退出登录")
        assertEquals(1, loggedIn)
        compose.onNodeWithText("退出登录").performClick()
        // The username field coming back shows that logout returned the screen to the login form.
        waitFor("用户名")
        assertFalse(container.account.state.value.loggedIn)
        // Only the password is typed here, yet accountId is asserted as mei below, so the login
        // relies on the username the screen still holds from registering.
        compose.onNodeWithText("密码").performTextInput("secret1")
        // The text 登录 matches more than one node at this point, so onLast clicks the last match.
        compose.onAllNodesWithText("登录").onLast().performClick()
        waitFor("退出登录")
        assertEquals(2, loggedIn)
        assertEquals("mei", container.account.state.value.accountId)
    }
}
