/*
 * Holds one focus requester for each focusable player control, so the screen can move focus
 * between them; forPanel picks the requester for a side panel's button.
 */
package com.garvefen.kankan.tv.player

import androidx.compose.ui.focus.FocusRequester

class TvPlayerFocusSet {
    val root = FocusRequester()
    val playPause = FocusRequester()
    val progress = FocusRequester()
    val back = FocusRequester()
    val favorite = FocusRequester()
    val watchTogether = FocusRequester()
    val prevEpisode = FocusRequester()
    val nextEpisode = FocusRequester()
    val episodes = FocusRequester()
    val sources = FocusRequester()
    val speed = FocusRequester()
    val introOutro = FocusRequester()
    val danmaku = FocusRequester()
    val synopsis = FocusRequester()
    val refresh = FocusRequester()

    /**
     * The when covers all six panels with no else branch, so adding a TvPlayerPanel value fails to
     * compile until it is mapped to a requester here.
     */
    fun forPanel(panel: TvPlayerPanel): FocusRequester =
        when (panel) {
            TvPlayerPanel.EPISODES -> episodes
            TvPlayerPanel.SOURCES -> sources
            TvPlayerPanel.SPEED -> speed
            TvPlayerPanel.INTRO_OUTRO -> introOutro
            TvPlayerPanel.DANMAKU -> danmaku
            TvPlayerPanel.SYNOPSIS -> synopsis
        }
}
