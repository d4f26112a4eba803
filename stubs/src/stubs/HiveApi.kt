// Stand-in for the video API ("Hive") that core/source/hive talks to: base discovery file, category
// tree with the home decoration, filters, category paging, ranking, search, detail and play address
// (protobuf replies wrapped in ProtoApiResult, field numbers in declaration order), second-level key
// and server config with `app.config.danmu`. All answers are worked out from the catalogue in
// stubs/data/hive/catalogue.json; play addresses point at this server's /media/ files (MediaFiles).
// Parameters arrive as query parameters, the login token in the `token` header. The account
// endpoints are answered by [HiveAccounts].
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

class HiveApi : AutoCloseable {
    private val data = Json.parseToJsonElement(resource("catalogue.json")).jsonObject
    private val videos = data.getValue("videos").jsonArray.map { it.jsonObject }
    private val lines = data.getValue("lines").jsonObject
    private val server = StubServer(::route)

    val base: String get() = server.base

    /** Paths switched off: protobuf ones answer code 100016, the others HTTP 503. */
    val switchedOff = mutableSetOf<String>()

    /** Address of the third-party danmaku service, put in `app.config.danmu` where it says {danmu}. */
    var danmuUrl = ""

    /** The `danmu` block of `app.config.danmu`. */
    var danmu: JsonObject = data.getValue("config").jsonArray.first { it.str("keyName") == DANMU_KEY }
        .jsonObject.getValue("keyValue").jsonObject.getValue("danmu").jsonObject

    /** The account endpoints (a plain sign-in stand-in); favourites list the catalogue's dramas. */
    val accounts = HiveAccounts { id -> videos.firstOrNull { it.str("id") == id }?.let(::dramaJson) }

    /** Handlers by path. */
    val routes: MutableMap<String, (RecordedRequest) -> MockResponse> = mutableMapOf(
        "/oss/hive.json" to { _ -> json("""{"enabled":true,"domain":"$base"}""") },
        "/api/ex/v3/home/cateTree" to { _ -> json(tabs().toString()) },
        "/api/ex/v3/drama/typeExtend" to { r -> envelope(data.getValue("filters").jsonObject[r.q("cate")] ?: JsonObject(emptyMap())) },
        "/api/ex/v3/ranking/rankList" to { _ -> envelope(data.getValue("ranks")) },
        "/api/v2/config/getConfigList.do" to { _ -> envelope(configList()) },
        "/api/danmu/getMovieDanmuList.do" to { _ -> envelope(JsonArray(emptyList())) },
        "/api/proto/v5/secondLevel/publicKey" to { _ ->
            val parts = Pb()
            data.getValue("publicKey").jsonArray.forEachIndexed { i, p -> parts.msg(1, Pb().int(1, i + 1L).str(2, p.jsonPrimitive.content)) }
            proto(parts)
        },
        "/api/proto/v5/drama/category" to { r -> proto(page(filtered(r), r)) },
        "/api/proto/v5/drama/search" to { r ->
            val key = r.q("searchKeys").orEmpty()
            proto(page(videos.filter { v -> listOf("name", "actor", "director").any { key in v.str(it) } }, r))
        },
        "/api/proto/v5/rank/dramaList" to { r ->
            val rank = data.getValue("ranks").jsonArray.map { it.jsonObject }.first { it.str("id") == r.q("id") }
            proto(page(videos.filter { it.str("type") == rank.str("cate") }.sortedByDescending { it.num(rank.str("by")) }, r))
        },
        "/api/proto/v5/drama/getDetail" to { r ->
            videos.firstOrNull { it.str("id") == r.q("id") }?.let { proto(drama(it, withVideos = true)) } ?: proto(null, 404, "no such drama")
        },
        "/api/proto/v5/videoUsableUrl" to { r ->
            val line = lines[r.q("vodPlayFrom")]?.jsonObject
            val known = line != null && videos.any { v -> (1..v.num("eps").toInt()).any { path(r.q("vodPlayFrom")!!, v, it) == r.q("playUrl") } }
            if (!known) proto(null, 404, "no such episode") else proto(
                Pb().str(1, base + line!!.str("media")).msg(6, Pb().str(1, "Referer").str(2, "$base/")),
            )
        },
    )

    fun start(): HiveApi = apply { server.start() }

    override fun close() = server.close()

    private fun route(request: RecordedRequest): MockResponse {
        MediaFiles.respond(request)?.let { return it }
        val path = request.url.encodedPath
        if (path in switchedOff) {
            return if (path.startsWith("/api/proto/")) proto(null, 100016, "switched off") else MockResponse.Builder().code(503).build()
        }
        return routes[path]?.invoke(request) ?: accounts.respond(request) ?: MockResponse.Builder().code(404).body("""{"code":404,"msg":"no route"}""").build()
    }

    /** Category list with the category's filters applied, ordered as `vodOrderBy` names. */
    private fun filtered(r: RecordedRequest): List<JsonObject> {
        var list = videos.filter { it.str("type") == r.q("typeId1") }
        for ((param, field) in listOf("vodClass" to "clazz", "vodArea" to "area", "vodYear" to "year")) {
            val want = r.q(param) ?: continue
            list = list.filter { it.str(field) == want }
        }
        val order = r.q("vodOrderBy")?.let { data.getValue("order").jsonObject[it]?.jsonPrimitive?.content }
        return if (order == null) list else list.sortedByDescending { it.num(order) }
    }

    private fun page(list: List<JsonObject>, r: RecordedRequest): Pb {
        val size = r.q("pagesize")?.toInt() ?: 20
        val page = r.q("page")?.toInt() ?: 1
        return Pb().apply { list.drop((page - 1) * size).take(size).forEach { msg(1, drama(it, withVideos = false)) } }
    }

    /** A ProtoDrama; with [withVideos], one ProtoVideo per line and episode. */
    private fun drama(v: JsonObject, withVideos: Boolean): Pb {
        val pb = Pb().int(1, v.num("id").toLong()).str(2, v.str("name")).str(3, v.str("area")).str(4, v.str("brief"))
            .str(6, v.str("actor")).str(7, v.str("director")).str(9, v.str("clazz")).str(10, v.str("remark"))
            .int(11, v.num("year").toLong()).float(12, v.num("stars").toFloat()).int(14, v.num("type").toLong())
            .str(16, "$base/img/${v.str("id")}.jpg").int(25, v.num("hits").toLong())
        if (withVideos) for (key in v.str("src").split(',')) for (n in 1..v.num("eps").toInt()) {
            val title = if (v.num("eps") == 1.0) "正片" else "第${n}集"
            pb.msg(30, Pb().int(1, v.num("id").toLong() * 100 + n).str(2, title).str(4, path(key, v, n)).str(9, key)
                .str(10, lines.getValue(key).str("name")).int(13, n.toLong()).int(15, v.num("id").toLong()))
        }
        return pb
    }

    private fun path(line: String, v: JsonObject, n: Int) =
        lines.getValue(line).str("path").replace("{id}", v.str("id")).replace("{n}", n.toString())

    /** The category tree as served: each section's `vods` ids become a `vodList` of dramas. */
    private fun tabs() = JsonArray(data.getValue("tabs").jsonArray.map { tab ->
        val sections = tab.jsonObject["sections"]?.jsonArray.orEmpty().map { s ->
            val ids = s.jsonObject.getValue("vods").jsonArray.map { it.jsonPrimitive.content }
            JsonObject(s.jsonObject - "vods" + ("vodList" to JsonArray(ids.map { id -> dramaJson(videos.first { it.str("id") == id }) })))
        }
        JsonObject(tab.jsonObject + ("sections" to JsonArray(sections)))
    })

    private fun dramaJson(v: JsonObject) = JsonObject(v.filterKeys { it !in setOf("src", "eps", "type") } +
        ("coverImage" to JsonObject(mapOf("path" to JsonPrimitive("$base/img/${v.str("id")}.jpg")))))

    private fun configList() = JsonArray(data.getValue("config").jsonArray.map { item ->
        val value = if (item.str("keyName") == DANMU_KEY) JsonObject(mapOf("danmu" to danmu)) else item.jsonObject.getValue("keyValue")
        JsonObject(item.jsonObject + ("keyValue" to JsonPrimitive(value.toString().replace("{danmu}", danmuUrl))))
    })

    /** Protobuf writer (proto3: zero values are left out). */
    class Pb {
        private val buf = Buffer()
        private fun varint(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) { buf.writeByte(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            buf.writeByte(v.toInt())
        }
        fun int(field: Int, v: Long) = apply { if (v != 0L) { varint(field * 8L); varint(v) } }
        fun float(field: Int, v: Float) = apply { if (v != 0f) { varint(field * 8L + 5); buf.writeIntLe(v.toRawBits()) } }
        fun str(field: Int, v: String) = bytes(field, v.encodeToByteArray())
        fun msg(field: Int, v: Pb) = bytes(field, v.bytes())
        fun bytes(field: Int, v: ByteArray) = apply { if (v.isNotEmpty()) { varint(field * 8L + 2); varint(v.size.toLong()); buf.write(v) } }
        fun bytes(): ByteArray = buf.snapshot().toByteArray()
    }

    companion object {
        const val DANMU_KEY = "app.config.danmu"

        fun resource(name: String): String =
            HiveApi::class.java.getResourceAsStream("/stubs/hive/$name")!!.use { it.readBytes().decodeToString() }

        private fun RecordedRequest.q(name: String): String? = url.queryParameter(name)
        private fun JsonElement.str(key: String) = (jsonObject[key] as? JsonPrimitive)?.content.orEmpty()
        private fun JsonObject.num(key: String) = getValue(key).jsonPrimitive.double

        fun json(body: String) = MockResponse.Builder().setHeader("Content-Type", "application/json").body(body).build()

        /** A JSON envelope, as the plain endpoints answer. */
        fun envelope(data: JsonElement, code: Int = 200, msg: String = "ok") =
            json(JsonObject(mapOf("code" to JsonPrimitive(code), "msg" to JsonPrimitive(msg), "data" to data)).toString())
        private fun proto(data: Pb?, code: Int = 200, msg: String = "") = MockResponse.Builder()
            .setHeader("Content-Type", "application/x-protobuf")
            .body(Buffer().write(Pb().int(1, code.toLong()).str(2, msg).bytes(3, data?.bytes() ?: ByteArray(0)).bytes()))
            .build()
    }
}
