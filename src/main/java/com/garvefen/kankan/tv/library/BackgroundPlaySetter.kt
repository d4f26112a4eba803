/*
 * Returns setBackgroundPlay bound to the given view model as a function reference.
 */
package com.garvefen.kankan.tv.library

import com.garvefen.kankan.feature.mine.SettingsViewModel

private fun backgroundPlaySetter(viewModel: SettingsViewModel) =
    viewModel::setBackgroundPlay
