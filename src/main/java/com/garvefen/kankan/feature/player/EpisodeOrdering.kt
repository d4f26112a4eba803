package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.Episode

/**
 * Default order of the episode list: ascending when the current episode sits in the
 * *first half* of the list, descending when it sits in the *second half*. Lists with at
 * most one episode, or where the current episode isn't found, default to ascending.
 */
internal fun defaultEpisodeAscending(episodes: List<Episode>, currentIndex: Int): Boolean {
  if (episodes.size <= 1) return true
  // Matches on Episode.index, not on list position.
  val position = episodes.indexOfFirst { it.index == currentIndex }
  if (position < 0) return true
  // With 5 episodes the cut is 3, so positions 0 to 2 are ascending; with 4 episodes it is 2.
  return position < (episodes.size + 1) / 2
}
