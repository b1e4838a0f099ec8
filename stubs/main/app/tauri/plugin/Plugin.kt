// Stand-in for the Tauri host's Plugin base class (app.tauri.plugin): the Tauri host is not served
// by any registry. It launches activities and permission requests for a plugin and hands the
// answers to the named @ActivityCallback / @PermissionCallback methods.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin

abstract class Plugin(private val activity: Activity) {
  private val pendingCallbacks = HashMap<Int, Pair<Invoke, String>>()
  private var nextRequestCode = 1

  fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
    val requestCode = nextRequestCode++
    activity.startActivityForResult(intent, requestCode)
    pendingCallbacks[requestCode] = invoke to callbackName
  }

  fun requestPermissionForAlias(alias: String, invoke: Invoke, callbackName: String) {
    val permissions = javaClass.getAnnotation(TauriPlugin::class.java)!!.permissions
      .first { it.alias == alias }.strings
    val requestCode = nextRequestCode++
    activity.requestPermissions(permissions, requestCode)
    pendingCallbacks[requestCode] = invoke to callbackName
  }

  /** Called by the host when the activity started under requestCode returns. */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val (invoke, name) = pendingCallbacks.remove(requestCode) ?: return
    callback(name, ActivityCallback::class.java).invoke(this, invoke, ActivityResult(resultCode, data))
  }

  /** Called by the host when the permission request under requestCode has been answered. */
  fun handlePermissionResult(requestCode: Int) {
    val (invoke, name) = pendingCallbacks.remove(requestCode) ?: return
    callback(name, PermissionCallback::class.java).invoke(this, invoke)
  }

  private fun callback(name: String, annotation: Class<out Annotation>) =
    javaClass.declaredMethods
      .first { it.name == name && it.isAnnotationPresent(annotation) }
      .apply { isAccessible = true }
}
