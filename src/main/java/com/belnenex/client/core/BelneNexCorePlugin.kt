/*
 * Connects a Tauri front end to an Android VPN proxy core. Setup prepares the core on a worker
 * thread. Start runs VPN consent, a foreground service start and binding, then a start thread
 * builds the tun interface and hands its descriptor to a tun thread. Start state is mostly changed
 * on the main thread, while start and tun threads write the volatile flags; startGeneration lets a
 * late thread or timeout see that its attempt was superseded. A network callback feeds non-VPN DNS
 * servers to the core. The companion's weak reference lets tile and service code reach the newest
 * plugin.
 */
package com.belnenex.client.core

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.StatusBarManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowInsets

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewCompat

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.File
import java.lang.ref.WeakReference
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * The installedApps alias maps to the access-control permission string, and
 * requestAccessControlPermission asks for it by this alias name.
 */
@TauriPlugin(
  permissions = [
    Permission(
      alias = "installedApps",
      strings = [BelneNexAccessControl.INSTALLED_APPS_PERMISSION]
    )
  ]
)
class BelneNexCorePlugin(private val activity: Activity) : Plugin(activity) {
  /**
   * Worker threads post results here, so every invoke is settled and the later state reads happen
   * on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Can be null. DNS tracking, capability checks and uid lookup all go through ?. and quietly do
   * nothing in that case.
   */
  private val connectivity by lazy {
    ContextCompat.getSystemService(activity.applicationContext, ConnectivityManager::class.java)
  }
  /**
   * The insertion order of the networks sets the order of the DNS list. It is guarded by
   * systemDnsLock because network callbacks may arrive off the main thread.
   */
  private val systemDnsNetworks = LinkedHashSet<Network>()
  private val systemDnsLock = Any()
  /**
   * The last string passed to Core.updateDns. It starts as null, so even an empty list is pushed
   * once on the first publish.
   */
  private var lastSystemDnsList: String? = null
  private val systemDnsCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      updateSystemDnsNetwork(network, true)
    }

    override fun onLost(network: Network) {
      updateSystemDnsNetwork(network, false)
    }
  }
  /**
   * Asks for the same three capabilities that isUsableSystemNetwork checks. NOT_VPN leaves out
   * every VPN network, this app's own tun interface included.
   */
  private val systemDnsRequest: NetworkRequest = NetworkRequest.Builder()
    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
    .build()
  /**
   * The start command still waiting for its outcome. It is settled at most once through
   * resolvePendingStart or rejectPendingStart, which null it. It stays null for starts begun from
   * the tile.
   */
  private var pendingStartInvoke: Invoke? = null
  /**
   * Set by bindAndStart and cleared once the start thread is launched or the start fails. If the
   * service is not bound yet, startAfterPermission leaves it true so that onServiceConnected
   * resumes the start.
   */
  private var pendingStart = false
  private var bound = false
  /**
   * Options fetched from the core by the latest start. The value is kept after a stop and is
   * reported in every status payload.
   */
  private var lastOptionsJson = ""
  /**
   * Written by the setup worker. A tile click will not start the VPN until this is true.
   */
  @Volatile private var coreConfigured = false
  /**
   * Volatile because start and tun threads write it while main and status threads read it.
   */
  @Volatile private var coreRunning = false
  /**
   * Epoch milliseconds when the VPN came up. 0 means not running, and the status payload then
   * reports an empty start time.
   */
  @Volatile private var runtimeStartedAtMs = 0L
  /**
   * Bumped on the main thread by each new start attempt, stop and start timeout. A start thread or
   * timeout that sees another value belongs to an attempt that was superseded.
   */
  @Volatile private var startGeneration = 0
  private var service: BelneNexVpnService? = null
  private var tunThread: Thread? = null

  /**
   * Also carries a start that was waiting for the bind: when pendingStart is still set on connect,
   * the start continues here.
   */
  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
      Log.i(TAG, "VPN服务已连接")
      bound = true
      // The local binder gives a direct reference to the in-process service object, so calls such
      // as start and stopVpn are plain method calls.
      service = (binder as BelneNexVpnService.LocalBinder).service
      if (pendingStart) {
        startAfterPermission()
      }
    }

    // Losing the service ends any pending or running session as far as this plugin tracks it: the
    // pending invoke is rejected and the tile is marked stopped.
    override fun onServiceDisconnected(name: ComponentName) {
      Log.w(TAG, "VPN服务断开")
      bound = false
      service = null
      rejectPendingStart("VPN服务断开")
      pendingStart = false
      coreRunning = false
      runtimeStartedAtMs = 0L
      BelneNexTileState.markRunning(activity, false)
    }
  }

  init {
    // A recreated activity builds a new plugin; the previous one's DNS callback is dropped so it
    // stops publishing and no longer holds the old plugin and activity.
    activePlugin?.get()?.let { previous ->
      runCatching { previous.connectivity?.unregisterNetworkCallback(previous.systemDnsCallback) }
    }
    // This is set before the callback is registered, so the companion's tile and service hooks
    // reach this instance from here on.
    activePlugin = WeakReference(this)
    // Registration also seeds the network set and pushes the first DNS list to the core.
    registerSystemDnsCallback()
    Log.i(TAG, "核心插件初始化")
    // Lets the tile refresh its state against the new plugin.
    BelneNexTileState.requestUpdate(activity)
  }

  /**
   * After registering, the set is cleared and refilled from allNetworks, so the first publish does
   * not wait for a callback. Being a set, it ignores a network that a callback has already added.
   * Any throw is logged, and DNS is then not tracked.
   */
  private fun registerSystemDnsCallback() {
    val manager = connectivity ?: return
    try {
      manager.registerNetworkCallback(systemDnsRequest, systemDnsCallback)
      synchronized(systemDnsLock) {
        systemDnsNetworks.clear()
        manager.allNetworks.forEach { network ->
          if (isUsableSystemNetwork(network)) {
            systemDnsNetworks.add(network)
          }
        }
      }
      publishSystemDns()
    } catch (error: Throwable) {
      Log.w(TAG, "系统DNS监听注册失败 error=${error.javaClass.simpleName}")
    }
  }

  /**
   * An onAvailable for a network that now fails the capability check removes it instead. The
   * publish step runs outside the lock because it queries link properties.
   */
  private fun updateSystemDnsNetwork(network: Network, available: Boolean) {
    synchronized(systemDnsLock) {
      if (available && isUsableSystemNetwork(network)) {
        systemDnsNetworks.add(network)
      } else {
        systemDnsNetworks.remove(network)
      }
    }
    publishSystemDns()
  }

  private fun publishSystemDns() {
    val manager = connectivity ?: return
    val networks = synchronized(systemDnsLock) {
      systemDnsNetworks.toList()
    }
    val dnsList = networks
      .flatMap { network -> manager.getLinkProperties(network)?.dnsServers.orEmpty() }
      .mapNotNull { address -> formatSystemDnsAddress(address) }
      .distinct()
      .joinToString(",")
    // The compare-and-store runs under the lock, so two racing publishes cannot both push the same
    // list. The stored value changes before Core.updateDns runs, so a failed push is only tried
    // again when the list changes.
    synchronized(systemDnsLock) {
      if (dnsList == lastSystemDnsList) {
        return
      }
      lastSystemDnsList = dnsList
    }
    try {
      Core.updateDns(dnsList)
      // Splitting a blank string yields one empty element, which is why the blank case counts as
      // 0.
      val count = if (dnsList.isBlank()) 0 else dnsList.split(',').size
      Log.i(TAG, "系统DNS已同步 count=$count")
    } catch (error: Throwable) {
      Log.w(TAG, "系统DNS同步失败 error=${error.javaClass.simpleName}")
    }
  }

  private fun isUsableSystemNetwork(network: Network): Boolean {
    // A network whose capabilities cannot be read, for example one already gone, counts as
    // unusable.
    val capabilities = connectivity?.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
  }

  private fun formatSystemDnsAddress(address: InetAddress): String? {
    val host = address.hostAddress?.substringBefore('%')?.trim().orEmpty()
    if (host.isBlank()) {
      return null
    }
    return if (address is Inet6Address) {
      "[$host]:53"
    } else {
      "$host:53"
    }
  }

  /**
   * Argument parsing runs on the caller. The geodata copy and Core.setupCore run on a daemon
   * thread, and the outcome is posted back to the main looper. A blank error string from the core
   * counts as success and sets coreConfigured; any other result clears it.
   */
  @Command
  fun setup(invoke: Invoke) {
    val args = invoke.args
    val defaultHomeDir = File(activity.filesDir, "mihomo").absolutePath
    // A relative homeDir is resolved to an absolute path before use.
    val homeDir = File(args.getString("homeDir", defaultHomeDir) ?: defaultHomeDir).absolutePath
    val configYaml = args.getString("configYaml", "") ?: ""
    val externalController = args.getString("externalController", "") ?: ""
    // If selectedMap cannot be read as an object, an empty map is used instead of failing the
    // command.
    val selectedMap = try {
      args.getJSObject("selectedMap", JSObject())
    } catch (error: Throwable) {
      JSObject()
    }
    val customRuleConfig = args.optJSONObject("customRuleConfig") ?: JSONObject()
    val chainProxyConfig = args.optJSONObject("chainProxyConfig") ?: JSONObject()
    val dnsNameservers = args.optJSONArray("dnsNameservers") ?: JSONArray()
    val dnsProxyServerNameservers = args.optJSONArray("dnsProxyServerNameservers") ?: JSONArray()
    // The option keys mix kebab-case and camelCase exactly as the core receives them. Defaults:
    // mode "rule", dnsIpv6 true, dnsMode "fast", dnsOverride false.
    val options = JSONObject()
      .put("mode", args.optString("mode", "rule"))
      .put("selected-node-name", args.optString("selectedNodeName", ""))
      .put("selected-map", JSONObject(selectedMap.toString()))
      .put("custom-rule-config", customRuleConfig)
      .put("chain-proxy-config", chainProxyConfig)
      .put("dnsOverride", args.optBoolean("dnsOverride", false))
      .put("dnsIpv6", args.optBoolean("dnsIpv6", true))
      .put("dnsMode", args.optString("dnsMode", "fast"))
      .put("dnsNameservers", dnsNameservers)
      .put("dnsProxyServerNameservers", dnsProxyServerNameservers)
      .toString()
    Thread({
      Log.i(TAG, "核心设置开始 homeDir=[local-path] configLength=${configYaml.length}")
      try {
        syncGeodataResources(File(homeDir))
        val error = Core.setupCore(homeDir, configYaml, externalController, options)
        if (error.isBlank()) {
          coreConfigured = true
          Log.i(TAG, "核心设置完成")
          mainHandler.post { invoke.resolve(JSObject().put("ok", true)) }
        } else {
          coreConfigured = false
          Log.e(TAG, "核心设置失败 error=${redactLogText(error)}")
          mainHandler.post { invoke.reject(error) }
        }
      } catch (error: Exception) {
        coreConfigured = false
        val message = "核心设置异常 ${redactThrowable(error)}"
        Log.e(TAG, message)
        mainHandler.post { invoke.reject(message) }
      }
    }, "BelneNexSetupThread").apply { isDaemon = true }.start()
  }

  /**
   * The result arrives in one of three ways: immediately if already running with consent, through
   * vpnPermissionResult after the consent screen, or from the start thread after bindAndStart.
   */
  @Command
  fun start(invoke: Invoke) {
    Log.i(TAG, "核心启动命令收到")
    // A second start while one is in flight resolves at once with running=false. The first invoke
    // keeps waiting for the real outcome.
    if (pendingStart || pendingStartInvoke != null) {
      invoke.resolve(statusPayload(running = false, includeRuntime = false))
      return
    }
    // VpnService.prepare returns null when this app already holds VPN consent, and otherwise
    // returns the intent for the consent screen.
    val vpnIntent = VpnService.prepare(activity)
    // The core is marked running but consent is gone, for example revoked by another VPN app. The
    // old session is torn down and a fresh start follows.
    if (coreRunning) {
      if (vpnIntent == null) {
        invoke.resolve(statusPayload(running = true, includeRuntime = false))
        return
      }
      Log.w(TAG, "核心运行状态与 VPN 授权状态不一致，重置旧核心")
      stopCoreInternal()
    }
    // Stored before either branch, so every failure path below settles this same invoke through
    // rejectPendingStart.
    pendingStartInvoke = invoke
    if (vpnIntent != null) {
      Log.i(TAG, "请求VPN权限")
      if (!canResolveActivity(vpnIntent)) {
        pendingStart = false
        // The text before the colon is a fixed code the front end can match; the rest is the user
        // message.
        val message = "BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:系统缺少 VPN 授权界面，无法授权加速服务"
        Log.e(TAG, "VPN权限界面不可用 intent=$vpnIntent")
        rejectPendingStart(message, invoke)
        return
      }
      try {
        // Consent is requested through Tauri's activity result routing, which calls
        // vpnPermissionResult with this invoke.
        startActivityForResult(invoke, vpnIntent, "vpnPermissionResult")
      } catch (error: Exception) {
        pendingStart = false
        Log.e(TAG, "VPN权限请求失败 ${redactThrowable(error)}")
        rejectPendingStart(
          "BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:VPN 权限请求失败：${error.message ?: "无法打开授权界面"}",
          invoke
        )
      }
    } else {
      Log.i(TAG, "VPN权限已授权，跳过授权界面")
      bindAndStart()
      Log.i(TAG, "核心启动命令已接受")
    }
  }

  private fun canResolveActivity(intent: Intent): Boolean {
    return activity.packageManager.resolveActivity(intent, 0) != null
  }

  /**
   * Always resolves with running=false once the synchronous teardown returns.
   */
  @Command
  fun stop(invoke: Invoke) {
    Log.i(TAG, "核心停止命令收到")
    stopCoreInternal()
    Log.i(TAG, "核心停止命令完成")
    invoke.resolve(statusPayload(running = false, includeRuntime = false))
  }

  /**
   * Bumping startGeneration first makes any start thread mid vpn.start and any pending timeout
   * treat their attempt as cancelled. The tun is stopped before the VPN interface and service, the
   * pending invoke is rejected, and the binding is released last. Callers run it on the main
   * thread.
   */
  private fun stopCoreInternal() {
    startGeneration++
    Core.stopTun()
    tunThread?.interrupt()
    tunThread = null
    service?.stopVpn()
    stopStartedVpnService()
    rejectPendingStart("核心启动已取消")
    pendingStart = false
    coreRunning = false
    runtimeStartedAtMs = 0L
    releaseVpnServiceBinding()
    BelneNexTileState.markRunning(activity, false)
  }

  /**
   * Copies each bundled geodata asset into homeDir only when the target is missing or empty. An
   * existing non-empty file is left as it is, even if the asset differs. Exceptions reach setup's
   * catch and reject the command.
   */
  private fun syncGeodataResources(homeDir: File) {
    if (!homeDir.exists() && !homeDir.mkdirs()) {
      throw IllegalStateException("创建核心目录失败 path=[local-path]")
    }
    GEODATA_RESOURCE_FILES.forEach { (assetName, fileName) ->
      val target = File(homeDir, fileName)
      if (target.exists() && target.length() > 0L) {
        return@forEach
      }
      activity.assets.open(assetName).use { input ->
        target.outputStream().use { output ->
          input.copyTo(output)
        }
      }
      Log.i(TAG, "已同步内置Geo数据 file=$fileName target=[local-path]")
    }
  }

  /**
   * Without includeRuntime it replies on the main looper, because the safe-area insets read the
   * window. With it, Core.getRunTime runs on a worker. The reply then re-reads coreRunning: if the
   * core stopped in the meantime, the runtime is dropped and the start time is blanked by the
   * payload builder.
   */
  @Command
  fun status(invoke: Invoke) {
    if (!invoke.args.optBoolean("includeRuntime", false)) {
      mainHandler.post {
        invoke.resolve(statusPayloadWithSafeArea(running = coreRunning, includeRuntime = false))
      }
      return
    }
    // Snapshots taken before the worker starts. They serve as fallbacks if the core stops before
    // the reply is built.
    val running = coreRunning
    val runningStartedAt = runtimeStartedAtMs
    val options = lastOptionsJson
    Thread({
      val runtime = coreRuntimePayload(running)
      mainHandler.post {
        invoke.resolve(
          statusPayloadFromValuesWithSafeArea(
            running = coreRunning,
            runtime = if (coreRunning) runtime else "",
            runtimeStartedAt = if (coreRunning) runtimeStartedAtMs else runningStartedAt,
            vpnOptions = lastOptionsJson.ifBlank { options }
          )
        )
      }
    }, "BelneNexStatusThread").apply { isDaemon = true }.start()
  }

  @Command
  fun safeAreaInsets(invoke: Invoke) {
    // Window insets are read from the decor view, so this is posted to the main looper.
    mainHandler.post {
      invoke.resolve(safeAreaInsetsPayload())
    }
  }

  @Command
  fun deviceDiagnostics(invoke: Invoke) {
    mainHandler.post {
      invoke.resolve(deviceDiagnosticsPayload())
    }
  }

  /**
   * Runs the core call on the invoking thread; a blank error counts as success.
   */
  @Command
  fun closeConnections(invoke: Invoke) {
    val error = Core.closeConnections()
    if (error.isBlank()) {
      invoke.resolve(JSObject().put("ok", true))
    } else {
      Log.e(TAG, "核心连接清理失败 error=${redactLogText(error)}")
      invoke.reject(error)
    }
  }

  /**
   * running is true if either the native flag or the front end says so. starting comes only from
   * the native pendingStart. The stored snapshot also refreshes the foreground notification, which
   * does nothing unless running or starting.
   */
  @Command
  fun updateTileStatus(invoke: Invoke) {
    val args = invoke.args
    val running = coreRunning || args.optBoolean("running", false)
    val starting = pendingStart && !coreRunning
    val snapshot = BelneNexTileSnapshot(
      running = running,
      starting = starting,
      nodeName = args.optString("nodeName", ""),
      trafficUsedGb = args.optDouble("trafficUsedGb", 0.0),
      trafficTotalGb = args.optDouble("trafficTotalGb", 0.0)
    )
    BelneNexTileState.update(activity, snapshot)
    updateForegroundNotification()
    invoke.resolve(JSObject().put("ok", true))
  }

  /**
   * Needs API 33. Every outcome resolves and none rejects; the payload's ok flag is true only for
   * added or already_added. The system's answer arrives later on the main executor.
   */
  @Command
  fun requestAddTile(invoke: Invoke) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      invoke.resolve(tileAddResultPayload("unsupported", "Android 13 以下不支持主动添加快捷磁贴"))
      return
    }
    val manager = activity.getSystemService(StatusBarManager::class.java)
    if (manager == null) {
      invoke.resolve(tileAddResultPayload("unsupported", "系统未提供快捷磁贴添加服务"))
      return
    }
    val label = activity.applicationInfo.loadLabel(activity.packageManager)
    val icon = Icon.createWithResource(activity, activity.applicationInfo.icon)
    try {
      manager.requestAddTileService(
        ComponentName(activity.applicationContext, BelneNexTileService::class.java),
        label,
        icon,
        activity.mainExecutor
      ) { result ->
        val status = when (result) {
          StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
          StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "already_added"
          StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "not_added"
          else -> "unknown"
        }
        Log.i(TAG, "快捷磁贴添加请求完成 status=$status result=$result")
        invoke.resolve(tileAddResultPayload(status))
      }
    } catch (error: Throwable) {
      Log.w(TAG, "快捷磁贴添加请求异常 ${redactThrowable(error)}")
      invoke.resolve(tileAddResultPayload("unsupported", error.message ?: "快捷磁贴添加请求失败"))
    }
  }

  /**
   * Below API 33 the permission is granted at install, so it reports granted. Otherwise the dialog
   * is launched and "requested" returns at once; the user's choice is not delivered to this
   * invoke.
   */
  @Command
  fun requestNotificationPermission(invoke: Invoke) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      invoke.resolve(notificationPermissionPayload("granted"))
      return
    }
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      invoke.resolve(notificationPermissionPayload("granted"))
      return
    }
    // A finishing or destroyed activity cannot show the permission dialog.
    if (activity.isFinishing || activity.isDestroyed) {
      invoke.resolve(notificationPermissionPayload("unavailable", "主界面当前不可用"))
      return
    }
    try {
      activity.requestPermissions(
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        NOTIFICATION_PERMISSION_REQUEST_CODE
      )
      Log.i(TAG, "通知权限请求已发送")
      invoke.resolve(notificationPermissionPayload("requested"))
    } catch (error: Throwable) {
      Log.w(TAG, "通知权限请求失败 ${redactThrowable(error)}")
      invoke.resolve(notificationPermissionPayload("unavailable", "无法打开通知权限请求"))
    }
  }

  /**
   * Read-and-clear of the flag set by queueTileToggle. Several toggles queued before one consume
   * collapse into a single true.
   */
  @Command
  fun consumeTileToggle(invoke: Invoke) {
    val prefs = tileActionPreferences()
    val requested = prefs.getBoolean(TILE_TOGGLE_REQUESTED_KEY, false)
    if (requested) {
      prefs.edit().remove(TILE_TOGGLE_REQUESTED_KEY).apply()
    }
    invoke.resolve(JSObject().put("ok", true).put("requested", requested))
  }

  @Command
  fun updateConfig(invoke: Invoke) {
    val config = invoke.args.getJSObject("config", JSObject())
    val error = Core.updateConfig(config.toString())
    if (error.isBlank()) {
      invoke.resolve(JSObject().put("ok", true))
    } else {
      Log.e(TAG, "核心配置更新失败 error=${redactLogText(error)}")
      invoke.reject(error)
    }
  }

  /**
   * The group and proxy names are passed to the core as one JSON payload with kebab-case keys;
   * missing names become empty strings.
   */
  @Command
  fun changeProxy(invoke: Invoke) {
    val args = invoke.args
    val payload = JSONObject()
      .put("group-name", args.getString("groupName", "") ?: "")
      .put("proxy-name", args.getString("proxyName", "") ?: "")
      .toString()
    val error = Core.changeProxy(payload)
    if (error.isBlank()) {
      invoke.resolve(JSObject().put("ok", true))
    } else {
      Log.e(TAG, "核心切换节点失败 error=${redactLogText(error)}")
      invoke.reject(error)
    }
  }

  /**
   * The core returns JSON text. An object that starts with an "error" key, after leading
   * whitespace, is treated as failure. Anything else is passed to the front end unparsed, as a
   * string.
   */
  @Command
  fun getProxyGroups(invoke: Invoke) {
    val groups = Core.getProxyGroups()
    if (groups.trimStart().startsWith("{\"error\"")) {
      Log.e(TAG, "核心读取分流组失败 error=${redactLogText(groups)}")
      invoke.reject(groups)
    } else {
      invoke.resolve(JSObject().put("groups", groups))
    }
  }

  /**
   * Runs on the shared 50-thread pool, so up to 50 tests run at once and further ones queue. A
   * timeout that is missing or not an int becomes 5000 ms. Elapsed time is measured around the
   * core call only and is used for logging.
   */
  @Command
  fun testDelay(invoke: Invoke) {
    val args = invoke.args
    val timeout = try {
      args.getInt("timeout")
    } catch (error: Throwable) {
      5000
    }
    val proxyName = args.getString("proxyName", "") ?: ""
    val testUrl = args.getString("testUrl", "") ?: ""
    val payload = JSONObject()
      .put("proxy-name", proxyName)
      .put("test-url", testUrl)
      .put("timeout", timeout)
      .toString()
    Log.i(TAG, "核心测速命令收到 payload=${redactLogText(payload)}")
    delayTestExecutor.execute {
      val startedAt = System.currentTimeMillis()
      val delay = Core.testDelay(payload)
      val elapsedMs = System.currentTimeMillis() - startedAt
      mainHandler.post {
        if (delay.trimStart().startsWith("{\"error\"")) {
          Log.e(TAG, "核心测速失败 elapsed=${elapsedMs}ms error=${redactLogText(delay)}")
          invoke.reject(delay)
        } else {
          Log.i(TAG, "核心测速完成 elapsed=${elapsedMs}ms result=${redactLogText(delay)}")
          invoke.resolve(JSObject().put("delay", delay))
        }
      }
    }
  }

  @Command
  fun getExternalProviders(invoke: Invoke) {
    val providers = Core.getExternalProviders()
    if (providers.trimStart().startsWith("{\"error\"")) {
      Log.e(TAG, "核心读取Provider失败 error=${redactLogText(providers)}")
      invoke.reject(providers)
    } else {
      invoke.resolve(JSObject().put("providers", providers))
    }
  }

  /**
   * The core call runs on the invoking thread; the provider name is left out of both log lines.
   */
  @Command
  fun updateExternalProvider(invoke: Invoke) {
    val providerName = invoke.args.getString("providerName", "") ?: ""
    Log.i(TAG, "核心Provider更新命令收到 provider=[provider]")
    val error = Core.updateExternalProvider(providerName)
    if (error.isBlank()) {
      Log.i(TAG, "核心Provider更新完成 provider=[provider]")
      invoke.resolve(JSObject().put("ok", true))
    } else {
      Log.e(TAG, "核心Provider更新失败 error=${redactLogText(error)}")
      invoke.reject(error)
    }
  }

  /**
   * Geodata download goes through the core on its own daemon thread, and the result is posted back
   * to the main looper.
   */
  @Command
  fun updateGeoData(invoke: Invoke) {
    val target = invoke.args.getString("target", "") ?: ""
    Log.i(TAG, "核心Geo数据更新命令收到 target=$target")
    Thread({
      val error = Core.updateGeoData(target)
      mainHandler.post {
        if (error.isBlank()) {
          Log.i(TAG, "核心Geo数据更新完成 target=$target")
          invoke.resolve(JSObject().put("ok", true))
        } else {
          Log.e(TAG, "核心Geo数据更新失败 error=${redactLogText(error)}")
          invoke.reject(error)
        }
      }
    }, "BelneNexGeoDataUpdateThread").apply { isDaemon = true }.start()
  }

  @Command
  fun setMode(invoke: Invoke) {
    // Trimmed and lowercased with the root locale, with "global" as the default. For example, "
    // Rule " becomes "rule".
    val mode = (invoke.args.getString("mode", "global") ?: "global").trim().lowercase(Locale.ROOT)
    Log.i(TAG, "核心模式命令收到 mode=$mode")
    val config = JSONObject().put("mode", mode).toString()
    var error = Core.updateConfig(config)
    // If the core has no belnenexUpdateConfig entry point, it falls back to the dedicated setMode
    // call.
    if (error.contains("belnenexUpdateConfig not found")) {
      Log.w(TAG, "核心配置更新不可用 fallback=setMode error=${redactLogText(error)}")
      error = Core.setMode(mode)
    }
    if (error.isBlank()) {
      Log.i(TAG, "核心模式切换完成 mode=$mode")
      invoke.resolve(JSObject().put("mode", mode))
    } else {
      Log.e(TAG, "核心模式切换失败 error=${redactLogText(error)}")
      invoke.reject(error)
    }
  }

  /**
   * The level is normalized and the message redacted in writeLog. Unless writeFile is false, the
   * line is also queued for the app log file.
   */
  @Command
  fun log(invoke: Invoke) {
    val args = invoke.args
    val level = args.getString("level", "info")
      ?: "info"
    val message = args.getString("message", "")
      ?: ""
    writeLog(level, message, writeFile = args.optBoolean("writeFile", true))
    invoke.resolve(JSObject().put("ok", true))
  }

  @Command
  fun readLogs(invoke: Invoke) {
    // Uses the same single-thread executor that appends and rotates, so a read sees every line
    // queued before it and never a half-rotated set.
    appLogExecutor.execute {
      try {
        val target = appLogFile()
        val content = readAppLogFiles(target)
        val payload = JSObject()
          .put("ok", true)
          .put("content", content)
          .put("path", target.absolutePath)
          .put("empty", content.isBlank())
        mainHandler.post { invoke.resolve(payload) }
      } catch (error: Throwable) {
        mainHandler.post { invoke.reject("读取应用日志失败 ${redactThrowable(error)}") }
      }
    }
  }

  /**
   * Empty logs leave the clipboard untouched but still resolve ok with empty=true. The clipboard
   * write is posted to the main looper.
   */
  @Command
  fun copyLogs(invoke: Invoke) {
    appLogExecutor.execute {
      try {
        val target = appLogFile()
        val content = readAppLogFiles(target)
        val targetPath = target.absolutePath
        val empty = content.isBlank()
        mainHandler.post {
          if (!empty) {
            val manager =
              activity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText(APP_LOG_CLIPBOARD_LABEL, content))
          }
          invoke.resolve(
            JSObject()
              .put("ok", true)
              .put("path", targetPath)
              .put("empty", empty)
          )
        }
      } catch (error: Throwable) {
        mainHandler.post { invoke.reject("复制应用日志失败 ${redactThrowable(error)}") }
      }
    }
  }

  @Command
  fun writeClipboard(invoke: Invoke) {
    val text = invoke.args.getString("text", "")
      ?: ""
    try {
      val manager =
        ContextCompat.getSystemService(activity.applicationContext, ClipboardManager::class.java)
          ?: throw IllegalStateException("系统剪贴板不可用")
      manager.setPrimaryClip(ClipData.newPlainText(APP_CLIPBOARD_LABEL, text))
      invoke.resolve(JSObject().put("ok", true))
    } catch (error: Throwable) {
      Log.w(TAG, "写入系统剪贴板失败 ${redactThrowable(error)}")
      invoke.reject("写入系统剪贴板失败")
    }
  }

  /**
   * Only the first clip item is read, coerced to text; an empty clipboard gives "".
   */
  @Command
  fun readClipboard(invoke: Invoke) {
    try {
      val manager =
        ContextCompat.getSystemService(activity, ClipboardManager::class.java)
          ?: throw IllegalStateException("系统剪贴板不可用")
      val clip = manager.primaryClip
      val text = if (clip != null && clip.itemCount > 0) {
        clip.getItemAt(0).coerceToText(activity)?.toString().orEmpty()
      } else {
        ""
      }
      invoke.resolve(JSObject().put("text", text))
    } catch (error: Throwable) {
      invoke.reject("读取系统剪贴板失败")
    }
  }

  /**
   * Only the file picker opens here. The content is read again from the same invoke's args in
   * saveTextFileResult. Blank content is rejected before the picker opens.
   */
  @Command
  fun saveTextFile(invoke: Invoke) {
    val args = invoke.args
    // The default name "rules.txt" is used when none is given.
    val fileName = sanitizeExportFileName(args.getString("defaultFileName", "rules.txt") ?: "rules.txt")
    val content = args.getString("content", "") ?: ""
    if (content.isBlank()) {
      invoke.reject("导出内容为空")
      return
    }
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "text/plain"
      putExtra(Intent.EXTRA_TITLE, fileName)
    }
    try {
      startActivityForResult(invoke, intent, "saveTextFileResult")
    } catch (error: Throwable) {
      Log.e(TAG, "打开规则保存位置选择器失败 ${redactThrowable(error)}")
      invoke.reject("打开保存位置选择器失败：${error.message ?: "系统文件选择器不可用"}")
    }
  }

  /**
   * Checks run in order: blank, parse, scheme allow-list, then Telegram web links are diverted to
   * openTelegramWebUri. Everything else opens through a plain view intent in a new task.
   */
  @Command
  fun openExternalUrl(invoke: Invoke) {
    val rawUrl = invoke.args.getString("url", "")?.trim().orEmpty()
    if (rawUrl.isBlank()) {
      invoke.reject("外部链接无效")
      return
    }
    val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
    if (uri == null) {
      invoke.reject("外部链接无效")
      return
    }
    // The scheme is lowercased before the allow-list check. A URL with no scheme is reported as
    // "unknown".
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme !in ALLOWED_EXTERNAL_URL_SCHEMES) {
      invoke.reject("不支持打开此类链接：${scheme ?: "unknown"}")
      return
    }
    if (uri.isTelegramWebUri()) {
      if (openTelegramWebUri(uri)) {
        invoke.resolve(JSObject().put("ok", true))
      } else {
        invoke.reject("打开 Telegram 失败：未找到可用应用")
      }
      return
    }
    val intent = externalViewIntent(uri)
    try {
      activity.startActivity(intent)
      invoke.resolve(JSObject().put("ok", true))
    } catch (error: Throwable) {
      Log.e(TAG, "打开外部链接失败 ${redactThrowable(error)}")
      invoke.reject("打开外部链接失败：${error.message ?: "没有可用应用"}")
    }
  }

  /**
   * If install permission is missing, the settings screen opens and the flow continues in
   * installApkPermissionResult with the same invoke and path.
   */
  @Command
  fun installApk(invoke: Invoke) {
    val apkFile = resolveInstallApkFile(invoke) ?: return
    if (!canRequestApkInstalls()) {
      openApkInstallPermissionSettings(invoke)
      return
    }
    openApkInstaller(apkFile, invoke)
  }

  /**
   * Rejects the invoke itself and returns null, so callers just stop. The extension check ignores
   * case, so "update.APK" passes.
   */
  private fun resolveInstallApkFile(invoke: Invoke): File? {
    val path = invoke.args.getString("path", "")?.trim().orEmpty()
    if (path.isBlank()) {
      invoke.reject("APK 文件路径无效")
      return null
    }
    val apkFile = File(path)
    if (!apkFile.isFile || !apkFile.exists()) {
      invoke.reject("APK 文件不存在")
      return null
    }
    if (!apkFile.extension.equals("apk", ignoreCase = true)) {
      invoke.reject("更新包不是 APK 文件")
      return null
    }
    return apkFile
  }

  /**
   * Before API 26 there is no per-app install permission to ask for.
   */
  private fun canRequestApkInstalls(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
      || activity.packageManager.canRequestPackageInstalls()
  }

  private fun openApkInstallPermissionSettings(invoke: Invoke) {
    val intent = Intent(
      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      Uri.parse("package:${activity.packageName}")
    )
    try {
      startActivityForResult(invoke, intent, "installApkPermissionResult")
    } catch (error: Throwable) {
      Log.e(TAG, "打开未知来源安装权限设置失败 ${redactThrowable(error)}")
      invoke.reject("打开未知来源安装权限设置失败：${error.message ?: "无法打开系统设置"}")
    }
  }

  /**
   * From API 24 the file is shared through a content URI from the FileProvider registered as
   * "<package>.fileprovider". getUriForFile throws if the file lies outside that provider's
   * configured paths, and the catch turns that into a rejection. The read grant lets the installer
   * open the URI.
   */
  private fun openApkInstaller(apkFile: File, invoke: Invoke) {
    try {
      val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
          activity,
          "${activity.packageName}.fileprovider",
          apkFile
        )
      } else {
        Uri.fromFile(apkFile)
      }
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      activity.startActivity(intent)
      invoke.resolve(JSObject().put("ok", true))
    } catch (error: Throwable) {
      Log.e(TAG, "打开 APK 安装器失败 ${redactThrowable(error)}")
      invoke.reject("打开 APK 安装器失败：${error.message ?: "没有可用安装器"}")
    }
  }

  /**
   * The settings result code is ignored. The path and the permission are checked again, because
   * the user may have left settings without granting.
   */
  @ActivityCallback
  fun installApkPermissionResult(invoke: Invoke, result: ActivityResult) {
    val apkFile = resolveInstallApkFile(invoke) ?: return
    if (!canRequestApkInstalls()) {
      invoke.reject("请允许安装未知来源应用后再次点击立即更新")
      return
    }
    openApkInstaller(apkFile, invoke)
  }

  /**
   * Reports the install state, enabled flag and version of three fixed package names.
   */
  @Command
  fun googleServicesStatus(invoke: Invoke) {
    val services = JSONArray()
      .put(googleServicePackagePayload("playStore", "Google Play 商店", "com.android.vending"))
      .put(googleServicePackagePayload("playServices", "Google Play 服务", "com.google.android.gms"))
      .put(googleServicePackagePayload("servicesFramework", "Google 服务框架", "com.google.android.gsf"))
    invoke.resolve(JSObject().put("services", services))
  }

  @Command
  fun getAccessControl(invoke: Invoke) {
    runAccessControlCommand(invoke) {
      val accessControl = BelneNexAccessControl(activity.applicationContext)
      JSObject()
        .put("config", accessControl.read())
        .put("apps", accessControl.installedApps())
        .put("permissionGranted", accessControl.hasInstalledAppsPermission())
    }
  }

  /**
   * After saving, a reconnect is reported only if the VPN scope changed, the bound service (when
   * present) agrees, and something is running, pending or bound. For example: scope changed but
   * the service answers false gives false; scope changed and no service while bound gives true.
   */
  @Command
  fun setAccessControl(invoke: Invoke) {
    runAccessControlCommand(invoke) {
      val accessControl = BelneNexAccessControl(activity.applicationContext)
      val before = accessControl.read()
      val after = accessControl.save(invoke.args.getJSONObject("config"))
      val sameVpnScope = BelneNexAccessControl.sameVpnScope(before, after)
      var requiresReconnect = !sameVpnScope
      service?.accessControlRequiresReconnect(after)?.let {
        requiresReconnect = it
      }
      JSObject()
        .put("config", after)
        .put(
          "requiresReconnect",
          !sameVpnScope && requiresReconnect && (coreRunning || pendingStart || bound)
        )
    }
  }

  @Command
  fun getAccessControlChinaPackages(invoke: Invoke) {
    runAccessControlCommand(invoke) {
      JSObject().put(
        "packages",
        BelneNexAccessControl(activity.applicationContext).chinaPackageNames()
      )
    }
  }

  @Command
  fun getAccessControlAppIcon(invoke: Invoke) {
    runAccessControlCommand(invoke) {
      val packageName = invoke.args.getString("packageName", "") ?: ""
      JSObject().put(
        "dataUrl",
        BelneNexAccessControl(activity.applicationContext).appIcon(packageName)
      )
    }
  }

  /**
   * Goes through Tauri's permission flow by alias. The callback then reports the real state, not
   * just whether a dialog was shown.
   */
  @Command
  fun requestAccessControlPermission(invoke: Invoke) {
    val accessControl = BelneNexAccessControl(activity.applicationContext)
    if (accessControl.hasInstalledAppsPermission()) {
      invoke.resolve(JSObject().put("granted", true))
      return
    }
    requestPermissionForAlias("installedApps", invoke, "installedAppsPermissionCallback")
  }

  @PermissionCallback
  private fun installedAppsPermissionCallback(invoke: Invoke) {
    invoke.resolve(
      JSObject().put(
        "granted",
        BelneNexAccessControl(activity.applicationContext).hasInstalledAppsPermission()
      )
    )
  }

  @Command
  fun openAccessControlSettings(invoke: Invoke) {
    try {
      activity.startActivity(
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${activity.packageName}")
        )
      )
      invoke.resolve(JSObject().put("ok", true))
    } catch (_: Throwable) {
      invoke.reject("打开应用设置失败")
    }
  }

  /**
   * All access-control work runs one task at a time, in submission order, on a single daemon
   * thread. The outcome is posted to the main looper, and an exception's message becomes the
   * rejection text.
   */
  private fun runAccessControlCommand(invoke: Invoke, action: () -> JSObject) {
    accessControlExecutor.execute {
      try {
        val payload = action()
        mainHandler.post { invoke.resolve(payload) }
      } catch (error: Exception) {
        Log.e(TAG, "访问控制操作失败 ${redactThrowable(error)}")
        mainHandler.post {
          invoke.reject(error.message ?: "访问控制操作失败，请重试")
        }
      }
    }
  }

  /**
   * Any lookup failure, such as a package that is not installed, gives installed=false,
   * enabled=false, versionName "" and versionCode 0.
   */
  private fun googleServicePackagePayload(
    key: String,
    label: String,
    packageName: String
  ): JSObject {
    val packageInfo = try {
      activity.packageManager.getPackageInfo(packageName, 0)
    } catch (error: Throwable) {
      null
    }
    val applicationInfo = packageInfo?.applicationInfo
    val enabled = applicationInfo?.enabled == true
    return JSObject()
      .put("key", key)
      .put("label", label)
      .put("packageName", packageName)
      .put("installed", packageInfo != null)
      .put("enabled", enabled)
      .put("versionName", packageInfo?.versionName.orEmpty())
      .put("versionCode", if (packageInfo != null) googleServiceVersionCode(packageInfo) else 0L)
  }

  private fun googleServiceVersionCode(packageInfo: PackageInfo): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
  }

  /**
   * Replaces each of \ / : * ? " < > | with an underscore, after trimming. For example,
   * "a/b:c.txt" becomes "a_b_c.txt". A name that ends up blank becomes rules.txt.
   */
  private fun sanitizeExportFileName(value: String): String {
    val safeName = value.trim().replace(Regex("""[\\/:*?"<>|]"""), "_")
    return if (safeName.isBlank()) "rules.txt" else safeName
  }

  private fun externalViewIntent(uri: Uri): Intent {
    return Intent(Intent.ACTION_VIEW, uri).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }

  private fun openTelegramWebUri(uri: Uri): Boolean {
    telegramUriFromWebUri(uri)?.let { appUri ->
      for (packageName in TELEGRAM_PACKAGE_NAMES) {
        try {
          val appIntent = externalViewIntent(appUri).apply {
            setPackage(packageName)
          }
          activity.startActivity(appIntent)
          return true
        } catch (_: Throwable) {
          // Try the next Telegram client package.
        }
      }
      try {
        activity.startActivity(externalViewIntent(appUri))
        return true
      } catch (_: Throwable) {
        // Fall through to the web URI if no Telegram-compatible app can handle tg://.
      }
    }
    return try {
      val chooser = Intent.createChooser(externalViewIntent(uri), null).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      activity.startActivity(chooser)
      true
    } catch (_: Throwable) {
      false
    }
  }

  private fun telegramUriFromWebUri(uri: Uri): Uri? {
    if (!uri.isTelegramWebUri()) {
      return null
    }
    val firstSegment = uri.pathSegments.firstOrNull() ?: return null
    if (firstSegment.startsWith("+")) {
      val inviteHash = firstSegment.removePrefix("+").takeIf { it.isNotBlank() } ?: return null
      return Uri.Builder()
        .scheme("tg")
        .authority("join")
        .appendQueryParameter("invite", inviteHash)
        .build()
    }
    // trim removes '@' from both ends, so "@some_user" is accepted.
    val username = firstSegment.trim('@')
    if (!TELEGRAM_USERNAME_REGEX.matches(username)) {
      return null
    }
    return Uri.Builder()
      .scheme("tg")
      .authority("resolve")
      .appendQueryParameter("domain", username)
      .build()
  }

  /**
   * The host and scheme are compared lowercased; only http and https with the three listed hosts
   * match.
   */
  private fun Uri.isTelegramWebUri(): Boolean {
    val host = host?.lowercase(Locale.ROOT) ?: return false
    val scheme = scheme?.lowercase(Locale.ROOT)
    return scheme in setOf("http", "https") && host in TELEGRAM_WEB_HOSTS
  }

  /**
   * The value is encrypted under the current file key, and the legacy entry for the key is removed
   * in the same edit. apply() writes to disk asynchronously after the invoke resolves.
   */
  @Command
  fun secureStorageSet(invoke: Invoke) {
    val args = invoke.args
    val key = args.getString("key", "") ?: ""
    val value = args.getString("value", "") ?: ""
    if (!isValidSecureStorageKey(key)) {
      invoke.reject("安全存储 key 无效")
      return
    }
    val prefs = secureStoragePrefs()
    try {
      val encrypted = encryptSecureStorageValue(value)
      prefs.edit().putString(key, encrypted).remove(legacyFallbackSecureStorageKey(key)).apply()
      invoke.resolve(JSObject().put("ok", true))
    } catch (error: Throwable) {
      Log.e(TAG, "安全存储写入失败 key=[storage-key] ${redactThrowable(error)}")
      invoke.reject("安全存储写入失败：${error.message ?: "加密失败"}")
    }
  }

  /**
   * Lookup order: decrypt the encrypted entry; on a miss or decrypt failure, read the legacy
   * entry, decode it and migrate it to the encrypted form. A value is returned only if decryption
   * or a successful migration produced one. Otherwise it resolves without a "value" key, and an
   * entry that could not be decrypted is left in place.
   */
  @Command
  fun secureStorageGet(invoke: Invoke) {
    val args = invoke.args
    val key = args.getString("key", "") ?: ""
    if (!isValidSecureStorageKey(key)) {
      invoke.reject("安全存储 key 无效")
      return
    }
    val prefs = secureStoragePrefs()
    val payload = JSObject()
    val encrypted = prefs.getString(key, null)
    val decryptedValue = if (!encrypted.isNullOrBlank()) {
      try {
        decryptSecureStorageValue(encrypted)
      } catch (error: Throwable) {
        Log.w(TAG, "安全存储加密读取失败，尝试读取旧版数据 key=[storage-key] ${redactThrowable(error)}")
        null
      }
    } else {
      null
    }
    if (decryptedValue != null) {
      payload.put("value", decryptedValue)
      invoke.resolve(payload)
      return
    }
    val fallbackValue = prefs.getString(legacyFallbackSecureStorageKey(key), null)
    if (fallbackValue != null) {
      val decodedValue = try {
        decodeLegacyFallbackSecureStorageValue(fallbackValue)
      } catch (error: Throwable) {
        Log.w(TAG, "旧安全存储数据读取失败 key=[storage-key] ${redactThrowable(error)}")
        null
      }
      if (decodedValue != null) {
        try {
          val migrated = encryptSecureStorageValue(decodedValue)
          prefs.edit()
            .putString(key, migrated)
            .remove(legacyFallbackSecureStorageKey(key))
            .apply()
          Log.i(TAG, "旧安全存储数据已迁移到稳定加密存储 key=[storage-key]")
          payload.put("value", decodedValue)
        } catch (error: Throwable) {
          // If migration fails, the decoded legacy value is not returned.
          Log.e(TAG, "旧安全存储数据迁移失败，拒绝继续使用旧数据 key=[storage-key] ${redactThrowable(error)}")
        }
      }
    }
    invoke.resolve(payload)
  }

  @Command
  fun secureStorageRemove(invoke: Invoke) {
    val key = invoke.args.getString("key", "") ?: ""
    if (!isValidSecureStorageKey(key)) {
      invoke.reject("安全存储 key 无效")
      return
    }
    // Removes both the encrypted and the legacy entry, so a later get finds neither.
    secureStoragePrefs().edit()
      .remove(key)
      .remove(legacyFallbackSecureStorageKey(key))
      .apply()
    invoke.resolve(JSObject().put("ok", true))
  }

  @Command
  fun moveTaskToBack(invoke: Invoke) {
    // With nonRoot=true the whole task moves to the back even when this activity is not its root.
    activity.moveTaskToBack(true)
    invoke.resolve(JSObject().put("ok", true))
  }

  /**
   * Cancelling resolves ok=false with canceled=true rather than rejecting. Mode "wt" truncates an
   * existing file before writing the UTF-8 content.
   */
  @ActivityCallback
  fun saveTextFileResult(invoke: Invoke, result: ActivityResult) {
    if (result.resultCode != Activity.RESULT_OK) {
      invoke.resolve(JSObject().put("ok", false).put("canceled", true))
      return
    }
    val uri = result.data?.data
    if (uri == null) {
      invoke.reject("保存位置无效")
      return
    }
    val content = invoke.args.getString("content", "") ?: ""
    try {
      activity.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
        stream.write(content.toByteArray(Charsets.UTF_8))
        stream.flush()
      } ?: throw IllegalStateException("无法打开目标文件")
      invoke.resolve(JSObject().put("ok", true).put("uri", uri.toString()))
    } catch (error: Throwable) {
      Log.e(TAG, "规则文件写入失败 ${redactThrowable(error)}")
      invoke.reject("规则文件写入失败：${error.message ?: "写入失败"}")
    }
  }

  /**
   * A rejection goes to the stored pendingStartInvoke when there is one, else to this invoke.
   */
  @ActivityCallback
  fun vpnPermissionResult(invoke: Invoke, result: ActivityResult) {
    Log.i(TAG, "VPN权限结果 code=${result.resultCode}")
    if (result.resultCode == Activity.RESULT_OK) {
      bindAndStart()
      Log.i(TAG, "授权后核心启动命令已接受")
    } else {
      pendingStart = false
      Log.e(TAG, "VPN权限拒绝")
      rejectPendingStart("用户未授权 VPN 权限", invoke)
    }
  }

  /**
   * Order: mark pending, show starting on the tile and notification, arm the timeout, start the
   * foreground service, bind if not already bound, then start now or wait for onServiceConnected.
   * The early failure returns leave the timeout armed; it then finds nothing pending and does
   * nothing.
   */
  private fun bindAndStart() {
    Log.i(TAG, "VPN绑定开始 bound=$bound serviceReady=${service != null}")
    pendingStart = true
    BelneNexTileState.markStarting(activity)
    updateForegroundNotification()
    scheduleStartTimeout()
    val intent = Intent(activity.applicationContext, BelneNexVpnService::class.java)
    if (!startVpnForegroundService(intent)) {
      pendingStart = false
      BelneNexTileState.markRunning(activity, false)
      rejectPendingStart("VPN服务启动失败")
      return
    }
    if (!bound) {
      // BIND_AUTO_CREATE creates the service if needed. A false result means the bind was refused,
      // so the just-started service is stopped again.
      val result = activity.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
      Log.i(TAG, "VPN绑定请求完成 result=$result")
      if (!result) {
        pendingStart = false
        Log.e(TAG, "VPN绑定请求失败")
        stopStartedVpnService()
        rejectPendingStart("VPN绑定请求失败")
        return
      }
    }
    if (service != null) {
      startAfterPermission()
    } else {
      Log.i(TAG, "等待VPN服务连接")
    }
  }

  /**
   * Posts an 8 s check that is never cancelled. It acts only if its start attempt is still the
   * latest, still pending and the core is not running, so a start that already succeeded, failed or
   * was stopped makes it a no-op. On timeout it runs the same teardown as stopCoreInternal.
   */
  private fun scheduleStartTimeout() {
    // Each bindAndStart gets its own generation. For example: a start takes 5, a stop at 3 s bumps
    // it to 6, and the timeout at 8 s sees 5≠6 and does nothing.
    val generation = ++startGeneration
    mainHandler.postDelayed({
      if (generation == startGeneration && (pendingStartInvoke != null || pendingStart) && !coreRunning) {
        // Bumped again so a start thread still inside vpn.start discards its interface when it
        // returns.
        startGeneration++
        pendingStart = false
        val message = if (service == null) "VPN绑定超时" else "VPN启动超时"
        Log.e(TAG, message)
        Core.stopTun()
        tunThread?.interrupt()
        tunThread = null
        service?.stopVpn()
        stopStartedVpnService()
        releaseVpnServiceBinding()
        BelneNexTileState.markRunning(activity, false)
        rejectPendingStart(message)
      }
    }, START_TIMEOUT_MS)
  }

  /**
   * From API 26 a foreground service start is requested, otherwise a plain start. Any throw
   * becomes false so bindAndStart can reject.
   */
  private fun startVpnForegroundService(intent: Intent): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        activity.applicationContext.startForegroundService(intent)
      } else {
        activity.applicationContext.startService(intent)
      }
      Log.i(TAG, "VPN前台服务启动请求已发送")
      true
    } catch (error: Throwable) {
      Log.e(TAG, "VPN前台服务启动失败 ${redactThrowable(error)}")
      false
    }
  }

  private fun stopStartedVpnService() {
    try {
      val intent = Intent(activity.applicationContext, BelneNexVpnService::class.java)
      activity.applicationContext.stopService(intent)
    } catch (error: Throwable) {
      Log.w(TAG, "VPN前台服务停止请求失败 ${redactThrowable(error)}")
    }
  }

  /**
   * Unbinding does not trigger onServiceDisconnected, so bound and service are cleared here
   * directly.
   */
  private fun releaseVpnServiceBinding() {
    if (bound) {
      try {
        activity.applicationContext.unbindService(connection)
      } catch (error: Throwable) {
        Log.w(TAG, "VPN服务解绑失败 ${redactThrowable(error)}")
      }
      bound = false
    }
    service = null
  }

  /**
   * Without a service it only sets pendingStart and returns, and onServiceConnected calls it
   * again. The generation is captured on the main thread before the worker starts, so a stop in
   * between is detected.
   */
  private fun startAfterPermission() {
    val vpn = service
    if (vpn == null) {
      Log.w(TAG, "VPN启动延后 reason=service_null")
      pendingStart = true
      return
    }
    pendingStart = false
    val generation = startGeneration
    Thread({
      try {
        lastOptionsJson = Core.getAndroidVpnOptions()
        Log.i(TAG, "VPN选项已加载 length=${lastOptionsJson.length}")
        // vpn.start builds the interface and returns its file descriptor, which the tun thread
        // later passes to the core.
        val fd = vpn.start(lastOptionsJson)
        Log.i(TAG, "VPN接口已建立 fd=$fd")
        // A stop or start timeout during vpn.start already tore the start down; the interface it
        // built is closed instead of being marked running.
        if (generation != startGeneration) {
          Log.w(TAG, "VPN启动已取消，关闭接口")
          vpn.stopVpn()
          return@Thread
        }
        coreRunning = true
        runtimeStartedAtMs = System.currentTimeMillis()
        BelneNexTileState.markRunning(activity, true)
        updateForegroundNotification(vpn)
        // The start command resolves as soon as the interface is up, before the tun thread has
        // run.
        mainHandler.post {
          resolvePendingStart(statusPayload(running = true, includeRuntime = false))
        }
        // Any previous tun thread is interrupted before this one replaces it.
        tunThread?.interrupt()
        val nextTunThread = Thread({
          try {
            Log.i(TAG, "Tun启动开始")
            // protect lets the core exempt its own sockets from the VPN so its traffic does not
            // loop back through the tun. resolveProcess maps connections to package names.
            Core.startTun(fd, { socket -> vpn.protect(socket) }, ::resolveProcess)
            Log.i(TAG, "Tun启动返回")
          } catch (error: Throwable) {
            Log.e(TAG, "Tun启动失败 ${redactThrowable(error)}")
            coreRunning = false
            runtimeStartedAtMs = 0L
            BelneNexTileState.markRunning(activity, false)
            Core.stopTun()
            vpn.stopVpn()
            stopStartedVpnService()
          }
        }, "BelneNexTunThread").apply { isDaemon = true }
        tunThread = nextTunThread
        Log.i(TAG, "核心后台启动已调度")
        nextTunThread.start()
      } catch (error: Throwable) {
        Log.e(TAG, "核心启动失败 ${redactThrowable(error)}")
        pendingStart = false
        coreRunning = false
        runtimeStartedAtMs = 0L
        BelneNexTileState.markRunning(activity, false)
        vpn.stopVpn()
        stopStartedVpnService()
        mainHandler.post {
          rejectPendingStart("核心启动失败：${error.message}")
        }
      }
    }, "BelneNexStartThread").apply { isDaemon = true }.start()
  }

  /**
   * True means the click was taken over: a stop or a start is posted to the main looper. False,
   * with a tile refresh, when the core was never configured or VPN consent is missing, since
   * neither can be handled from the tile.
   */
  private fun handleTileClickFromTile(context: Context): Boolean {
    if (coreRunning || pendingStart) {
      mainHandler.post {
        Log.i(TAG, "磁贴停止请求")
        stopCoreInternal()
      }
      return true
    }
    if (!coreConfigured || VpnService.prepare(activity) != null) {
      BelneNexTileState.requestUpdate(context)
      return false
    }
    mainHandler.post {
      // Checked again inside the post, because a start could have begun between the click and this
      // run.
      if (!coreRunning && !pendingStart) {
        Log.i(TAG, "磁贴启动请求")
        // A tile-driven start has no invoke; its outcome shows only through the tile and
        // notification state.
        pendingStartInvoke = null
        bindAndStart()
      }
    }
    return true
  }

  /**
   * Ignores any service instance other than the current one. It does not unbind or clear bound; it
   * only stops the core and clears run state if a session was active.
   */
  private fun handleVpnServiceDestroyed(vpn: BelneNexVpnService) {
    if (service !== vpn) {
      return
    }
    Log.w(TAG, "当前VPN服务实例已销毁")
    service = null
    if (coreRunning || pendingStart) {
      Core.stopTun()
      tunThread?.interrupt()
      tunThread = null
      pendingStart = false
      coreRunning = false
      runtimeStartedAtMs = 0L
      BelneNexTileState.markRunning(activity, false)
      rejectPendingStart("VPN服务已停止")
    }
  }

  /**
   * The parameters match Service.onTimeout for foreground services and are only logged. It stops
   * the tun and run state but leaves the service reference and binding in place.
   */
  private fun handleVpnServiceTimeout(vpn: BelneNexVpnService, startId: Int, fgsType: Int) {
    if (service !== vpn) {
      return
    }
    Log.w(TAG, "VPN前台服务超时，停止核心 startId=$startId fgsType=$fgsType")
    Core.stopTun()
    tunThread?.interrupt()
    tunThread = null
    pendingStart = false
    coreRunning = false
    runtimeStartedAtMs = 0L
    BelneNexTileState.markRunning(activity, false)
    rejectPendingStart("VPN前台服务超时")
  }

  /**
   * The default argument is the current service, read at call time. The start thread passes its
   * own reference, which may be set before the field is. Running and starting come from native
   * flags, overriding the stored tile snapshot.
   */
  private fun updateForegroundNotification(target: BelneNexVpnService? = service) {
    val vpn = target ?: return
    if (!coreRunning && !pendingStart) {
      return
    }
    val snapshot = BelneNexTileState.current().copy(
      running = coreRunning,
      starting = pendingStart && !coreRunning
    )
    vpn.startForegroundNotification(
      BelneNexTileState.notificationTitle(activity),
      BelneNexTileState.notificationContent(snapshot),
      BelneNexTileState.trafficPercent(snapshot)
    )
  }

  private fun tileAddResultPayload(status: String, message: String = ""): JSObject {
    return JSObject()
      .put("ok", status == "added" || status == "already_added")
      .put("status", status)
      .put("message", message)
  }

  /**
   * ok is false only for "unavailable"; "requested" counts as ok even though the user has not
   * answered yet.
   */
  private fun notificationPermissionPayload(status: String, message: String = ""): JSObject {
    return JSObject()
      .put("ok", status != "unavailable")
      .put("status", status)
      .put("message", message)
  }

  private fun tileActionPreferences(): SharedPreferences {
    return activity.applicationContext.getSharedPreferences(
      TILE_ACTION_PREFS,
      Context.MODE_PRIVATE
    )
  }

  /**
   * Needs API 29 for getConnectionOwnerUid; older devices get "". fallbackUid is used only when
   * ConnectivityManager is unavailable. An invalid uid gives "", and a uid shared by several
   * packages reports the first one.
   */
  internal fun resolveProcess(
    protocol: Int,
    source: InetSocketAddress,
    target: InetSocketAddress,
    fallbackUid: Int
  ): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return ""
    }
    val uid = connectivity?.getConnectionOwnerUid(protocol, source, target) ?: fallbackUid
    if (uid == Process.INVALID_UID) {
      return ""
    }
    return activity.packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()
  }

  private fun resolvePendingStart(payload: JSObject) {
    val invoke = pendingStartInvoke ?: return
    pendingStartInvoke = null
    invoke.resolve(payload)
  }

  /**
   * Settles the stored invoke if there is one, else fallbackInvoke. With neither, it is a no-op.
   */
  private fun rejectPendingStart(message: String, fallbackInvoke: Invoke? = null) {
    val invoke = pendingStartInvoke ?: fallbackInvoke ?: return
    pendingStartInvoke = null
    invoke.reject(message)
  }

  private fun statusPayload(running: Boolean, includeRuntime: Boolean): JSObject {
    return statusPayloadFromValues(
      running = running,
      runtime = if (includeRuntime) coreRuntimePayload(running) else "",
      runtimeStartedAt = runtimeStartedAtMs,
      vpnOptions = lastOptionsJson
    )
  }

  private fun statusPayloadWithSafeArea(
    running: Boolean,
    includeRuntime: Boolean
  ): JSObject {
    return statusPayload(running = running, includeRuntime = includeRuntime)
      .put("safeAreaInsets", safeAreaInsetsPayload())
  }

  /**
   * runtimeStartedAt is sent as a decimal string of epoch milliseconds, and only when running with
   * a positive value; otherwise it is "".
   */
  private fun statusPayloadFromValues(
    running: Boolean,
    runtime: String,
    runtimeStartedAt: Long,
    vpnOptions: String
  ): JSObject {
    return JSObject()
      .put("running", running)
      .put("runtime", runtime)
      .put("runtimeStartedAt", if (running && runtimeStartedAt > 0L) runtimeStartedAt.toString() else "")
      .put("vpnOptions", vpnOptions)
  }

  private fun statusPayloadFromValuesWithSafeArea(
    running: Boolean,
    runtime: String,
    runtimeStartedAt: Long,
    vpnOptions: String
  ): JSObject {
    return statusPayloadFromValues(
      running = running,
      runtime = runtime,
      runtimeStartedAt = runtimeStartedAt,
      vpnOptions = vpnOptions
    ).put("safeAreaInsets", safeAreaInsetsPayload())
  }

  /**
   * Each side takes the largest of the compat and platform readings. Top uses system and status
   * bars; right, bottom and left also include gesture insets. Values are in pixels, and density is
   * sent so the front end can divide to get dp. For example, a nav bar of 48 and a gesture inset
   * of 63 give bottom 63.
   */
  private fun safeAreaInsetsPayload(): JSObject {
    val metrics = activity.resources.displayMetrics
    val density = metrics.density
    val decorView = activity.window.decorView
    val compatInsets = ViewCompat.getRootWindowInsets(decorView)
    val compatSystemBars = compatInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
    val compatStatusBars = compatInsets?.getInsets(WindowInsetsCompat.Type.statusBars())
    val compatNavigationBars = compatInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())
    val compatSystemGestures = compatInsets?.getInsets(WindowInsetsCompat.Type.systemGestures())
    // Platform insets are read only on API 30 and up. Below that, or before the view is attached,
    // missing readings count as 0.
    val platformInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      decorView.rootWindowInsets
    } else {
      null
    }
    val platformSystemBars = platformInsets?.getInsets(WindowInsets.Type.systemBars())
    val platformStatusBars = platformInsets?.getInsets(WindowInsets.Type.statusBars())
    val platformNavigationBars =
      platformInsets?.getInsets(WindowInsets.Type.navigationBars())
    val platformSystemGestures =
      platformInsets?.getInsets(WindowInsets.Type.systemGestures())
    val top = maxOf(
      compatSystemBars?.top ?: 0,
      compatStatusBars?.top ?: 0,
      platformSystemBars?.top ?: 0,
      platformStatusBars?.top ?: 0
    )
    val right = maxOf(
      compatSystemBars?.right ?: 0,
      compatNavigationBars?.right ?: 0,
      compatSystemGestures?.right ?: 0,
      platformSystemBars?.right ?: 0,
      platformNavigationBars?.right ?: 0,
      platformSystemGestures?.right ?: 0
    )
    val bottom = maxOf(
      compatSystemBars?.bottom ?: 0,
      compatNavigationBars?.bottom ?: 0,
      compatSystemGestures?.bottom ?: 0,
      platformSystemBars?.bottom ?: 0,
      platformNavigationBars?.bottom ?: 0,
      platformSystemGestures?.bottom ?: 0
    )
    val left = maxOf(
      compatSystemBars?.left ?: 0,
      compatNavigationBars?.left ?: 0,
      compatSystemGestures?.left ?: 0,
      platformSystemBars?.left ?: 0,
      platformNavigationBars?.left ?: 0,
      platformSystemGestures?.left ?: 0
    )
    val statusBarTop = maxOf(
      compatStatusBars?.top ?: 0,
      platformStatusBars?.top ?: 0
    )
    // Includes gesture insets, so a gesture-only navigation area still reserves space at the
    // bottom.
    val navigationBarBottom = maxOf(
      compatNavigationBars?.bottom ?: 0,
      compatSystemGestures?.bottom ?: 0,
      platformNavigationBars?.bottom ?: 0,
      platformSystemGestures?.bottom ?: 0
    )
    return safeAreaInsetsPayloadFromValues(
      top,
      right,
      bottom,
      left,
      statusBarTop,
      navigationBarBottom,
      density
    )
  }

  /**
   * Screen size is the physical display size; the window size comes from the resource metrics.
   * uiMode is masked to its type bits before naming.
   */
  private fun deviceDiagnosticsPayload(): JSObject {
    val metrics = activity.resources.displayMetrics
    val configuration = activity.resources.configuration
    val (screenWidthPx, screenHeightPx) = physicalDisplaySize(metrics)
    val (webViewPackageName, webViewVersion) = currentWebViewPackage()
    val activityManager = ContextCompat.getSystemService(activity.applicationContext, ActivityManager::class.java)
    return JSObject()
      .put("manufacturer", Build.MANUFACTURER.orEmpty())
      .put("brand", Build.BRAND.orEmpty())
      .put("model", Build.MODEL.orEmpty())
      .put("androidVersion", Build.VERSION.RELEASE.orEmpty())
      .put("sdkInt", Build.VERSION.SDK_INT)
      .put("webViewPackage", webViewPackageName)
      .put("webViewVersion", webViewVersion)
      .put("screenWidthPx", screenWidthPx)
      .put("screenHeightPx", screenHeightPx)
      .put("windowWidthPx", metrics.widthPixels)
      .put("windowHeightPx", metrics.heightPixels)
      .put("densityDpi", metrics.densityDpi)
      .put("density", metrics.density)
      .put("scaledDensity", metrics.scaledDensity)
      .put("fontScale", configuration.fontScale)
      .put("xdpi", metrics.xdpi)
      .put("ydpi", metrics.ydpi)
      .put("screenWidthDp", configuration.screenWidthDp)
      .put("screenHeightDp", configuration.screenHeightDp)
      .put("smallestScreenWidthDp", configuration.smallestScreenWidthDp)
      .put("refreshRateHz", currentRefreshRateHz())
      .put("hardwareAccelerated", activity.window.decorView.isHardwareAccelerated)
      .put("lowRamDevice", activityManager?.isLowRamDevice ?: false)
      .put("memoryClassMb", activityManager?.memoryClass ?: 0)
      .put("largeMemoryClassMb", activityManager?.largeMemoryClass ?: 0)
      .put("supportedAbis", JSONArray(Build.SUPPORTED_ABIS.toList()))
      .put("uiMode", uiModeName(configuration.uiMode and Configuration.UI_MODE_TYPE_MASK))
      .put(
        "orientation",
        when (configuration.orientation) {
          Configuration.ORIENTATION_PORTRAIT -> "portrait"
          Configuration.ORIENTATION_LANDSCAPE -> "landscape"
          else -> "undefined"
        }
      )
      .put("safeAreaInsets", safeAreaInsetsPayload())
  }

  @Suppress("DEPRECATION")
  private fun currentRefreshRateHz(): Float {
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      activity.display
    } else {
      activity.windowManager.defaultDisplay
    }
    // Reports 0 when the activity has no display.
    return display?.refreshRate ?: 0f
  }

  /**
   * Tries the display mode's physical size (API 23 and up, both dimensions positive), then the
   * real display metrics, then the window metrics passed in.
   */
  @Suppress("DEPRECATION")
  private fun physicalDisplaySize(fallbackMetrics: DisplayMetrics): Pair<Int, Int> {
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      activity.display
    } else {
      activity.windowManager.defaultDisplay
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val mode = display?.mode
      if (mode != null && mode.physicalWidth > 0 && mode.physicalHeight > 0) {
        return mode.physicalWidth to mode.physicalHeight
      }
    }
    return try {
      val realMetrics = DisplayMetrics()
      activity.windowManager.defaultDisplay.getRealMetrics(realMetrics)
      realMetrics.widthPixels to realMetrics.heightPixels
    } catch (_: Throwable) {
      fallbackMetrics.widthPixels to fallbackMetrics.heightPixels
    }
  }

  /**
   * If WebViewCompat cannot name the provider, the first listed package that is installed is
   * reported. That need not be the provider actually in use. Neither found gives two empty
   * strings.
   */
  private fun currentWebViewPackage(): Pair<String, String> {
    val currentPackage = try {
      WebViewCompat.getCurrentWebViewPackage(activity.applicationContext)
    } catch (_: Throwable) {
      null
    }
    if (currentPackage != null) {
      return currentPackage.packageName.orEmpty() to currentPackage.versionName.orEmpty()
    }
    val packageManager = activity.packageManager
    for (packageName in WEBVIEW_PACKAGE_NAMES) {
      val packageInfo = try {
        packageManager.getPackageInfo(packageName, 0)
      } catch (_: Throwable) {
        null
      } ?: continue
      return packageInfo.packageName.orEmpty() to packageInfo.versionName.orEmpty()
    }
    return "" to ""
  }

  private fun safeAreaInsetsPayloadFromValues(
    topPx: Int,
    rightPx: Int,
    bottomPx: Int,
    leftPx: Int,
    statusBarTopPx: Int,
    navigationBarBottomPx: Int,
    density: Float
  ): JSObject {
    return JSObject()
      .put("topPx", topPx)
      .put("rightPx", rightPx)
      .put("bottomPx", bottomPx)
      .put("leftPx", leftPx)
      .put("statusBarTopPx", statusBarTopPx)
      .put("navigationBarBottomPx", navigationBarBottomPx)
      .put("density", density)
  }

  private fun uiModeName(value: Int): String {
    return when (value) {
      Configuration.UI_MODE_TYPE_NORMAL -> "normal"
      Configuration.UI_MODE_TYPE_DESK -> "desk"
      Configuration.UI_MODE_TYPE_CAR -> "car"
      Configuration.UI_MODE_TYPE_TELEVISION -> "television"
      Configuration.UI_MODE_TYPE_WATCH -> "watch"
      else -> "undefined"
    }
  }

  /**
   * Returns "" when not running or when the core call throws, so status payloads always get a
   * string.
   */
  private fun coreRuntimePayload(running: Boolean): String {
    if (!running) {
      return ""
    }
    return try {
      Core.getRunTime()
    } catch (error: Throwable) {
      Log.w(TAG, "核心运行统计读取失败 ${redactThrowable(error)}")
      ""
    }
  }

  /**
   * The message is redacted once, and that same text goes to logcat and to the file.
   */
  private fun writeLog(level: String, message: String, writeFile: Boolean) {
    val normalizedLevel = normalizeLogLevel(level)
    val redactedMessage = redactLogText(message)
    when (normalizedLevel) {
      "debug" -> Log.d(APP_LOG_TAG, redactedMessage)
      "error" -> Log.e(APP_LOG_TAG, redactedMessage)
      "warning" -> Log.w(APP_LOG_TAG, redactedMessage)
      else -> Log.i(APP_LOG_TAG, redactedMessage)
    }
    if (writeFile) {
      appendAppLogFile(normalizedLevel, redactedMessage)
    }
  }

  /**
   * The level is matched case-insensitively. "WARN" becomes "warning", and anything unrecognised
   * becomes "info".
   */
  private fun normalizeLogLevel(level: String): String {
    return when (level.lowercase(Locale.ROOT)) {
      "debug" -> "debug"
      "info" -> "info"
      "warn", "warning" -> "warning"
      "error" -> "error"
      else -> "info"
    }
  }

  /**
   * Line breaks are collapsed to spaces, so each call writes one line, "<timestamp> LEVEL
   * BelneNexApp: message". The timestamp is taken at call time. Rotation is checked before the
   * append, so the live file can pass 1 MiB by its last line.
   */
  private fun appendAppLogFile(level: String, message: String) {
    val safeMessage = message.replace(Regex("""[\r\n]+"""), " ").trim()
    val timestamp = formatAppLogTimestamp()
    val levelLabel = level.uppercase(Locale.ROOT)
    val line = "$timestamp $levelLabel $APP_LOG_TAG: $safeMessage\n"
    appLogExecutor.execute {
      try {
        val target = appLogFile()
        target.parentFile?.mkdirs()
        rotateAppLogFileIfNeeded(target)
        target.appendText(line, Charsets.UTF_8)
      } catch (error: Throwable) {
        Log.w(TAG, "应用日志文件写入失败 ${redactThrowable(error)}")
      }
    }
  }

  private fun appLogFile(): File {
    // Falls back to internal storage when external app storage is unavailable.
    val dir = activity.applicationContext.getExternalFilesDir(null) ?: activity.applicationContext.filesDir
    return File(File(dir, APP_LOG_DIR_NAME), APP_LOG_FILE_NAME)
  }

  /**
   * Concatenates the non-empty files oldest first and trims the front after each file to keep the
   * last 500,000 characters. This bounds memory to roughly that cap plus one file's text.
   */
  private fun readAppLogFiles(logFile: File): String {
    val files = appLogFilesOldestFirst(logFile).filter { it.exists() && it.isFile && it.length() > 0L }
    if (files.isEmpty()) {
      return ""
    }
    val builder = StringBuilder()
    files.forEach { file ->
      if (builder.isNotEmpty()) {
        builder.append('\n')
      }
      builder.append(file.readText(Charsets.UTF_8))
      if (builder.length > APP_LOG_READ_MAX_CHARS) {
        builder.delete(0, builder.length - APP_LOG_READ_MAX_CHARS)
      }
    }
    return builder.toString()
  }

  /**
   * With APP_LOG_MAX_FILES = 5 the order is .5, .4, .3, .2, .1, then the live file.
   */
  private fun appLogFilesOldestFirst(logFile: File): List<File> {
    val dir = logFile.parentFile ?: return listOf(logFile)
    val rotated = (APP_LOG_MAX_FILES downTo 1).map { index ->
      File(dir, "$APP_LOG_FILE_NAME.$index")
    }
    return rotated + logFile
  }

  /**
   * Runs once the live file reaches 1 MiB. The oldest copy .5 is deleted, each .n moves to .n+1
   * from .4 down to .1, and the live file becomes .1. The next append then creates a fresh file.
   * Failed renames are ignored.
   */
  private fun rotateAppLogFileIfNeeded(logFile: File) {
    if (!logFile.exists() || logFile.length() < APP_LOG_MAX_BYTES) {
      return
    }
    File(logFile.parentFile, "$APP_LOG_FILE_NAME.$APP_LOG_MAX_FILES").delete()
    for (index in (APP_LOG_MAX_FILES - 1) downTo 1) {
      val source = File(logFile.parentFile, "$APP_LOG_FILE_NAME.$index")
      if (source.exists()) {
        source.renameTo(File(logFile.parentFile, "$APP_LOG_FILE_NAME.${index + 1}"))
      }
    }
    logFile.renameTo(File(logFile.parentFile, "$APP_LOG_FILE_NAME.1"))
  }

  private fun formatAppLogTimestamp(): String {
    // A new formatter is built per call, since SimpleDateFormat is not thread-safe.
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
  }

  private fun secureStoragePrefs(): SharedPreferences {
    return activity.applicationContext.getSharedPreferences(
      SECURE_STORAGE_PREFS,
      Context.MODE_PRIVATE
    )
  }

  private fun legacyFallbackSecureStorageKey(key: String): String {
    return "$key$SECURE_STORAGE_FALLBACK_SUFFIX"
  }

  /**
   * A JSON object with type "fallback" has its base64 data decoded as UTF-8. Any other text, JSON
   * or not, is returned unchanged as the value.
   */
  private fun decodeLegacyFallbackSecureStorageValue(rawValue: String): String {
    return try {
      val payload = JSONObject(rawValue)
      if (payload.optString("type") == "fallback" && payload.has("data")) {
        String(Base64.decode(payload.getString("data"), Base64.NO_WRAP), Charsets.UTF_8)
      } else {
        rawValue
      }
    } catch (_: Throwable) {
      rawValue
    }
  }

  /**
   * No IV is supplied, so the cipher generates a random one, which is read back and stored. The
   * output is versioned JSON holding base64 IV and ciphertext, where the ciphertext includes the
   * 128-bit GCM tag.
   */
  private fun encryptSecureStorageValue(value: String): String {
    val cipher = Cipher.getInstance(SECURE_STORAGE_CIPHER)
    cipher.init(Cipher.ENCRYPT_MODE, secureStorageSecretKeySpec())
    val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    val iv = cipher.iv
    return JSONObject()
      .put("v", 1)
      .put("type", "app-aes-gcm")
      .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
      .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
      .toString()
  }

  /**
   * A wrong key or altered data fails the GCM tag check and throws, which secureStorageGet catches
   * and treats as a miss.
   */
  private fun decryptSecureStorageValue(payload: String): String {
    val json = JSONObject(payload)
    val iv = Base64.decode(json.getString("iv"), Base64.NO_WRAP)
    val data = Base64.decode(json.getString("data"), Base64.NO_WRAP)
    val cipher = Cipher.getInstance(SECURE_STORAGE_CIPHER)
    cipher.init(
      Cipher.DECRYPT_MODE,
      secureStorageSecretKeySpec(),
      GCMParameterSpec(SECURE_STORAGE_GCM_TAG_BITS, iv)
    )
    val decrypted = cipher.doFinal(data)
    return String(decrypted, Charsets.UTF_8)
  }

  /**
   * The key file is read again on every encrypt and decrypt.
   */
  private fun secureStorageSecretKeySpec(): SecretKeySpec {
    return SecretKeySpec(readOrCreateSecureStorageKeyBytes(), SECURE_STORAGE_KEY_ALGORITHM)
  }

  /**
   * A missing or unreadable key file, or one of the wrong length, is replaced with a new random
   * 32-byte key. Values encrypted under the old key then fail to decrypt.
   */
  private fun readOrCreateSecureStorageKeyBytes(): ByteArray {
    val keyFile = secureStorageKeyFile()
    if (keyFile.exists()) {
      try {
        val encoded = keyFile.readText(Charsets.UTF_8).trim()
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        if (bytes.size == SECURE_STORAGE_KEY_BYTES) {
          return bytes
        }
        Log.w(TAG, "安全存储软件密钥长度异常，准备重建 size=${bytes.size}")
      } catch (error: Throwable) {
        Log.w(TAG, "安全存储软件密钥读取失败，准备重建 ${redactThrowable(error)}")
      }
    }
    val bytes = ByteArray(SECURE_STORAGE_KEY_BYTES)
    SecureRandom().nextBytes(bytes)
    keyFile.parentFile?.mkdirs()
    keyFile.writeText(Base64.encodeToString(bytes, Base64.NO_WRAP), Charsets.UTF_8)
    Log.i(TAG, "安全存储软件密钥已创建 path=[local-path]")
    return bytes
  }

  private fun secureStorageKeyFile(): File {
    // noBackupFilesDir is left out of automatic backups, so the key file is never restored to
    // another install.
    val baseDir = activity.applicationContext.noBackupFilesDir
    return File(baseDir, SECURE_STORAGE_KEY_FILE_NAME)
  }

  /**
   * Accepts 1 to 120 characters of letters, digits, '.', '-' and '_'. isLetterOrDigit also accepts
   * non-ASCII letters. For example, "auth.token" passes and "a b" fails.
   */
  private fun isValidSecureStorageKey(key: String): Boolean {
    if (key.isBlank() || key.length > SECURE_STORAGE_KEY_MAX_LENGTH) {
      return false
    }
    return key.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }
  }

  /**
   * Order matters: whole URLs are replaced first, so query strings inside them vanish with the
   * URL; then emails, bearer tokens, sensitive key=value pairs, JSON fields whose names contain a
   * sensitive word, and path-like key=value pairs. For example, "token=abc&x=1" becomes
   * "token=[secret]&x=1".
   */
  private fun redactLogText(value: String): String {
    return value
      .replace(Regex("""(?:https?|wss?)://[^\s"'<>，。；、)]+""", RegexOption.IGNORE_CASE), "[url]")
      .replace(Regex("""\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}\b""", RegexOption.IGNORE_CASE), "[email]")
      .replace(Regex("""\bBearer\s+[A-Za-z0-9._~+/=-]+""", RegexOption.IGNORE_CASE), "Bearer [secret]")
      .replace(
        Regex("""\b(token|access_token|auth|authorization|password|passwd|secret|api_key|apikey|tradeNo|trade_no|tradeno|out_trade_no|inviteCode|invite_code|emailCode|email_code|couponCode|coupon_code|giftCardCode|gift_card_code|code)=([^\s&]+)""", RegexOption.IGNORE_CASE)
      ) { match -> "${match.groupValues[1]}=[secret]" }
      .replace(
        Regex("""\"([^\"]*(token|auth|password|passwd|secret|api[_-]?key|credential|cookie|session|tradeNo|trade_no|tradeno|out_trade_no|inviteCode|invite_code|emailCode|email_code|couponCode|coupon_code|giftCardCode|gift_card_code|code)[^\"]*)\"\s*:\s*(\"[^\"]*\"|[^\s,}]+)""", RegexOption.IGNORE_CASE)
      ) { match -> "\"${match.groupValues[1]}\":\"[secret]\"" }
      .replace(Regex("""\b(homeDir|configPath|binary|path|source|target)=([^\s]+)""", RegexOption.IGNORE_CASE), "${'$'}1=[local-path]")
  }

  /**
   * Only the exception's class name and redacted message are included, never its stack trace.
   */
  private fun redactThrowable(error: Throwable): String {
    return "errorType=${error.javaClass.simpleName} error=${redactLogText(error.message.orEmpty())}"
  }

  /**
   * Shared by every plugin instance for the life of the process, including the executors.
   */
  companion object {
    const val TAG = "BelneNexCore"
    const val TILE_TOGGLE_REQUESTED_KEY = "toggle_requested"
    const val TILE_ACTION_PREFS = "belnenex_tile_action"
    private const val APP_LOG_TAG = "BelneNexApp"
    const val APP_LOG_CLIPBOARD_LABEL = "BelneNex logs"
    const val APP_CLIPBOARD_LABEL = "BelneNex"
    const val APP_LOG_DIR_NAME = "logs"
    const val APP_LOG_FILE_NAME = "belnenex.log"
    /**
     * 1 MiB per log file; with five rotated copies, at most six files exist.
     */
    const val APP_LOG_MAX_BYTES = 1024L * 1024L
    const val APP_LOG_MAX_FILES = 5
    /**
     * The most log text readLogs and copyLogs return: the newest characters are kept.
     */
    const val APP_LOG_READ_MAX_CHARS = 500_000
    private const val SECURE_STORAGE_PREFS = "belnenex_secure_storage"
    private const val SECURE_STORAGE_FALLBACK_SUFFIX = ".__fallback"
    private const val SECURE_STORAGE_KEY_MAX_LENGTH = 120
    const val SECURE_STORAGE_KEY_FILE_NAME = "belnenex_secure_storage.key"
    const val SECURE_STORAGE_KEY_ALGORITHM = "AES"
    const val SECURE_STORAGE_KEY_BYTES = 32
    private const val SECURE_STORAGE_CIPHER = "AES/GCM/NoPadding"
    private const val SECURE_STORAGE_GCM_TAG_BITS = 128
    /**
     * The size of the fixed delay-test pool: how many delay tests run at once.
     */
    const val DELAY_TEST_CONCURRENCY = 50
    /**
     * How long scheduleStartTimeout waits before checking a start.
     */
    const val START_TIMEOUT_MS = 8000L
    const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002
    /**
     * Weak, so a replaced activity and its plugin can be collected. Once cleared, tile and service
     * hooks do nothing and handleTileClick returns false.
     */
    @Volatile private var activePlugin: WeakReference<BelneNexCorePlugin>? = null

    /**
     * Checked in this order when WebViewCompat cannot name the provider.
     */
    private val WEBVIEW_PACKAGE_NAMES = listOf(
      "com.google.android.webview",
      "com.android.webview",
      "com.android.chrome",
      "com.google.android.webview.beta",
      "com.google.android.webview.dev"
    )

    private val TELEGRAM_WEB_HOSTS = setOf("t.me", "telegram.me", "telegram.dog")

    private val TELEGRAM_PACKAGE_NAMES = listOf(
      "org.telegram.messenger",
      "org.thunderdog.challegram"
    )

    /**
     * Must match the whole name: 5–32 letters, digits or underscores.
     */
    private val TELEGRAM_USERNAME_REGEX = Regex("""[A-Za-z0-9_]{5,32}""")

    /**
     * Compared against the lowercased scheme in openExternalUrl.
     */
    private val ALLOWED_EXTERNAL_URL_SCHEMES = setOf(
      "http",
      "https",
      "tg",
      "alipay",
      "weixin",
      "mailto",
      "tel"
    )

    private val accessControlExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "BelneNexAccessControl").apply { isDaemon = true }
    }

    private val appLogThreadIndex = AtomicInteger(1)
    /**
     * A single thread, so appends, rotation, reads and copies of the log files never overlap.
     */
    private val appLogExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "BelneNexAppLogThread-${appLogThreadIndex.getAndIncrement()}").apply { isDaemon = true }
    }

    private val delayTestThreadIndex = AtomicInteger(1)
    private val delayTestExecutor: ExecutorService = Executors.newFixedThreadPool(DELAY_TEST_CONCURRENCY) { runnable ->
      Thread(runnable, "BelneNexDelayTestThread-${delayTestThreadIndex.getAndIncrement()}").apply { isDaemon = true }
    }

    /**
     * Pairs of bundled asset path and the file name written into homeDir.
     */
    private val GEODATA_RESOURCE_FILES = arrayOf(
      "geodata/geoip.metadb" to "geoip.metadb",
      "geodata/ASN.mmdb" to "ASN.mmdb",
      "geodata/GeoIP.dat" to "GeoIP.dat",
      "geodata/GeoSite.dat" to "GeoSite.dat"
    )

    fun handleTileClick(context: Context): Boolean {
      return activePlugin?.get()?.handleTileClickFromTile(context) ?: false
    }

    /**
     * Persists a toggle request for the front end to pick up through consumeTileToggle. apply()
     * writes asynchronously.
     */
    fun queueTileToggle(context: Context) {
      context.applicationContext
        .getSharedPreferences(TILE_ACTION_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(TILE_TOGGLE_REQUESTED_KEY, true)
        .apply()
    }

    /**
     * Forwarded only if a live plugin exists; that instance then ignores services other than its
     * current one.
     */
    fun handleVpnServiceDestroyed(service: BelneNexVpnService) {
      activePlugin?.get()?.handleVpnServiceDestroyed(service)
    }

    fun handleVpnServiceTimeout(service: BelneNexVpnService, startId: Int, fgsType: Int) {
      activePlugin?.get()?.handleVpnServiceTimeout(service, startId, fgsType)
    }
  }
}
