// Stand-in for the Tauri host's JSObject (app.tauri.plugin): the Tauri host is not served by any
// registry. A JSONObject whose put calls chain as JSObject.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
  constructor() : super()
  constructor(json: String) : super(json)

  override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

  override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }

  override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }

  override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }

  override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

  fun getString(name: String, defaultValue: String?): String? =
    if (has(name) && !isNull(name)) getString(name) else defaultValue

  /** Throws JSONException when the value is there but is not an object. */
  fun getJSObject(name: String, defaultValue: JSObject?): JSObject? =
    if (has(name)) JSObject(getJSONObject(name).toString()) else defaultValue
}
