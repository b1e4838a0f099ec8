// Stand-in for the Tauri host's Invoke (app.tauri.plugin): the Tauri host is not served by any
// registry. One call from the web UI: its JSON args, settled once by resolve or reject.
package app.tauri.plugin

class Invoke(val args: JSObject, private val settle: (JSObject?, String?) -> Unit) {
  fun resolve(data: JSObject) = settle(data, null)

  fun reject(message: String) = settle(null, message)
}
