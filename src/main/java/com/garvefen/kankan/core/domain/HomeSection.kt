/*
 * One titled section of videos, with section style defaulting to GRID plus card style, row limit,
 * expandability and more text.
 */
package com.garvefen.kankan.core.domain

data class HomeSection(
    val id: String,
    val title: String,
    val style: SectionStyle = SectionStyle.GRID,
    val items: List<Video> = emptyList(),
    val expandable: Boolean = false,
    val cardStyle: Int = 1,
    val maxRow: Int = 1,
    val moreText: String = "",
)
