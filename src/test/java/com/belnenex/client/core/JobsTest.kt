/*
 * Runs each job of the plugin end to end through host.call, the same name-and-args entry point the
 * host uses. Each call's result is read with ok(), which gives the resolved JSON, or with
 * rejected, which gives the error message. Calls that wait on a system screen stay unsettled until
 * the test answers with answerActivity, answerAddTile or answerPermission. Most VPN jobs first
 * call setUpCore and startVpn on the host. The tests check the core's live state through the
 * runtime JSON that status returns, and they check Android effects through Robolectric shadows.
 */
package com.belnenex.client.core

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.StatusBarManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.belnenex.client.host.BelneNexHost
import com.belnenex.client.host.ShadowVpnServiceBuilder
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of ../shared/JOBS.md, each through the plugin as the host calls it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  private lateinit var host: BelneNexHost

  @Before
  fun createHost() {
    host = BelneNexHost()
  }

  /**
   * status returns the runtime as a JSON string, not as an object, so it is parsed here.
   */
  private fun runtime() = JSONObject(host.call("status", args("includeRuntime" to true)).ok().getString("runtime"))

  /**
   * Reads the first item of the primary clip. The non-null assertions make the test fail if
   * nothing was copied.
   */
  private fun clipboardText() =
    host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

  @Test
  fun job01SetupCopiesGeodataAndHandsConfigToCore() {
    val home = File(host.app.filesDir, "core-home")
    // selectedMap picks "jp-1" in the group "Proxy" at setup time, before any start.
    host.call("setup", args("configYaml" to CONFIG, "homeDir" to home.path, "selectedMap" to args("Proxy" to "jp-1"))).ok()
    // The home directory holds exactly the four geodata files that setup copied, with nothing
    // else.
    assertEquals(listOf("ASN.mmdb", "GeoIP.dat", "GeoSite.dat", "geoip.metadb"), home.list()!!.sorted())
    assertTrue(host.call("getProxyGroups").ok().getString("groups").contains("\"now\":\"jp-1\""))
    // A blank configYaml is rejected after trimming.
    assertEquals("配置为空", host.call("setup", args("configYaml" to " ")).rejected)
  }

  @Test
  fun job02StartAsksConsentAndRunsCoreOnTunnel() {
    host.setUpCore()
    host.vpnConsent("screen")
    // start waits for the consent screen, so its call stays unsettled until answerActivity.
    val start = host.call("start")
    assertFalse(start.settled)
    host.answerActivity(Activity.RESULT_OK)
    host.await(start)
    assertTrue(start.ok().getBoolean("running"))
    // vpnOptions carries the options the core gave for the tunnel, which here has an MTU of 1400.
    assertEquals(1400, JSONObject(start.ok().getString("vpnOptions")).getInt("mtu"))
    val tun = ShadowVpnServiceBuilder.lastEstablished!!
    // The IPv4 tunnel is a /30 and the IPv6 one a /126. The IPv6 address is recorded with all
    // eight groups written out.
    assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.getJSONArray("addresses").let { a -> List(a.length(), a::getString) })
    // With no access control saved, only the app's own package bypasses the tunnel.
    assertEquals(JSONArray(listOf(host.app.packageName)).toString(), tun.getJSONArray("disallowedApplications").toString())
    // The core reports its TUN as running only some time after start answers, so the test polls
    // for it.
    host.until { runtime().optBoolean("tunRunning") }
  }

  @Test
  fun job03StopTearsDownVpnAndCore() {
    host.setUpCore()
    host.startVpn()
    // stop answers only after the teardown, so the checks below can run without waiting.
    assertFalse(host.call("stop").ok().getBoolean("running"))
    // The foreground notification is removed, the service gets a stop request and the tile state
    // drops running.
    assertTrue(shadowOf(host.vpnService.get()).isForegroundStopped)
    assertEquals(BelneNexVpnService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    assertFalse(BelneNexTileState.current().running)
    assertFalse(host.call("status").ok().getBoolean("running"))
  }

  @Test
  fun job04StatusWithAndWithoutRuntime() {
    val stopped = host.call("status", args("includeRuntime" to true)).ok()
    // While stopped, runtime and runtimeStartedAt are empty strings even when includeRuntime is
    // asked for.
    assertEquals(listOf(false, "", ""), listOf(stopped.getBoolean("running"), stopped.getString("runtime"), stopped.getString("runtimeStartedAt")))
    // safeAreaInsets is part of every status answer, whether or not the VPN runs.
    assertNotNull(stopped.getJSONObject("safeAreaInsets"))
    host.setUpCore()
    host.startVpn()
    val running = host.call("status", args("includeRuntime" to true)).ok()
    // With no selection passed to setup, the running core reports "hk-1" as the current node.
    assertEquals("hk-1", JSONObject(running.getString("runtime")).getString("now"))
    // runtimeStartedAt is a number sent as a string.
    assertTrue(running.getString("runtimeStartedAt").toLong() > 0)
    // Without includeRuntime, runtime stays empty even while the core runs.
    assertEquals("", host.call("status").ok().getString("runtime"))
  }

  @Test
  fun job05SafeAreaInsetsAndDeviceDiagnostics() {
    assertEquals(1.0, host.call("safeAreaInsets").ok().getDouble("density"), 0.0)
    val diagnostics = host.call("deviceDiagnostics").ok()
    // sdkInt is the level the test device reports, 35 here.
    assertEquals(35, diagnostics.getInt("sdkInt"))
    assertTrue(diagnostics.getInt("screenWidthPx") > 0)
    assertEquals("portrait", diagnostics.getString("orientation"))
  }

  @Test
  fun job06ProxyControl() {
    host.setUpCore()
    // A proxy change before start is already visible in the groups.
    host.call("changeProxy", args("groupName" to "Proxy", "proxyName" to "jp-1")).ok()
    assertTrue(host.call("getProxyGroups").ok().getString("groups").contains("\"now\":\"jp-1\""))
    // The mode is trimmed and lowercased, so " Global " becomes "global".
    assertEquals("global", host.call("setMode", args("mode" to " Global ")).ok().getString("mode"))
    host.startVpn()
    // A mode set while stopped is applied once the core starts.
    assertEquals("global", runtime().getString("mode"))
    // updateConfig changes the mode of the running core, and runtime shows it at once.
    host.call("updateConfig", args("config" to args("mode" to "direct"))).ok()
    assertEquals("direct", runtime().getString("mode"))
    assertTrue(host.call("closeConnections").ok().getBoolean("ok"))
  }

  @Test
  fun job07TestDelayMeasuresRequest() {
    host.setUpCore()
    // The local server's answer is "ok", which gives testDelay a reachable URL.
    val server = httpServer("ok")
    try {
      // The delay comes back as a string of whole milliseconds, so it is parsed before the
      // non-negative check.
      val delay = host.call("testDelay", args("proxyName" to "hk-1", "testUrl" to server.url, "timeout" to 2000)).ok()
      assertTrue(delay.getString("delay").toInt() >= 0)
      // For an unknown proxy, the core's JSON error text is passed through as the rejection
      // message.
      assertTrue(host.call("testDelay", args("proxyName" to "nope", "testUrl" to server.url)).rejected!!.startsWith("{\"error\""))
    } finally {
      // The server is stopped in finally, so a failed assertion does not leave it running.
      server.stop(0)
    }
  }

  @Test
  fun job08ProvidersAndGeodataUpdates() {
    val server = httpServer("fresh geosite")
    try {
      // The test expects setUpCore to use this directory as the core home.
      val home = File(host.app.filesDir, "mihomo")
      // The extra YAML points the GeoSite download at the local server.
      host.setUpCore("geox-url: {geosite: '${server.url}/GeoSite.dat'}\n")
      // Before the first update, the provider's updatedAt is 0.
      assertTrue(host.call("getExternalProviders").ok().getString("providers").contains("\"updatedAt\":0"))
      host.call("updateExternalProvider", args("providerName" to "subs")).ok()
      assertFalse(host.call("getExternalProviders").ok().getString("providers").contains("\"updatedAt\":0"))
      host.call("updateGeoData", args("target" to "GeoSite")).ok()
      // The downloaded body replaces GeoSite.dat in the core home.
      assertEquals("fresh geosite", File(home, "GeoSite.dat").readText())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun job09QuickSettingsTile() {
    // The integer total comes back as 10.0. Every field that is not passed keeps its default, so
    // running stays false.
    host.call("updateTileStatus", args("nodeName" to "hk-1", "trafficTotalGb" to 10)).ok()
    assertEquals(BelneNexTileSnapshot(nodeName = "hk-1", trafficTotalGb = 10.0), BelneNexTileState.current())
    // requestAddTile waits for the system's answer, which answerAddTile supplies.
    val add = host.call("requestAddTile")
    host.answerAddTile(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED)
    assertEquals("added", add.ok().getString("status"))
    // The core was never set up on this plugin, so the click is queued for the UI and the app opened.
    host.clickTile()
    // The tile opens the app through its launch intent, whose action is ACTION_MAIN.
    assertEquals(Intent.ACTION_MAIN, shadowOf(host.app).nextStartedActivity.action)
    // The queued toggle is handed out once: the first read returns true and the second returns
    // false.
    assertTrue(host.call("consumeTileToggle").ok().getBoolean("requested"))
    assertFalse(host.call("consumeTileToggle").ok().getBoolean("requested"))
  }

  @Test
  fun job10ForegroundNotificationOfRunningVpn() {
    host.setUpCore()
    host.startVpn()
    // running is not among these args, yet the notification shows the connected state, because the
    // update keeps the running state set by the start.
    host.call("updateTileStatus", args("nodeName" to "hk-1", "trafficUsedGb" to 2.5, "trafficTotalGb" to 10)).ok()
    val notification = shadowOf(host.vpnService.get()).lastForegroundNotification
    assertEquals("BelneNex", notification.extras.getString(Notification.EXTRA_TITLE))
    // Worked text: "已连接" plus "：hk-1", then " · 已用 2.50 / 10.00 GB" because the total is above 0.
    assertEquals("已连接：hk-1 · 已用 2.50 / 10.00 GB", notification.extras.getString(Notification.EXTRA_TEXT))
    // The progress is 2.5 * 100 / 10 = 25.
    assertEquals(25, notification.extras.getInt(Notification.EXTRA_PROGRESS))
  }

  @Test
  fun job11NotificationPermissionRequest() {
    // The first call asks for the permission and answers "requested". Once the permission is
    // granted, the same call answers "granted".
    assertEquals("requested", host.call("requestNotificationPermission").ok().getString("status"))
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals("granted", host.call("requestNotificationPermission").ok().getString("status"))
  }

  @Test
  fun job12AppLogWriteReadCopy() {
    // The message holds a line break and a "password=" value.
    host.call("log", args("level" to "WARN", "message" to "login\npassword=hunter2")).ok()
    val content = host.call("readLogs").ok().getString("content")
    // The level WARN is written as WARNING, the line break becomes a space and the password value
    // is replaced by [secret].
    assertTrue(content, content.endsWith(" WARNING BelneNexApp: login password=[secret]\n"))
    assertFalse(host.call("copyLogs").ok().getBoolean("empty"))
    // copyLogs puts the same text on the clipboard that readLogs returned.
    assertEquals(content, clipboardText())
  }

  @Test
  fun job13ClipboardWriteAndRead() {
    host.call("writeClipboard", args("text" to "hello")).ok()
    assertEquals("hello", clipboardText())
    assertEquals("hello", host.call("readClipboard").ok().getString("text"))
  }

  @Test
  fun job14SaveTextFileToPickedLocation() {
    // The target already holds longer text, so the save has to truncate it instead of overwriting
    // only its start.
    val target = File(host.app.cacheDir, "export.txt").apply { writeText("an older and longer export") }
    val save = host.call("saveTextFile", args("defaultFileName" to "my/rules:1.txt", "content" to "rule-a"))
    // '/' and ':' in the suggested name become '_', so "my/rules:1.txt" is offered as
    // "my_rules_1.txt".
    assertEquals("my_rules_1.txt", host.lastLaunched!!.intent.getStringExtra(Intent.EXTRA_TITLE))
    host.answerActivity(Activity.RESULT_OK, Uri.fromFile(target))
    assertEquals(Uri.fromFile(target).toString(), save.ok().getString("uri"))
    // Only the new content remains after the save.
    assertEquals("rule-a", target.readText())
  }

  @Test
  fun job15OpenExternalLink() {
    host.call("openExternalUrl", args("url" to "https://example.org/help")).ok()
    val started = shadowOf(host.app).nextStartedActivity
    // A plain https link is opened with ACTION_VIEW directly.
    assertEquals(Intent.ACTION_VIEW to "https://example.org/help", started.action to started.dataString)
  }

  @Test
  fun job16InstallApkThroughPermissionScreenAndFileProvider() {
    val apk = File(host.app.filesDir, "update.apk").apply { writeText("apk") }
    // Without the install-unknown-apps permission, the call first opens that settings screen and
    // waits.
    val install = host.call("installApk", args("path" to apk.path))
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.lastLaunched!!.intent.action)
    host.answerActivity(Activity.RESULT_OK)
    install.ok()
    val installer = shadowOf(host.app).nextStartedActivity
    // The APK is shared through the FileProvider authority under its "files" path, not as a file
    // URI.
    assertEquals("content://com.belnenex.client.fileprovider/files/update.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
  }

  @Test
  fun job17GoogleServicesStatus() {
    host.install("com.google.android.gms", "Play services", emptyList())
    val services = host.call("googleServicesStatus").ok().getJSONArray("services")
    // Three services are reported, and installing this one package marks only the second as
    // installed.
    assertEquals(listOf(false, true, false), (0 until 3).map { services.getJSONObject(it).getBoolean("installed") })
  }

  @Test
  fun job18AccessControlCommands() {
    host.install("com.example.browser", "Browser", listOf(Manifest.permission.INTERNET))
    host.install("com.tencent.mm", "WeChat", listOf(Manifest.permission.INTERNET))
    val read = host.call("getAccessControl").ok()
    // Both packages have INTERNET, and both are listed.
    assertEquals(2, read.getJSONArray("apps").length())
    assertFalse(read.getJSONObject("config").getBoolean("enabled"))
    val config = args("enabled" to true, "mode" to "deny", "allowedPackages" to JSONArray(), "blockedPackages" to JSONArray(listOf("com.tencent.mm")))
    val saved = host.call("setAccessControl", args("config" to config)).ok()
    // No VPN is running, so no tunnel has to be rebuilt and requiresReconnect is false.
    assertFalse(saved.getBoolean("requiresReconnect"))
    assertEquals(saved.getJSONObject("config").toString(), host.call("getAccessControl").ok().getJSONObject("config").toString())
    assertEquals("[\"com.tencent.mm\"]", host.call("getAccessControlChinaPackages").ok().getJSONArray("packages").toString())
    assertTrue(host.call("getAccessControlAppIcon", args("packageName" to "com.example.browser")).ok().getString("dataUrl").startsWith("data:image/png;base64,"))
    // An unknown package yields an empty dataUrl, not a rejection.
    assertEquals("", host.call("getAccessControlAppIcon", args("packageName" to "com.missing")).ok().getString("dataUrl"))
    host.call("openAccessControlSettings").ok()
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
    host.restrictInstalledApps()
    // The permission request waits until answerPermission supplies the user's answer.
    val request = host.call("requestAccessControlPermission")
    host.answerPermission(true)
    assertTrue(request.ok().getBoolean("granted"))
  }

  @Test
  fun job18AccessControlAppliedToTunnelAndReconnectHint() {
    host.install("com.example.browser", "Browser", listOf(Manifest.permission.INTERNET))
    host.setUpCore()
    host.startVpn()
    val allow = args("enabled" to true, "mode" to "allow", "allowedPackages" to JSONArray(listOf("com.example.browser")), "blockedPackages" to JSONArray())
    // Allowing only one app changes the tunnel's scope, so the running VPN needs a reconnect.
    assertTrue(host.call("setAccessControl", args("config" to allow)).ok().getBoolean("requiresReconnect"))
    host.call("stop").ok()
    // Consent was already given by startVpn, so this start resolves without a consent screen and
    // builds the tunnel with the saved allow list.
    host.call("start").ok()
    assertEquals("[\"com.example.browser\"]", ShadowVpnServiceBuilder.lastEstablished!!.getJSONArray("allowedApplications").toString())
  }

  @Test
  fun job19SecureStorage() {
    host.call("secureStorageSet", args("key" to "auth.token", "value" to "s3cret")).ok()
    assertEquals("s3cret", host.call("secureStorageGet", args("key" to "auth.token")).ok().getString("value"))
    host.call("secureStorageRemove", args("key" to "auth.token")).ok()
    // After removal, the answer has no "value" field at all, not an empty string.
    assertFalse(host.call("secureStorageGet", args("key" to "auth.token")).ok().has("value"))
  }

  @Test
  fun job20MoveTaskToBack() {
    host.call("moveTaskToBack").ok()
    assertTrue(shadowOf(host.activity).isTaskMovedToBack)
  }

  @Test
  fun job21VpnServiceTimeoutAndDestroy() {
    host.setUpCore()
    host.startVpn()
    // Calls the Android 15 timeout callback directly, as the system would.
    host.vpnService.get().onTimeout(7, 1)
    assertFalse(host.call("status").ok().getBoolean("running"))
    // The timeout path stops the VPN and also calls stopSelf.
    assertTrue(shadowOf(host.vpnService.get()).isStoppedBySelf)
    host.call("start").ok()
    // Destroying the service resets both the plugin's running state and the tile state.
    host.vpnService.destroy()
    assertFalse(host.call("status").ok().getBoolean("running"))
    assertFalse(BelneNexTileState.current().running)
  }
}
