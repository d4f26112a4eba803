/*
 * Models the on-screen keyboard keys. A letter key carries its own label, while delete, clear,
 * space and search are single objects with fixed Chinese labels.
 */
package com.garvefen.kankan.tv.search

internal sealed interface SoftKey {
    val label: String

    data class Letter(override val label: String) : SoftKey

    object Delete : SoftKey {
        override val label: String = "删除"
    }

    object Clear : SoftKey {
        override val label: String = "清空"
    }

    object Space : SoftKey {
        override val label: String = "空格"
    }

    object Search : SoftKey {
        override val label: String = "搜索"
    }
}
