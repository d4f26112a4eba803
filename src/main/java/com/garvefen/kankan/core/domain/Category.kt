package com.garvefen.kankan.core.domain

data class Category(
    val id: Int,
    val title: String,
    val typeId: Int? = null,
    /**
     * 1 = regular category (default).
     * 2 = decorated category.
     */
    val mode: Int = 1,
    /**
     * Defaults to 3.
     */
    val columnCount: Int = 3,
    val icon: String = "",
) {
    /**
     * Only mode 2 is decorated; any other value counts as regular.
     */
    val isDecorated: Boolean get() = mode == 2
}
