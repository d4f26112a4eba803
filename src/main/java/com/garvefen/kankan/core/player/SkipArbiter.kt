/*
 * Prevents one loaded episode from triggering automatic advancing more than once, and only trusts
 * end-of-episode checks for the episode that is actually loaded. Call onLoaded after each load,
 * check canAutoAdvance before advancing, then call markAdvanced. reset clears the key, so both
 * checks stay false until the next onLoaded.
 */
package com.garvefen.kankan.core.player

/**
 * 自动切集仲裁：记录"当前真正加载的集"，仅在其状态上允许判结尾，且每代最多触发一次自动推进。
 *
 * 仅维护三个标量，对外暴露 can* 谓词与回调，便于纯函数单测。
 */
class SkipArbiter {
    /** 当前真正加载集的键；空串=尚无已加载集。 */
    var loadedEpisodeKey: String = ""
        /**
         * Set only by onLoaded and reset.
         */
        private set

    /** 代次：每次 onLoaded 自增。 */
    var generation: Int = 0
        /**
         * Only increases. reset does not change it.
         */
        private set

    /** 已触发自动推进的代次；等于 generation 即本代已切过一次。 */
    private var advancedGeneration: Int = Int.MIN_VALUE

    /** 某集加载完成后调用：该集成为可信状态。 */
    fun onLoaded(episodeKey: String) {
        loadedEpisodeKey = episodeKey
        // Once generation moves on, a mark left by an earlier load no longer matches it, so the
        // new episode can advance again.
        generation++
    }

    /** 清空状态：之后 can* 返回 false，直至下次 onLoaded。 */
    fun reset() {
        loadedEpisodeKey = ""
        // With the key empty, canJudge returns false no matter what key the state passes in.
        advancedGeneration = Int.MIN_VALUE
    }

    /** 非切换中，且已加载集与状态中的集一致时才可信。 */
    fun canJudge(
        stateEpisodeKey: String,
        switching: Boolean,
    ): Boolean = !switching && loadedEpisodeKey.isNotEmpty() && loadedEpisodeKey == stateEpisodeKey

    /** 执行自动推进前的核对：状态可信 && 本代尚未自动切过一次。 */
    fun canAutoAdvance(
        stateEpisodeKey: String,
        switching: Boolean,
    ): Boolean = canJudge(stateEpisodeKey, switching) && advancedGeneration != generation

    /** 自动推进已触发：标记本代已切，防止重复推进。 */
    fun markAdvanced() {
        // This holds until the next onLoaded raises generation.
        advancedGeneration = generation
    }

    /**
     * For example, source "a" with episode 3 gives "a/3". This matches the key format that state
     * checks use.
     */
    companion object {
        /** 由源键与集序号组成集键。 */
        fun episodeKey(
            sourceKey: String,
            episodeIndex: Int,
        ): String = "$sourceKey/$episodeIndex"
    }
}
