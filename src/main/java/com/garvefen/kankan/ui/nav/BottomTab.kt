/*
 * Maps each bottom tab to its route constant and label.
 */
package com.garvefen.kankan.ui.nav

enum class BottomTab(val route: String, val label: String) {
    HOME(Routes.HOME, "首页"),
    RANKING(Routes.RANKING, "排行榜"),
    MINE(Routes.MINE, "我的"),
}
