// Stand-in for the Tauri host app that loads the plugin, and for the parts of the Android system
// Robolectric leaves out. It builds the activity and BelneNexCorePlugin, calls @Command methods by
// name with an Invoke, hands activity results and permission answers to the plugin's callbacks,
// binds BelneNexVpnService, shows (or lacks) the VPN consent screen, installs other apps and
// clicks the Quick Settings tile. It answers nothing itself: results come from the plugin.
package com.belnenex.client.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.belnenex.client.core.BelneNexAccessControl
import com.belnenex.client.core.BelneNexCorePlugin
import com.belnenex.client.core.BelneNexTileService
import com.belnenex.client.core.BelneNexVpnService
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService

class BelneNexHost {
  /** One call of a @Command: settled once by the plugin, through resolve or reject. */
  class Call(val command: String) {
    @Volatile var resolved: JSObject? = null
    @Volatile var rejected: String? = null
    @Volatile var settled = false
    /** What the plugin asked the system for while this call waits, if anything. */
    var waitingFor: String? = null
  }

  init {
    // A device gives an activity a context tied to its display (deviceDiagnostics reads it);
    // Robolectric does so only when asked.
    System.setProperty("robolectric.createActivityContexts", "true")
  }

  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val app: Application = activity.application
  val plugin = BelneNexCorePlugin(activity)
  val vpnService: ServiceController<BelneNexVpnService> = Robolectric.buildService(BelneNexVpnService::class.java).create()
  /** The activity the plugin launched last, with the call waiting for its result. */
  var lastLaunched: ShadowActivity.IntentForResult? = null
  private val consentIntent = Intent().setComponent(ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))

  init {
    // The system binds the plugin's explicit intent to the service it created.
    val bindIntent = Intent(app, BelneNexVpnService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      bindIntent,
      ComponentName(app, BelneNexVpnService::class.java),
      vpnService.get().onBind(bindIntent)
    )
    // The host app's launcher activity, which the tile opens.
    val launcher = ComponentName(app.packageName, "${app.packageName}.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    vpnConsent("missing")
  }

  fun call(command: String, args: JSONObject = JSONObject()): Call {
    val call = Call(command)
    val permissionBefore = shadowOf(activity).lastRequestedPermission
    val invoke = Invoke(JSObject(args.toString())) { data, message ->
      call.resolved = data
      call.rejected = message
      call.settled = true
    }
    val method = plugin.javaClass.methods.firstOrNull { it.name == command && it.isAnnotationPresent(Command::class.java) }
    if (method == null) {
      invoke.reject("unknown command: $command")
      return call
    }
    try {
      method.invoke(plugin, invoke)
    } catch (error: InvocationTargetException) {
      // The host rejects a call whose command throws, with the thrown message.
      invoke.reject(error.targetException.toString())
    }
    await(call, permissionBefore)
    return call
  }

  /** Answers the "add tile" dialog with a StatusBarManager.TILE_ADD_REQUEST_RESULT_* value. */
  fun answerAddTile(result: Int) {
    val answer = ShadowAddTileDialog.pendingAnswer ?: error("no tile add request was made")
    ShadowAddTileDialog.pendingAnswer = null
    answer(result)
    idle()
  }

  /** Answers the activity launched last, then runs the main looper. */
  fun answerActivity(resultCode: Int, data: Uri? = null) {
    val launched = lastLaunched ?: error("no activity was launched for a result")
    lastLaunched = null
    // The consent screen records the user's consent, so prepare() answers null from now on.
    if (resultCode == Activity.RESULT_OK && launched.intent.component == consentIntent.component) {
      ShadowVpnService.setPrepareResult(null)
    }
    // Likewise the settings screen for unknown sources records that the user allowed installs.
    if (resultCode == Activity.RESULT_OK && launched.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
      shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }
    plugin.handleActivityResult(launched.requestCode, resultCode, data?.let { Intent().setData(it) })
    idle()
  }

  /** Grants or denies the permissions asked for last, then hands the answer to the plugin. */
  fun answerPermission(granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission ?: error("no permission was requested")
    request.requestedPermissions.forEach { setOwnPermission(it, granted) }
    plugin.handlePermissionResult(request.requestCode)
    idle()
  }

  /** "granted": consent given before; "screen": the consent screen asks; "missing": no such screen. */
  fun vpnConsent(state: String) {
    ShadowVpnService.setPrepareResult(if (state == "granted") null else consentIntent)
    if (state == "screen") {
      shadowOf(app.packageManager).addResolveInfoForIntent(consentIntent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
          packageName = consentIntent.component!!.packageName
          name = consentIntent.component!!.className
        }
      })
    } else {
      shadowOf(app.packageManager).removeResolveInfosForIntent(consentIntent, consentIntent.component!!.packageName)
    }
  }

  /** A device where reading the app list is a runtime permission this app doesn't hold yet. */
  fun restrictInstalledApps() {
    shadowOf(app.packageManager).addPermissionInfo(
      PermissionInfo().apply {
        name = BelneNexAccessControl.INSTALLED_APPS_PERMISSION
        protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
      }
    )
    setOwnPermission(BelneNexAccessControl.INSTALLED_APPS_PERMISSION, false)
  }

  fun install(packageName: String, label: String, permissions: List<String>, apkPath: String? = null) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      this.packageName = packageName
      requestedPermissions = permissions.toTypedArray()
      requestedPermissionsFlags = IntArray(permissions.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
      applicationInfo = ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
        uid = 10_100 + packageName.hashCode().mod(10_000)
        sourceDir = apkPath
        publicSourceDir = apkPath
      }
    })
    // Every app on a device has an icon; a plain placeholder stands in for it.
    shadowOf(app.packageManager).setApplicationIcon(packageName, ColorDrawable(0xFF3F7FBF.toInt()))
  }

  fun clickTile(): BelneNexTileService {
    val tile = Robolectric.buildService(BelneNexTileService::class.java).create().get()
    tile.onStartListening()
    tile.onClick()
    idle()
    // The system redraws a listening tile after BelneNexTileState asked it to.
    tile.onStartListening()
    return tile
  }

  /** Runs the main looper until the call is settled or the plugin asked the system for something. */
  fun await(call: Call, permissionBefore: ShadowActivity.PermissionsRequest? = shadowOf(activity).lastRequestedPermission) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
      idle()
      if (call.settled) {
        return
      }
      call.waitingFor = asked(permissionBefore) ?: continue
      return
    }
  }

  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun asked(permissionBefore: ShadowActivity.PermissionsRequest?): String? {
    // Plain startActivity calls show up here with request code -1, an app opened through a
    // PendingIntent (the tile) with 0, and a permission request as the system's own dialog activity.
    generateSequence { shadowOf(activity).nextStartedActivityForResult }
      .filter { it.requestCode > 0 && it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
      .lastOrNull()?.let {
        lastLaunched = it
        return it.intent.toString()
      }
    val request = shadowOf(activity).lastRequestedPermission
    if (request != null && request !== permissionBefore) {
      return request.requestedPermissions.joinToString()
    }
    return ShadowAddTileDialog.pendingAnswer?.let { "the add tile dialog" }
  }

  private fun setOwnPermission(permission: String, granted: Boolean) {
    // Robolectric's PackageManager grants this app every permission it lists, so a denied one
    // is taken off the list.
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    val others = info.requestedPermissions.orEmpty().filter { it != permission }
    info.requestedPermissions = (if (granted) others + permission else others).toTypedArray()
    info.requestedPermissionsFlags = IntArray(info.requestedPermissions!!.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
    if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
  }
}
