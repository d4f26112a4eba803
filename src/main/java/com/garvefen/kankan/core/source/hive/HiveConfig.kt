package com.garvefen.kankan.core.source.hive

/**
 * Hive 端点常量。
 */
object HiveConfig {

    /** 对象存储基址的设置键（EndpointSettings）；为空时不做基址发现。 */
    const val KEY_OSS_BASE = "hive_oss_base"

    /**
     * 基址发现文件（`{"enabled":true,"domain":"http://…"}`），按序尝试；路径接在 [KEY_OSS_BASE] 之后。
     */
    val OSS_URLS: List<String> = listOf("/oss/hive.json")

    /** 受保护 JSON 端点；首个为首页装修 / 分类树。 */
    val SECURE_JSON_PATHS: List<String> = listOf("/api/ex/v3/home/cateTree")
}
