/*
 * Builds the public parameter map sent with Hive requests, mixing constant strings with values
 * read from the device, OS build and display. The udid is read from SharedPreferences, or
 * generated and stored there, the first time it is needed. The whole map is built on the first
 * asMap() call and then reused for the life of the object, so later display or OS changes are not
 * reflected. Device values that may hold arbitrary text go through enc before entering the map.
 */
package com.garvefen.kankan.core.source.hive

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/**
 * 构造 Hive 请求附带的公共参数表。
 *
 * 绝大多数字段是固定字符串；仅按设备动态填 udid / uuid / androidID /
 * resolution / density / dpi / appName / vOs / _vOsCode。
 */
class HivePublicParams(context: Context) {

    /**
     * Keeping the application context rather than the passed one means the lazy fields never hold
     * on to an Activity.
     */
    private val appContext = context.applicationContext

    /** udid：首次生成后存 SharedPreferences，之后沿用。 */
    private val udid: String by lazy {
        val sp = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored blank value counts as missing, so a new udid is generated and overwrites it.
        sp.getString(KEY_UDID, null)?.takeIf { it.isNotBlank() } ?: run {
            // A dashless UUID is 32 hex characters; take(16) keeps the first 16, and udid and uuid
            // both carry this value.
            val gen = UUID.randomUUID().toString().replace("-", "").take(16)
            // apply() writes in the background; the generated value is returned at once, not after
            // the write.
            sp.edit().putString(KEY_UDID, gen).apply()
            gen
        }
    }

    /** 公共参数 key→value，首次访问时构建并缓存。 */
    private val cachedMap: Map<String, Any> by lazy { build() }

    /**
     * Every call returns the same cached map instance.
     */
    fun asMap(): Map<String, Any> = cachedMap

    private fun build(): Map<String, Any> {
        val dm = appContext.resources.displayMetrics
        val abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        // linkedMapOf keeps insertion order, so the parameters come out in the order listed here.
        return linkedMapOf(
            "plat" to "android",
            "v" to "1",
            "vOs" to Build.VERSION.RELEASE.orEmpty(),
            "_vOsCode" to Build.VERSION.SDK_INT.toString(),
            "vApp" to "3071",
            "vName" to "3.0.7.1",
            "pkg" to "com.asjdhjhd.mgd.p3",
            "appName" to enc(appLabel()),
            "mac" to "",
            "os" to "android",
            "udid" to enc(udid),
            "uuid" to enc(udid),
            "chid" to "",
            "androidID" to enc(androidId()),
            "resolution" to "${dm.widthPixels}x${dm.heightPixels}",
            "carrier" to "",
            "density" to "%.2f".format(Locale.US, dm.density),
            "dpi" to dm.densityDpi.toString(),
            "net" to "wifi",
            "country" to "CN",
            "cpu" to abi,
            "abid" to abi,
            "cpuId" to "",
            "device" to "1",
            "lang" to "zh",
            "battery" to "100",
            "tenantId" to "",
            "young" to "0",
        )
    }

    /**
     * Any failure while reading the label yields an empty string instead of an exception.
     */
    private fun appLabel(): String = runCatching {
        val pm = appContext.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(appContext.packageName, 0)).toString()
    }.getOrDefault("")

    private fun androidId(): String = runCatching {
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }.getOrDefault("")

    /** URL 编码，空格编码为 %20 而非 +。 */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    private companion object {
        const val PREFS = "hive_device"
        const val KEY_UDID = "udid"
    }
}
