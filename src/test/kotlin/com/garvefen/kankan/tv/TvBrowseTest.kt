package com.garvefen.kankan.tv

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.garvefen.kankan.core.network.EndpointSettings
import com.garvefen.kankan.core.update.UpdateController
import com.garvefen.kankan.feature.ScreenTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-television")
class TvBrowseTest : ScreenTest() {
    @Test
    fun railLeadsFromHomeLanesToACategoryFilterAndTheRanking() {
        // The silent update check asks the stand-in (no manifest there), not the built-in address.
        context.getSharedPreferences(EndpointSettings.PREFS, 0).edit().putString(UpdateController.KEY_UPDATE_URL, "${api.base}/update.json").commit()
        compose.setContent { TvAppRoot(container, rememberNavController()) }
        waitFor("热播电影")
        compose.onNodeWithText("电影").performClick()
        waitFor("最热")
        compose.onNodeWithText("最热").performClick()
        waitFor("时间旅人")
        compose.onNodeWithText("排行榜").performClick()
        waitFor("分类热度榜 · 每日更新")
    }
}
