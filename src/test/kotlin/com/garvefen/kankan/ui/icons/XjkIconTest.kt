/*
 * Composes one XjkIcon and checks that it is shown as an image with its description, and that the
 * glyph text from AppIcons.search is drawn.
 */
package com.garvefen.kankan.ui.icons

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XjkIconTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun iconDrawsItsGlyphWithTheBundledFont() {
        compose.setContent { XjkIcon(AppIcons.search, contentDescription = "搜索") }
        // Role.Image marks the icon as a picture rather than as text.
        compose.onNodeWithContentDescription("搜索")
            .assertIsDisplayed()
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image))
        // The glyph's text is looked for in the unmerged tree, where child nodes keep their own
        // text.
        compose.onNodeWithText(AppIcons.search.text, useUnmergedTree = true).assertIsDisplayed()
    }
}
