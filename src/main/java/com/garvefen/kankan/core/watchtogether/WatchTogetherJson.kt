/*
 * Json settings the watch-together socket's parse uses for each frame line.
 */
package com.garvefen.kankan.core.watchtogether

import kotlinx.serialization.json.Json

/** 一起看协议用的 Json：忽略未知字段、宽松解析、非法值回退默认值。 */
val watchTogetherJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}
