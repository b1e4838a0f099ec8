package com.belnenex.client.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android VPN the core runs on. The plugin starts and binds it, builds the tunnel through
 * start and tears it down through stopVpn.
 */
class BelneNexVpnService : VpnService() {
  inner class LocalBinder : Binder() {
    val service: BelneNexVpnService
      get() = this@BelneNexVpnService
  }

  private val binder = LocalBinder()
  /**
   * Written on the plugin's start thread and read on the main thread, hence volatile.
   */
  @Volatile private var tunnel: ParcelFileDescriptor? = null
  /**
   * The access-control config the running tunnel was built with; null while no tunnel is up.
   */
  @Volatile private var appliedAccessControl: JSONObject? = null

  override fun onBind(intent: Intent?): IBinder? {
    // The system binds with SERVICE_INTERFACE; only the plugin's own bind gets the local binder.
    if (intent?.action == SERVICE_INTERFACE) {
      return super.onBind(intent)
    }
    return binder
  }

  /**
   * Builds the tunnel from Core.getAndroidVpnOptions and returns its descriptor. Throws when the
   * system gives no interface, for example when VPN consent was revoked meanwhile.
   */
  fun start(optionsJson: String): Int {
    val options = JSONObject(optionsJson)
    // The core answers {"error": ...} before setup; its text is the clearest reason to report.
    options.optString("error").takeIf { it.isNotBlank() }?.let { throw IllegalStateException(it) }
    val builder = Builder()
      .setSession(BelneNexTileState.notificationTitle(this))
      .setMtu(options.getInt("mtu"))
    forEachCidr(options.getJSONArray("addresses")) { address, prefix -> builder.addAddress(address, prefix) }
    forEachCidr(options.getJSONArray("routes")) { address, prefix -> builder.addRoute(address, prefix) }
    val dnsServers = options.getJSONArray("dnsServers")
    for (index in 0 until dnsServers.length()) {
      builder.addDnsServer(InetAddress.getByName(dnsServers.getString(index)))
    }
    val accessControl = BelneNexAccessControl(this)
      .applyTo(builder, options.optJSONArray("defaultExcludedApps") ?: JSONArray())
    val established = builder.establish()
      ?: throw IllegalStateException("VPN接口建立失败，请重新授权 VPN")
    closeTunnel()
    tunnel = established
    appliedAccessControl = accessControl
    Log.i(TAG, "VPN接口已建立 mtu=${options.getInt("mtu")}")
    return established.fd
  }

  fun stopVpn() {
    closeTunnel()
    stopForeground(STOP_FOREGROUND_REMOVE)
    Log.i(TAG, "VPN接口已关闭")
  }

  /**
   * Null while no tunnel is up; otherwise whether the new config changes the scope of the tunnel.
   */
  fun accessControlRequiresReconnect(config: JSONObject): Boolean? {
    val applied = appliedAccessControl ?: return null
    return !BelneNexAccessControl.sameVpnScope(applied, config)
  }

  fun startForegroundNotification(title: String, content: String, percent: Int) {
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(
      NotificationChannel(NOTIFICATION_CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW)
    )
    val notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(content)
      .setProgress(100, percent, false)
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  override fun onDestroy() {
    BelneNexCorePlugin.handleVpnServiceDestroyed(this)
    closeTunnel()
    super.onDestroy()
  }

  /**
   * Android 15 limits dataSync foreground services; the service must leave the foreground and
   * stop within seconds, or the app is stopped.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    BelneNexCorePlugin.handleVpnServiceTimeout(this, startId, fgsType)
    stopVpn()
    stopSelf()
  }

  private fun closeTunnel() {
    appliedAccessControl = null
    val current = tunnel ?: return
    tunnel = null
    try {
      current.close()
    } catch (error: Exception) {
      Log.w(TAG, "VPN接口关闭失败 error=${error.javaClass.simpleName}")
    }
  }

  /**
   * Entries look like "172.19.0.1/30"; the addresses are numeric, so no lookup is made.
   */
  private fun forEachCidr(values: JSONArray, action: (InetAddress, Int) -> Unit) {
    for (index in 0 until values.length()) {
      val (host, prefix) = values.getString(index).split('/', limit = 2)
      action(InetAddress.getByName(host), prefix.toInt())
    }
  }

  companion object {
    private const val TAG = "BelneNexVpn"
    private const val NOTIFICATION_CHANNEL_ID = "belnenex_vpn"
    private const val NOTIFICATION_ID = 1001
  }
}
