package com.garvefen.kankan.feature.home

import com.garvefen.kankan.core.domain.ContinueWatching

/** Click handler of a continue-watching card: resumes the entry's video at its source and episode. */
internal class ContinueWatchingResume(
  private val onResumePlay: (String, String, Int) -> Unit,
  private val watching: ContinueWatching,
) : () -> Unit {
  override fun invoke() {
    // All three arguments are positional and two are Strings. Swapping the id and the source key
    // would still compile.
    onResumePlay(
        watching.video.id,
        watching.sourceKey,
        watching.episodeIndex,
    )
  }
}
