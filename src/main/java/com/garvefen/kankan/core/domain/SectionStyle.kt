package com.garvefen.kankan.core.domain

/** 条目展示样式（宫格 / 单行）。 */
enum class SectionStyle { GRID, ROW }
