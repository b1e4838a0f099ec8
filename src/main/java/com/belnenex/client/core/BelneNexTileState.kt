package com.belnenex.client.core

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import android.util.Log
import java.util.Locale

/**
 * The one snapshot shared by the plugin, the tile and the notification. Every change asks the tile
 * to redraw, since the system only calls the tile back while it listens.
 */
object BelneNexTileState {
  private const val TAG = "BelneNexTile"
  @Volatile private var snapshot = BelneNexTileSnapshot()

  fun current(): BelneNexTileSnapshot = snapshot

  fun update(context: Context, value: BelneNexTileSnapshot) {
    snapshot = value
    requestUpdate(context)
  }

  fun markRunning(context: Context, running: Boolean) {
    update(context, snapshot.copy(running = running, starting = false))
  }

  fun markStarting(context: Context) {
    update(context, snapshot.copy(running = false, starting = true))
  }

  fun requestUpdate(context: Context) {
    try {
      TileService.requestListeningState(
        context,
        ComponentName(context.applicationContext, BelneNexTileService::class.java)
      )
    } catch (error: Throwable) {
      // Devices without Quick Settings, or a tile that was never added, refuse the request.
      Log.w(TAG, "磁贴刷新请求失败 error=${error.javaClass.simpleName}")
    }
  }

  fun notificationTitle(context: Context): String =
    context.applicationInfo.loadLabel(context.packageManager).toString()

  /** The connection state in words, shared by the tile's subtitle and the notification. */
  fun statusText(value: BelneNexTileSnapshot): String = when {
    value.starting -> "正在连接"
    value.running -> "已连接"
    else -> "未连接"
  }

  /** The node in use while connected, else "". */
  fun connectedNode(value: BelneNexTileSnapshot): String =
    if (value.running && !value.starting) value.nodeName else ""

  fun notificationContent(value: BelneNexTileSnapshot): String {
    val status = statusText(value) + connectedNode(value).let { if (it.isBlank()) "" else "：$it" }
    if (value.trafficTotalGb <= 0.0) {
      return status
    }
    return String.format(
      Locale.ROOT,
      "%s · 已用 %.2f / %.2f GB",
      status,
      value.trafficUsedGb,
      value.trafficTotalGb
    )
  }

  fun trafficPercent(value: BelneNexTileSnapshot): Int {
    if (value.trafficTotalGb <= 0.0) {
      return 0
    }
    return (value.trafficUsedGb * 100 / value.trafficTotalGb).toInt().coerceIn(0, 100)
  }
}
