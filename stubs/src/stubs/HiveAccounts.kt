// Stand-in for the video API's account endpoints (a plain sign-in stand-in): users kept in memory,
// register refuses a taken name, login refuses a wrong password, the token it hands out is checked
// on the user's calls, and history and favourites are kept per user. HiveApi routes to it.
package stubs

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

class HiveAccounts(private val drama: (String) -> JsonObject? = { null }) {
    private class User(val id: Long, val name: String, var password: String) {
        val history = LinkedHashMap<String, JsonObject>()
        val favorites = LinkedHashMap<Int, String>()
    }

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private var nextFavoriteId = 1

    private class Reply(val status: Int, val code: Int, val msg: String = "", val data: JsonElement? = null)

    /** The videoDramaIds of [name]'s cloud history. */
    @Synchronized fun historyIds(name: String): Set<String> = users[name]?.history?.keys?.toSet().orEmpty()

    /** Answers an account endpoint with a JSON envelope; null for any other path. */
    fun respond(request: RecordedRequest): MockResponse? {
        val params = request.url.queryParameterNames.associateWith { request.url.queryParameter(it).orEmpty() }
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        val reply = reply(request.url.encodedPath, params, body, request.headers["token"]) ?: return null
        val envelope = buildJsonObject {
            put("code", reply.code)
            put("msg", reply.msg)
            reply.data?.let { put("data", it) }
        }
        return MockResponse.Builder().code(reply.status).setHeader("Content-Type", "application/json")
            .body(envelope.toString()).build()
    }

    @Synchronized
    private fun reply(path: String, params: Map<String, String>, body: JsonObject?, token: String?): Reply? {
        val p = path.trimStart('/')
        when (p) {
            "api/ex/v3/user/register", "api/ex/v3/user/login" -> {
                val name = body?.get("username")?.jsonPrimitive?.content.orEmpty().trim()
                val password = body?.get("password")?.jsonPrimitive?.content.orEmpty()
                if (name.isEmpty() || password.isEmpty()) return Reply(200, 400, "用户名和密码不能为空")
                val user = if (p.endsWith("register")) {
                    if (name in users) return Reply(200, 400, "用户名已存在")
                    User(users.size + 1L, name, password).also { users[name] = it }
                } else {
                    users[name]?.takeIf { it.password == password } ?: return Reply(200, 400, "用户名或密码错误")
                }
                val issued = UUID.randomUUID().toString()
                tokens[issued] = user
                return Reply(200, 200, data = buildJsonObject { put("user", userJson(user, issued)) })
            }
        }
        val known = p in setOf(
            "api/v2/user/getUserInfo", "api/user/editUser.do", "api/v3/favorites/getFavorites",
            "api/v3/favorites/addFavorite", "api/v3/favorites/deleteFavorite", "api/ex/v3/user/history",
            "api/ex/v3/user/syncHistory", "api/ex/v3/user/deleteHistory",
        )
        if (!known) return null
        val user = token?.let { tokens[it] } ?: return Reply(401, 401, "登录已失效")
        return when (p) {
            "api/v2/user/getUserInfo" -> Reply(200, 200, data = userJson(user, null))
            "api/user/editUser.do" -> {
                user.password = params["password"].orEmpty().ifEmpty { return Reply(200, 400, "密码不能为空") }
                Reply(200, 200, data = JsonObject(emptyMap()))
            }
            "api/v3/favorites/getFavorites" -> Reply(200, 200, data = JsonArray(user.favorites.map { (id, vodId) ->
                JsonObject((drama(vodId) ?: buildJsonObject { put("id", vodId.toIntOrNull() ?: 0) }) + ("favoriteId" to JsonPrimitive(id)))
            }))
            "api/v3/favorites/addFavorite" -> {
                val vodId = params["vodId"].orEmpty()
                val id = user.favorites.entries.firstOrNull { it.value == vodId }?.key
                    ?: nextFavoriteId++.also { user.favorites[it] = vodId }
                Reply(200, 200, data = JsonPrimitive(id.toString()))
            }
            "api/v3/favorites/deleteFavorite" -> {
                params["favoriteIds"].orEmpty().split(',').forEach { user.favorites.remove(it.trim().toIntOrNull()) }
                Reply(200, 200)
            }
            "api/ex/v3/user/history" -> Reply(200, 200, data = JsonArray(
                if (params["username"] == user.name) user.history.values.toList() else emptyList()
            ))
            "api/ex/v3/user/syncHistory" -> {
                val row = body ?: return Reply(200, 400, "缺少历史记录")
                user.history[row["videoDramaId"]?.jsonPrimitive?.content.orEmpty()] = row
                Reply(200, 200)
            }
            else -> {
                val ids = params["videoDramaIds"]?.split(',')?.map { it.trim() }
                if (ids == null) user.history.clear() else ids.forEach { user.history.remove(it) }
                Reply(200, 200)
            }
        }
    }

    private fun userJson(user: User, token: String?) = buildJsonObject {
        put("id", user.id)
        put("username", user.name)
        put("nickname", user.name)
        if (token != null) put("token", token)
    }
}
