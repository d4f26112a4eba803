package com.garvefen.kankan.feature.player

import com.garvefen.kankan.core.domain.AccountState

/** True when the account state is not currently syncing. */
internal suspend fun isNotSyncing(state: AccountState): Boolean = !state.syncing
