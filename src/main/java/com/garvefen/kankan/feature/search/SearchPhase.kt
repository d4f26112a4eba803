/*
 * Names three search phases, declared in the order HOT, SUGGEST, RESULTS.
 */
package com.garvefen.kankan.feature.search

enum class SearchPhase { HOT, SUGGEST, RESULTS }
