/*
 * Stores a per-app VPN access-control config as JSON in private shared preferences and applies it
 * to a VpnService.Builder. Both read and save pass the config through normalize, so callers get
 * one fixed key set with trimmed, deduplicated and sorted package lists. applyTo reads the stored
 * config and either adds allowed apps (allow mode) or adds disallowed apps (deny mode or
 * disabled), keeping this app and the shell out of the tunnel in every case. installedApps,
 * appIcon and chinaPackageNames feed an app picker, and the last of these classifies packages by
 * package name, component names and dex class names against a fixed prefix regex.
 */
package com.belnenex.client.core

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.VpnService
import android.util.Base64
import android.util.Log
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

class BelneNexAccessControl(private val context: Context) {
    /**
     * A single key, "config", holds the whole JSON string.
     */
    private val preferences = context.getSharedPreferences("belnenex_access_control", Context.MODE_PRIVATE)

    /**
     * With nothing saved, the default config (disabled, deny mode) is returned. A saved string
     * still goes through normalize, so a stored value missing a required key throws instead of
     * falling back.
     */
    fun read(): JSONObject {
        val saved = preferences.getString("config", null)
            ?: return defaultConfig()
        return normalize(JSONObject(saved))
    }

    /**
     * Normalizes first, so an invalid mode or sort throws before anything is written. The return
     * value is the normalized copy that was stored.
     */
    fun save(value: JSONObject): JSONObject {
        val config = normalize(value)
        if (config.getBoolean("enabled") && config.getString("mode") == "allow") {
            // An enabled allow list with no selectable app would make applyTo fail its added > 0
            // check, so such a config is rejected before it is stored.
            require(packageNames(config.getJSONArray("allowedPackages")).any(::isSelectableInstalledApp)) {
                "白名单至少需要选择一个已安装的联网应用"
            }
        }
        // commit writes synchronously and returns a success flag. A false result throws, so a
        // config that was not persisted is never returned.
        check(preferences.edit().putString("config", config.toString()).commit()) { "访问控制保存失败，请重试" }
        return config
    }

    fun applyTo(builder: VpnService.Builder, defaultExcludedApps: JSONArray): JSONObject {
        val config = read()
        // These packages are always kept out of the tunnel. They become disallowed apps in deny
        // mode, or are skipped in the allowed list in allow mode.
        val excluded = buildSet {
            for (index in 0 until defaultExcludedApps.length()) {
                add(defaultExcludedApps.getString(index))
            }
            add(context.packageName)
            add("com.android.shell")
        }
        // Android's builder cannot mix allowed and disallowed applications, so this branch returns
        // before any addDisallowedApplication call.
        if (config.getBoolean("enabled") && config.getString("mode") == "allow") {
            var added = 0
            packageNames(config.getJSONArray("allowedPackages")).forEach { packageName ->
                if (packageName !in excluded && isSelectableInstalledApp(packageName)) {
                    try {
                        builder.addAllowedApplication(packageName)
                        added += 1
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w("BelneNexAccessControl", "白名单应用已卸载，跳过")
                    }
                }
            }
            // A builder with no allowed application routes every app, so an empty result throws
            // here instead of silently tunnelling everything.
            check(added > 0) { "白名单中没有可用应用，请在工具的访问控制中重新选择" }
            return config
        }
        // When disabled, the blocked list is ignored and only the excluded set is disallowed. The
        // union with excluded drops duplicate names.
        val blocked = if (config.getBoolean("enabled")) {
            packageNames(config.getJSONArray("blockedPackages"))
        } else {
            emptyList()
        }
        (excluded + blocked).forEach { packageName ->
            if (packageName.isNotBlank()) {
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.w("BelneNexAccessControl", "排除应用已卸载，跳过")
                }
            }
        }
        return config
    }

    fun installedApps(): JSONArray {
        // Without the permission, this returns an empty list. chinaPackageNames throws in the same
        // situation instead.
        if (!hasInstalledAppsPermission()) {
            return JSONArray()
        }
        val packageManager = context.packageManager
        val packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { packageInfo ->
                val info = packageInfo.applicationInfo
                // The check compares uid rather than package name, so any package sharing this
                // app's uid is hidden too.
                val isOwnApplication = info?.uid == context.applicationInfo.uid
                val isExcluded = packageInfo.packageName == "com.android.shell" ||
                    packageInfo.packageName == "android"
                !isOwnApplication && !isExcluded
            }
        val apps = packages.map { packageInfo ->
            val info = packageInfo.applicationInfo
            val label = runCatching {
                // A label that fails to load, or is missing, falls back to the package name.
                // "hasInternet" below reflects requested permissions, not granted ones.
                info?.loadLabel(packageManager)?.toString() ?: packageInfo.packageName
            }.getOrDefault(packageInfo.packageName)
            JSONObject()
                .put("packageName", packageInfo.packageName)
                .put("name", label)
                .put("system", info != null && (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
                .put(
                    "hasInternet",
                    packageInfo.requestedPermissions?.contains(Manifest.permission.INTERNET) == true,
                )
                .put("lastUpdateTime", packageInfo.lastUpdateTime)
        }
        return JSONArray(apps)
    }

    /**
     * If the permission is not defined on the device, getPermissionInfo throws and this returns
     * true. Otherwise it reports whether the permission is actually granted.
     */
    fun hasInstalledAppsPermission(): Boolean = runCatching {
        context.packageManager.getPermissionInfo(INSTALLED_APPS_PERMISSION, 0)
    }.fold(
        onSuccess = {
            context.packageManager.checkPermission(INSTALLED_APPS_PERMISSION, context.packageName) ==
                PackageManager.PERMISSION_GRANTED
        },
        onFailure = { true },
    )

    /**
     * The icon is drawn into a 96×96 ARGB bitmap, compressed to PNG and returned as a data URI.
     * Any failure, including a missing permission tripping check, yields an empty string.
     */
    fun appIcon(packageName: String): String = runCatching {
        check(hasInstalledAppsPermission())
        val drawable = context.packageManager.getApplicationIcon(packageName)
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        try {
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(Canvas(bitmap))
            ByteArrayOutputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            }
        } finally {
            // The bitmap is recycled in finally, so its memory is released even when drawing or
            // compression throws.
            bitmap.recycle()
        }
    }.getOrDefault("")

    /**
     * Takes the package names from installedApps and filters them through isChinaPackage, which
     * may parse APK dex files. The cost therefore grows with each installed app.
     */
    fun chinaPackageNames(): JSONArray {
        check(hasInstalledAppsPermission()) { "请先授予读取应用列表权限" }
        return JSONArray(
            installedApps()
                .let { packages -> (0 until packages.length()).map { packages.getJSONObject(it).getString("packageName") } }
                .filter(::isChinaPackage),
        )
    }

    private fun isChinaPackage(packageName: String): Boolean {
        // Matches an exact prefix or the prefix followed by a dot. For example, "com.google.maps"
        // is skipped but "com.googlex" is not.
        if (SKIPPED_PREFIXES.any { packageName == it || packageName.startsWith("$it.") }) {
            return false
        }
        // The regex has no dot boundary after each prefix, so "com.alix" matches through
        // "com.ali".
        if (CHINA_PACKAGE_REGEX.matches(packageName)) {
            return true
        }
        // Checks run cheapest first: component class names, then the archive scan. Any exception,
        // such as an unreadable APK or a malformed dex, counts as no match.
        return runCatching {
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_ACTIVITIES or
                    PackageManager.GET_SERVICES or
                    PackageManager.GET_RECEIVERS or
                    PackageManager.GET_PROVIDERS,
            )
            sequenceOf(
                packageInfo.activities.orEmpty().asSequence().map { it.name },
                packageInfo.services.orEmpty().asSequence().map { it.name },
                packageInfo.receivers.orEmpty().asSequence().map { it.name },
                packageInfo.providers.orEmpty().asSequence().map { it.name },
            ).flatten().any { CHINA_PACKAGE_REGEX.matches(it) } ||
                packageInfo.applicationInfo?.publicSourceDir?.let(::scanArchive) == true
        }.getOrDefault(false)
    }

    private fun scanArchive(sourcePath: String): Boolean = ZipFile(File(sourcePath)).use { archive ->
        if (archive.entries().asSequence().any { it.name.startsWith("firebase-") }) {
            return@use false
        }
        archive.entries().asSequence()
            .filter { it.name.startsWith("classes") && it.name.endsWith(".dex") }
            .any { entry ->
                // Oversized dex files count as a match without being parsed.
                if (entry.size > 15_000_000) {
                    return@any true
                }
                // Dex type descriptors are turned into dotted names before matching. For example,
                // "Lcom/a/B$C;" becomes "com.a.B.C", so nested classes match like packages.
                archive.getInputStream(entry).buffered().use { input ->
                    DexBackedDexFile.fromInputStream(null, input).classes.any { clazz ->
                        CHINA_PACKAGE_REGEX.matches(
                            clazz.type
                                .removeSurrounding("L", ";")
                                .replace('/', '.')
                                .replace('$', '.'),
                        )
                    }
                }
            }
    }

    /**
     * Unlike installedApps, this requires INTERNET to be granted, not merely requested. An
     * uninstalled package returns false instead of throwing.
     */
    private fun isSelectableInstalledApp(packageName: String): Boolean = try {
        val info = context.packageManager.getApplicationInfo(packageName, 0)
        info.uid != context.applicationInfo.uid &&
            packageName != "com.android.shell" &&
            context.packageManager.checkPermission(Manifest.permission.INTERNET, packageName) ==
            PackageManager.PERMISSION_GRANTED
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * enabled, mode and both package lists are required and throw if absent. sort and the show
     * flags default when missing. Building a new object drops any unknown keys.
     */
    private fun normalize(value: JSONObject): JSONObject {
        val enabled = value.getBoolean("enabled")
        val mode = value.getString("mode")
        require(mode == "allow" || mode == "deny") { "访问控制模式无效" }
        val sort = value.optString("sort", "none")
        require(sort in SORT_OPTIONS) { "应用排序方式无效" }
        return JSONObject()
            .put("enabled", enabled)
            .put("mode", mode)
            .put("allowedPackages", JSONArray(packageNames(value.getJSONArray("allowedPackages"))))
            .put("blockedPackages", JSONArray(packageNames(value.getJSONArray("blockedPackages"))))
            .put("sort", sort)
            .put("showSystem", value.optBoolean("showSystem", false))
            .put("showWithoutInternet", value.optBoolean("showWithoutInternet", false))
    }

    /**
     * Sorting makes list order irrelevant to sameVpnScope's string comparison. For example, [" b
     * ", "a", "b"] becomes ["a", "b"].
     */
    private fun packageNames(value: JSONArray): List<String> {
        return (0 until value.length())
            .map { index -> value.getString(index).trim() }
            .filter { packageName ->
                packageName.isNotBlank() &&
                    packageName != context.packageName &&
                    packageName != "com.android.shell"
            }
            .distinct()
            .sorted()
    }

    /**
     * Has the same shape as normalize's output, so read can return it without normalizing.
     */
    private fun defaultConfig() = JSONObject()
        .put("enabled", false)
        .put("mode", "deny")
        .put("allowedPackages", JSONArray())
        .put("blockedPackages", JSONArray())
        .put("sort", "none")
        .put("showSystem", false)
        .put("showWithoutInternet", false)

    companion object {
        // This is checked at runtime. On devices that do not define it, hasInstalledAppsPermission
        // reports true.
        const val INSTALLED_APPS_PERMISSION = "com.android.permission.GET_INSTALLED_APPS"

        // These are the only sort values normalize accepts. A missing sort defaults to "none".
        private val SORT_OPTIONS = setOf("none", "name", "time")

        // A name under any of these prefixes is classified false before any regex or archive check
        // runs.
        private val SKIPPED_PREFIXES = listOf(
            "com.google",
            "com.android.chrome",
            "com.android.vending",
            "com.microsoft",
            "com.apple",
            "com.zhiliaoapp.musically",
            "com.mxtech",
            "com.stubhub",
        )

        // Each prefix is escaped so its dots stay literal, joined as alternatives and followed by
        // ".*". The full-string match therefore accepts any name beginning with one of them.
        private val CHINA_PACKAGE_REGEX = listOf(
            "com.tencent",
            "com.alibaba",
            "com.umeng",
            "com.qihoo",
            "com.ali",
            "com.alipay",
            "com.amap",
            "com.sina",
            "com.weibo",
            "com.vivo",
            "com.xiaomi",
            "com.huawei",
            "com.taobao",
            "com.secneo",
            "s.h.e.l.l",
            "com.stub",
            "com.kiwisec",
            "com.secshell",
            "com.wrapper",
            "cn.securitystack",
            "com.mogosec",
            "com.secoen",
            "com.netease",
            "com.mx",
            "com.qq.e",
            "com.baidu",
            "com.bytedance",
            "com.bugly",
            "com.miui",
            "com.oppo",
            "com.coloros",
            "com.iqoo",
            "com.meizu",
            "com.gionee",
            "cn.nubia",
            "com.oplus",
            "andes.oplus",
            "com.unionpay",
            "cn.wps",
        ).joinToString(prefix = "(", separator = "|", postfix = ").*") { Regex.escape(it) }.toRegex()

        // Two disabled configs are equal whatever their lists hold. With the same mode, only the
        // list that mode uses is compared, so deny configs that differ only in allowedPackages
        // count as the same scope.
        fun sameVpnScope(first: JSONObject, second: JSONObject): Boolean {
            if (first.getBoolean("enabled") != second.getBoolean("enabled")) {
                return false
            }
            if (!first.getBoolean("enabled")) {
                return true
            }
            if (first.getString("mode") != second.getString("mode")) {
                return false
            }
            val key = if (first.getString("mode") == "allow") "allowedPackages" else "blockedPackages"
            return first.getJSONArray(key).toString() == second.getJSONArray(key).toString()
        }
    }
}
