// Stand-in for the native proxy engine that BelneNexCorePlugin drives (the real one is a native
// library that can't be had here). It keeps its state in memory and answers from what it was
// given: the YAML config, the options, and its own timings. Errors come back as a non-blank text
// where a String error is returned, and as {"error": ...} where data is returned.
package com.belnenex.client.core

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml

/**
 * setupCore has to succeed before the rest work: it parses the YAML, requires the four geodata
 * files in homeDir and a known mode, then picks for each proxy group the member named in
 * selected-map, or else its first member, and most other calls refuse to work until this config is
 * stored. Shared state sits under one lock: changeProxy and updateConfig edit it, the latter
 * merging only top-level keys and handling mode apart, and getProxyGroups, getExternalProviders,
 * getAndroidVpnOptions and getRunTime read it back as JSON. testDelay and updateGeoData check the
 * config under the lock but make their HTTP requests outside it. startTun blocks on a latch that
 * stopTun, or a later startTun, releases, and its start time feeds the uptime in getRunTime. The
 * connection counter rises with each testDelay connection and is reset by startTun and
 * closeConnections, while updateDns sets the comma-separated list that getRunTime reports.
 */
object Core {
  private val lock = Any()
  private var homeDir: File? = null
  private var config: Map<*, *>? = null
  private var options = JSONObject()
  private var mode = "rule"
  /** Group name to the member now in use. */
  private val selected = LinkedHashMap<String, String>()
  private val providerUpdatedAt = HashMap<String, Long>()
  private var systemDns = ""
  private val connections = AtomicInteger()
  private var tunFd = -1
  private var protect: ((Int) -> Boolean)? = null
  private var resolveProcess: ((Int, InetSocketAddress, InetSocketAddress, Int) -> String)? = null
  private var tunStartedAtMs = 0L
  private var tunStop: CountDownLatch? = null

  private val MODES = setOf("rule", "global", "direct")
  /** Geodata kinds, as the UI names them, to the file in homeDir and the key under geox-url. */
  private val GEODATA = mapOf(
    "mmdb" to ("geoip.metadb" to "mmdb"),
    "asn" to ("ASN.mmdb" to "asn"),
    "geoip" to ("GeoIP.dat" to "geoip"),
    "geosite" to ("GeoSite.dat" to "geosite")
  )

  fun setupCore(homeDir: String, configYaml: String, externalController: String, optionsJson: String): String {
    if (configYaml.isBlank()) {
      return "配置为空"
    }
    val parsed = try {
      Yaml().load<Any?>(configYaml)
    } catch (error: Exception) {
      return "配置解析失败：${error.message}"
    }
    if (parsed !is Map<*, *>) {
      return "配置格式无效：需要 YAML 映射"
    }
    val missing = GEODATA.values.map { it.first }.filter { !File(homeDir, it).isFile }
    if (missing.isNotEmpty()) {
      return "缺少Geo数据文件：${missing.joinToString(",")}"
    }
    val parsedOptions = JSONObject(optionsJson)
    val requestedMode = parsedOptions.optString("mode", "rule").lowercase(Locale.ROOT)
    if (requestedMode !in MODES) {
      return "模式无效：$requestedMode"
    }
    synchronized(lock) {
      this.homeDir = File(homeDir)
      config = parsed
      options = parsedOptions
      mode = requestedMode
      selected.clear()
      val selectedMap = parsedOptions.optJSONObject("selected-map") ?: JSONObject()
      groups(parsed).forEach { group ->
        val members = members(group)
        val wanted = selectedMap.optString(name(group))
        selected[name(group)] = if (wanted in members) wanted else members.firstOrNull().orEmpty()
      }
    }
    return ""
  }

  fun getProxyGroups(): String = synchronized(lock) {
    val current = config ?: return error("核心未初始化")
    JSONArray(groups(current).map { group ->
      JSONObject()
        .put("name", name(group))
        .put("type", group["type"]?.toString().orEmpty())
        .put("all", JSONArray(members(group)))
        .put("now", selected[name(group)].orEmpty())
    }).toString()
  }

  fun changeProxy(payload: String): String = synchronized(lock) {
    val current = config ?: return "核心未初始化"
    val request = JSONObject(payload)
    val groupName = request.optString("group-name")
    val proxyName = request.optString("proxy-name")
    val group = groups(current).firstOrNull { name(it) == groupName } ?: return "分流组不存在：$groupName"
    if (proxyName !in members(group)) {
      return "节点不在分流组中：$proxyName"
    }
    selected[groupName] = proxyName
    ""
  }

  fun updateConfig(json: String): String = synchronized(lock) {
    val current = config ?: return "核心未初始化"
    val patch = JSONObject(json)
    if (patch.has("mode")) {
      val requested = patch.getString("mode").lowercase(Locale.ROOT)
      if (requested !in MODES) {
        return "模式无效：$requested"
      }
      mode = requested
    }
    val merged = LinkedHashMap<Any?, Any?>(current)
    patch.keys().forEach { key -> if (key != "mode") merged[key] = patch.get(key) }
    config = merged
    ""
  }

  fun setMode(mode: String): String = updateConfig(JSONObject().put("mode", mode).toString())

  /**
   * Measures one HTTP request to test-url, made directly: the stand-in has no proxy protocols.
   */
  fun testDelay(payload: String): String {
    val request = JSONObject(payload)
    val proxyName = request.optString("proxy-name")
    synchronized(lock) {
      val current = config ?: return error("核心未初始化")
      if (proxyName !in proxyNames(current)) {
        return error("节点不存在：$proxyName")
      }
    }
    val timeout = request.optInt("timeout", 5000)
    val startedAt = System.nanoTime()
    return try {
      val connection = URL(request.getString("test-url")).openConnection() as HttpURLConnection
      connections.incrementAndGet()
      connection.connectTimeout = timeout
      connection.readTimeout = timeout
      try {
        connection.responseCode
      } finally {
        connection.disconnect()
      }
      ((System.nanoTime() - startedAt) / 1_000_000).toString()
    } catch (error: Exception) {
      error("测速失败：${error.javaClass.simpleName} ${error.message.orEmpty()}")
    }
  }

  fun getExternalProviders(): String = synchronized(lock) {
    val current = config ?: return error("核心未初始化")
    val providers = JSONArray()
    listOf("proxy-providers" to "proxy", "rule-providers" to "rule").forEach { (key, kind) ->
      (current[key] as? Map<*, *>).orEmpty().forEach { (name, value) ->
        providers.put(
          JSONObject()
            .put("name", name.toString())
            .put("kind", kind)
            .put("vehicleType", (value as? Map<*, *>)?.get("type")?.toString().orEmpty())
            .put("updatedAt", providerUpdatedAt[name.toString()] ?: 0L)
        )
      }
    }
    providers.toString()
  }

  fun updateExternalProvider(name: String): String = synchronized(lock) {
    val current = config ?: return "核心未初始化"
    val known = listOf("proxy-providers", "rule-providers").any { key ->
      (current[key] as? Map<*, *>)?.containsKey(name) == true
    }
    if (!known) {
      return "Provider不存在：$name"
    }
    providerUpdatedAt[name] = System.currentTimeMillis()
    ""
  }

  /**
   * Downloads the kind's file from the config's geox-url entry into homeDir, replacing the old
   * file only once the download is complete.
   */
  fun updateGeoData(target: String): String {
    val (fileName, urlKey) = GEODATA[target.lowercase(Locale.ROOT)] ?: return "Geo数据类型无效：$target"
    val (dir, url) = synchronized(lock) {
      val current = config ?: return "核心未初始化"
      homeDir to (current["geox-url"] as? Map<*, *>)?.get(urlKey)?.toString()
    }
    if (url.isNullOrBlank()) {
      return "未配置Geo数据更新地址：$urlKey"
    }
    return try {
      val file = File(dir, fileName)
      val temp = File(dir, "$fileName.download")
      URL(url).openStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
      check(temp.length() > 0L) { "下载内容为空" }
      check(temp.renameTo(file)) { "替换文件失败" }
      ""
    } catch (error: Exception) {
      "Geo数据更新失败：${error.javaClass.simpleName} ${error.message.orEmpty()}"
    }
  }

  /**
   * The tunnel's shape: the config's tun section where it sets one, IPv6 only with dnsIpv6.
   */
  fun getAndroidVpnOptions(): String = synchronized(lock) {
    val current = config ?: return error("核心未初始化")
    val tun = current["tun"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
    val ipv6 = options.optBoolean("dnsIpv6", true)
    val addresses = JSONArray().put(tun["inet4-address"]?.toString() ?: "172.19.0.1/30")
    val routes = JSONArray().put("0.0.0.0/0")
    if (ipv6) {
      addresses.put(tun["inet6-address"]?.toString() ?: "fdfe:dcba:9876::1/126")
      routes.put("::/0")
    }
    JSONObject()
      .put("mtu", (tun["mtu"] as? Number)?.toInt() ?: 9000)
      .put("addresses", addresses)
      .put("routes", routes)
      .put("dnsServers", JSONArray().put("172.19.0.2"))
      .put("defaultExcludedApps", JSONArray((tun["exclude-package"] as? List<*>).orEmpty().map { it.toString() }))
      .toString()
  }

  /**
   * Runs until stopTun. An interrupt alone does not end it: the plugin always calls stopTun first.
   */
  fun startTun(
    fd: Int,
    protect: (Int) -> Boolean,
    resolveProcess: (Int, InetSocketAddress, InetSocketAddress, Int) -> String
  ) {
    val stop = CountDownLatch(1)
    synchronized(lock) {
      checkNotNull(config) { "核心未初始化" }
      tunStop?.countDown()
      tunStop = stop
      tunFd = fd
      this.protect = protect
      this.resolveProcess = resolveProcess
      tunStartedAtMs = System.currentTimeMillis()
      connections.set(0)
    }
    while (stop.count > 0) {
      try {
        stop.await()
      } catch (_: InterruptedException) {
        // Keeps running; only stopTun ends the tunnel.
      }
    }
  }

  fun stopTun() {
    synchronized(lock) {
      tunStop?.countDown()
      tunStop = null
      tunFd = -1
      protect = null
      resolveProcess = null
      tunStartedAtMs = 0L
    }
  }

  fun closeConnections(): String {
    connections.set(0)
    return ""
  }

  fun getRunTime(): String = synchronized(lock) {
    val current = config ?: return error("核心未初始化")
    JSONObject()
      .put("mode", mode)
      .put("now", groups(current).firstOrNull()?.let { selected[name(it)] }.orEmpty())
      .put("tunRunning", tunFd >= 0)
      .put("uptimeSeconds", if (tunStartedAtMs > 0L) (System.currentTimeMillis() - tunStartedAtMs) / 1000 else 0L)
      .put("connections", connections.get())
      .put("systemDns", JSONArray(systemDns.split(',').filter { it.isNotBlank() }))
      .toString()
  }

  fun updateDns(list: String) {
    synchronized(lock) { systemDns = list }
  }

  private fun error(message: String) = JSONObject().put("error", message).toString()

  private fun groups(config: Map<*, *>): List<Map<*, *>> =
    (config["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()

  private fun name(entry: Map<*, *>) = entry["name"]?.toString().orEmpty()

  private fun members(group: Map<*, *>): List<String> =
    (group["proxies"] as? List<*>).orEmpty().map { it.toString() }

  private fun proxyNames(config: Map<*, *>): Set<String> =
    ((config["proxies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>() + groups(config))
      .map(::name).toSet()
}
