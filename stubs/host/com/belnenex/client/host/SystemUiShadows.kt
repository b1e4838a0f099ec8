// Stand-ins for the device's system UI, which Robolectric leaves out: the Quick Settings panel that
// opens an app for its tile, and the "add tile" dialog, whose answer the host gives.
package com.belnenex.client.host

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowQsTileService : ShadowTileService() {
  @Implementation
  fun startActivityAndCollapse(pendingIntent: PendingIntent) {
    pendingIntent.send()
  }
}

@Implements(StatusBarManager::class)
class ShadowAddTileDialog : ShadowStatusBarManager() {
  @Implementation
  fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
    pendingAnswer = { result -> executor.execute { callback.accept(result) } }
  }

  companion object {
    /** Answers the dialog shown last with a StatusBarManager.TILE_ADD_REQUEST_RESULT_* value. */
    var pendingAnswer: ((Int) -> Unit)? = null

    @Resetter
    @JvmStatic
    fun resetAnswer() {
      ShadowStatusBarManager.reset()
      pendingAnswer = null
    }
  }
}
