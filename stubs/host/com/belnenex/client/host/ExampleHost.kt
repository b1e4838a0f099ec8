// The example host: stands in for the Tauri app. It runs a commands file through BelneNexHost under
// Robolectric, one JSON object a line, and prints what came back for each line. In a line,
// {cacheDir} and {filesDir} stand for the app's folders.
//   {"command": "<@Command name>", "args": {...}}
//   {"system": "activityResult", "resultCode": -1, "data": "<uri>"}  answers the activity launched last
//   {"system": "permission", "granted": true}                        answers the last permission request
//   {"system": "addTile", "result": 2}                               answers the add tile dialog (StatusBarManager.TILE_ADD_REQUEST_RESULT_*)
//   {"system": "vpnConsent", "state": "granted" | "screen" | "missing"}
//   {"system": "restrictInstalledApps"}                              the app list needs a runtime permission
//   {"system": "install", "packageName": "...", "label": "...", "permissions": [...], "apk": "<path>"}
//   {"system": "download", "from": "<local file>", "to": "<file name>"}  the web UI's download into the app's cache folder
//   {"system": "tileClick"}
//   {"system": "vpnService", "event": "destroy" | "timeout"}
package com.belnenex.client.host

import android.app.Notification
import android.content.pm.ServiceInfo
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) {
  System.setProperty(COMMANDS_PROPERTY, File(args.firstOrNull() ?: error("usage: ExampleHost <commands file>")).absolutePath)
  val result = JUnitCore().run(ExampleHost::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val COMMANDS_PROPERTY = "belnenex.commands"

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  private val calls = mutableListOf<BelneNexHost.Call>()
  private var lastTun: JSONObject? = null
  private var lastNotification: Notification? = null

  @Test
  fun run() {
    val host = BelneNexHost()
    File(System.getProperty(COMMANDS_PROPERTY)).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
      // {cacheDir} and {filesDir} name the app's own folders, which a test run creates anew.
      val request = JSONObject(line.replace("{cacheDir}", host.app.cacheDir.path).replace("{filesDir}", host.app.filesDir.path))
      if (request.has("command")) {
        val call = host.call(request.getString("command"), request.optJSONObject("args") ?: JSONObject())
        calls += call
        report(host)
        if (!call.settled) println("${call.command} pending: waiting for ${call.waitingFor}")
      } else {
        system(host, request)
        report(host)
      }
    }
  }

  private fun system(host: BelneNexHost, request: JSONObject) {
    when (val name = request.getString("system")) {
      "activityResult" -> host.answerActivity(request.getInt("resultCode"), request.optString("data").takeIf { it.isNotBlank() }?.let(android.net.Uri::parse))
      "permission" -> host.answerPermission(request.getBoolean("granted"))
      "addTile" -> host.answerAddTile(request.getInt("result"))
      "vpnConsent" -> host.vpnConsent(request.getString("state"))
      "restrictInstalledApps" -> host.restrictInstalledApps()
      "install" -> host.install(
        request.getString("packageName"),
        request.optString("label", request.getString("packageName")),
        request.optJSONArray("permissions")?.let { list -> (0 until list.length()).map(list::getString) }.orEmpty(),
        request.optString("apk").takeIf { it.isNotBlank() }
      )
      "download" -> File(request.getString("from")).copyTo(File(host.app.cacheDir, request.getString("to")), overwrite = true)
      "tileClick" -> {
        val tile = host.clickTile()
        println("system tileClick: tile state=${tile.qsTile.state} subtitle=${tile.qsTile.subtitle}")
      }
      "vpnService" -> if (request.getString("event") == "destroy") host.vpnService.destroy() else host.vpnService.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      else -> error("unknown system line: $name")
    }
    println("system $request: done")
    // An answer may settle a call made earlier, after its background work.
    calls.filter { !it.settled }.forEach(host::await)
  }

  private fun report(host: BelneNexHost) {
    calls.filter { it.settled }.forEach { call ->
      println(if (call.rejected != null) "${call.command} rejected: ${call.rejected}" else "${call.command} resolved: ${call.resolved}")
    }
    calls.removeAll { it.settled }
    // Robolectric hands out the newest started activity first.
    generateSequence { shadowOf(host.app).nextStartedActivity }.toList().asReversed().forEach { println("started: ${it.toUri(0)}") }
    shadowOf(host.vpnService.get()).lastForegroundNotification?.takeIf { it !== lastNotification }?.let {
      lastNotification = it
      val extras = it.extras
      println("foreground notification: ${extras.get(Notification.EXTRA_TITLE)} | ${extras.get(Notification.EXTRA_TEXT)} | ${extras.getInt(Notification.EXTRA_PROGRESS)}%")
    }
    ShadowVpnServiceBuilder.lastEstablished?.takeIf { it !== lastTun }?.let {
      lastTun = it
      println("tun established: $it")
    }
  }
}
