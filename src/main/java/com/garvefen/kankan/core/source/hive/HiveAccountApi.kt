/*
 * Wraps the Hive account, favorites and history endpoints over HiveHttp.plainEnvelope, sending
 * either a parameter map or a JSON POST body and reading the envelope's "data" field. login and
 * register both go through auth, which takes a token from data.user or from data itself and throws
 * a REMOTE-stage HiveException when none is found. List reads accept "data" as a bare array or as
 * an object holding "list" or "data". Calls whose username or ids are blank return early without a
 * request.
 */
package com.garvefen.kankan.core.source.hive

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Hive 站**账号体系** + 服务端收藏/历史：
 * 注册/登录拿 token → 用户信息 / 改密码 / 同步历史 / 拉取历史 / 服务端收藏。
 *
 * 全部复用 [HiveHttp.plainEnvelope]（明文 JSON 信封）。
 */
class HiveAccountApi(private val http: HiveHttp) {

    private companion object {
        /**
         * Keys are tried in this order and the first non-blank value wins, so if both "token" and
         * "str" are set, "token" is returned.
         */
        val TOKEN_KEYS = listOf("token", "accessToken", "access_token", "str")
    }

    /**
     * data is the raw "data" object, so callers can read more than the token. Because a blank
     * token throws first, it is never null when a result is returned.
     */
    data class LoginResult(val token: String, val data: JsonObject?)

    /** 用户名+密码登录，拿到 token。 */
    suspend fun login(username: String, password: String): LoginResult =
        auth("api/ex/v3/user/login", username, password)

    /** 注册，同样返回 token。 */
    suspend fun register(username: String, password: String): LoginResult =
        auth("api/ex/v3/user/register", username, password)

    private suspend fun auth(path: String, username: String, password: String): LoginResult {
        /**
         * buildJsonObject escapes quotes or other special characters in the credentials, which
         * string concatenation would not.
         */
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString()
        val env = http.plainEnvelope(path, body = body, method = "POST")
        val data = env["data"] as? JsonObject
        val token = pickToken(data)
        if (token.isBlank())
            throw HiveException(
                stage = HiveException.Stage.REMOTE,
                message = "登录失败：服务端没有返回 token"
            )
        return LoginResult(token, data)
    }

    /**
     * Returns "" rather than null so auth needs only one blank check. data.user is searched before
     * data, so {"user":{"token":"a"},"token":"b"} yields "a".
     */
    private fun pickToken(data: JsonObject?): String {
        if (data == null) return ""
        // 先查 data.user，再查 data 本身。
        (data["user"] as? JsonObject)?.let { u ->
            for (k in TOKEN_KEYS) {
                // A JSON null gives "" and is skipped. An object or array under a token key makes
                // jsonPrimitive throw instead.
                val v = u[k]?.jsonPrimitive?.contentOrNull ?: ""
                if (v.isNotBlank()) return v
            }
        }
        for (k in TOKEN_KEYS) {
            val v = data[k]?.jsonPrimitive?.contentOrNull ?: ""
            if (v.isNotBlank()) return v
        }
        return ""
    }

    /** 当前登录用户信息。 */
    suspend fun userInfo(): JsonObject? =
        http.plainEnvelope("/api/v2/user/getUserInfo")["data"] as? JsonObject

    /** 改密码。 */
    suspend fun editPassword(newPassword: String): JsonObject? =
        http.plainEnvelope("/api/user/editUser.do", mapOf("password" to newPassword))["data"] as? JsonObject

    // 收藏 / 历史（server 版）
    /** 服务端收藏列表。 */
    suspend fun favorites(page: Int = 1, pageSize: Int = 50): JsonArray? {
        val env = http.plainEnvelope(
            "/api/v3/favorites/getFavorites",
            mapOf("page" to page.toString(), "pagesize" to pageSize.toString())
        )
        // A JsonObject is searched for "list" first, then "data". A string, number or missing
        // field gives null.
        return when (val d = env["data"]) {
            is JsonArray -> d
            is JsonObject -> (d["list"] as? JsonArray) ?: (d["data"] as? JsonArray)
            else -> null
        }
    }

    /** 服务端加收藏；返回服务端给出的 id。 */
    suspend fun addFavorite(vodId: String): String {
        val d = http.plainEnvelope("/api/v3/favorites/addFavorite", mapOf("vodId" to vodId))["data"]
        // The id may come as a bare primitive or inside {"id":...}. Any other shape, or a missing
        // id, yields "" rather than null.
        return when (d) {
            is JsonPrimitive -> d.contentOrNull.orEmpty()
            is JsonObject -> d["id"]?.jsonPrimitive?.contentOrNull.orEmpty()
            else -> ""
        }
    }

    /** 服务端删收藏（[favoriteIds] 逗号分隔，空串时不请求）。 */
    suspend fun deleteFavorite(favoriteIds: String) {
        // Blank input skips the request entirely.
        if (favoriteIds.isBlank()) return
        http.plainEnvelope("/api/v3/favorites/deleteFavorite", mapOf("favoriteIds" to favoriteIds))
    }

    // 历史
    /** 服务端历史（`username` 为空时返回 null）。 */
    suspend fun history(username: String): JsonArray? {
        // Same shape handling as favorites, but a blank username returns null before any request.
        if (username.isBlank()) return null
        val env = http.plainEnvelope("/api/ex/v3/user/history", mapOf("username" to username))
        return when (val d = env["data"]) {
            is JsonArray -> d
            is JsonObject -> (d["list"] as? JsonArray) ?: (d["data"] as? JsonArray)
            else -> null
        }
    }

    /** 同步一条历史到服务端。 */
    suspend fun syncHistory(
        username: String, currTimeSec: Int, updateTime: String,
        videoId: String, videoDramaId: Int, videoUrl: String, videoName: String,
        videoType: Int, videoSession: Int, videoPart: Int, videoCover: String
    ) {
        val body = buildJsonObject {
            put("username", username)
            // currTimeSec is put as a JSON number, not a string.
            put("currTime", currTimeSec)
            put("updateTime", updateTime)
            put("videoId", videoId)
            put("videoDramaId", videoDramaId)
            put("videoUrl", videoUrl)
            put("videoName", videoName)
            put("videoType", videoType)
            put("videoSession", videoSession)
            put("videoPart", videoPart)
            put("videoCover", videoCover)
        }.toString()
        http.plainEnvelope("/api/ex/v3/user/syncHistory", body = body, method = "POST")
    }

    /** 删服务端历史（[videoDramaIds] 逗号分隔，为空时只带 username）。 */
    suspend fun deleteHistory(username: String, videoDramaIds: String = "") {
        if (username.isBlank()) return
        // A mutable map is used so that "videoDramaIds" is added only when non-blank and otherwise
        // left out of the request.
        val p = mutableMapOf<String, String>()
        p["username"] = username
        if (videoDramaIds.isNotBlank()) p["videoDramaIds"] = videoDramaIds
        http.plainEnvelope("/api/ex/v3/user/deleteHistory", p)
    }
}
