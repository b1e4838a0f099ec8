package com.belnenex.client.core

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

/**
 * Quick Settings tile. It draws BelneNexTileState; a click the plugin can't handle without its UI
 * is queued and the app is opened so the UI can pick it up through consumeTileToggle.
 */
class BelneNexTileService : TileService() {
  override fun onStartListening() {
    super.onStartListening()
    drawTile()
  }

  override fun onClick() {
    super.onClick()
    if (!BelneNexCorePlugin.handleTileClick(this)) {
      Log.i(TAG, "磁贴请求转交界面处理")
      BelneNexCorePlugin.queueTileToggle(this)
      openApp()
    }
    drawTile()
  }

  private fun drawTile() {
    val tile = qsTile ?: return
    val snapshot = BelneNexTileState.current()
    tile.state = if (snapshot.running) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    tile.label = BelneNexTileState.notificationTitle(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      tile.subtitle = BelneNexTileState.connectedNode(snapshot).ifBlank { BelneNexTileState.statusText(snapshot) }
    }
    tile.updateTile()
  }

  @SuppressLint("StartActivityAndCollapseDeprecated")
  private fun openApp() {
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: run {
      Log.w(TAG, "未找到应用启动界面")
      return
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Android 14 takes only a PendingIntent here; the Intent form throws there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startActivityAndCollapse(
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
      )
    } else {
      @Suppress("DEPRECATION")
      startActivityAndCollapse(intent)
    }
  }

  companion object {
    private const val TAG = "BelneNexTile"
  }
}
