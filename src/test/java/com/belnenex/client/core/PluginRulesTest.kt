/*
 * Checks the edge cases and failure paths behind the plugin's jobs through host.call on a fresh
 * Robolectric host. These cover start and consent races, stop during start, secure storage keys
 * and migration, log redaction, rotation and read limits, external link rules, export fallbacks
 * and the tile's toggle. One test holds Core's private lock through reflection to force an order
 * between the start thread and stop.
 */
package com.belnenex.client.core

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.belnenex.client.host.BelneNexHost
import com.belnenex.client.host.ShadowVpnServiceBuilder
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules and error paths the plugin's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PluginRulesTest {
  private lateinit var host: BelneNexHost

  @Before
  fun createHost() {
    host = BelneNexHost()
  }

  private fun running() = host.call("status").ok().getBoolean("running")

  private fun logContent() = host.call("readLogs").ok().getString("content")

  @Test
  fun startRejectsMissingOrRefusedConsentAndIgnoresASecondStart() {
    host.setUpCore()
    // Without a consent screen, start is rejected at once. The message begins with a code and a
    // colon, ahead of the readable text.
    assertEquals("BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:系统缺少 VPN 授权界面，无法授权加速服务", host.call("start").rejected)
    host.vpnConsent("screen")
    val first = host.call("start")
    // A second start while the first waits on the consent screen answers running false instead of
    // opening another prompt.
    assertFalse(host.call("start").ok().getBoolean("running"))
    host.answerActivity(Activity.RESULT_CANCELED)
    // Canceling the consent screen rejects the waiting start.
    assertEquals("用户未授权 VPN 权限", first.rejected)
    assertFalse(running())
  }

  @Test
  fun stopWhileTheStartThreadBuildsTheTunnelKeepsTheCoreStopped() {
    host.setUpCore()
    host.vpnConsent("screen")
    val start = host.call("start")
    // Holding the core's lock parks the start thread before vpn.start until stop has run.
    val coreLock = Core::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(Core)!!
    synchronized(coreLock) {
      host.answerActivity(Activity.RESULT_OK)
      // stop runs while the start thread is still blocked, so that thread has to notice it was
      // canceled once it gets the lock.
      host.call("stop").ok()
    }
    // Joins the start thread so that its rejection has been posted before idle delivers it.
    Thread.getAllStackTraces().keys.filter { it.name == "BelneNexStartThread" }.forEach { it.join() }
    host.idle()
    assertEquals("核心启动已取消", start.rejected)
    assertFalse(running())
  }

  @Test
  fun runningCoreIsKeptWithConsentAndResetWithout() {
    host.setUpCore()
    host.startVpn()
    val tunnel = ShadowVpnServiceBuilder.lastEstablished
    // With a running core and consent still given, start answers running true and builds no new
    // tunnel.
    assertTrue(host.call("start").ok().getBoolean("running"))
    assertSame(tunnel, ShadowVpnServiceBuilder.lastEstablished)
    // Another VPN took consent: the stale core is torn down before the new start is refused.
    host.vpnConsent("missing")
    assertTrue(host.call("start").rejected!!.startsWith("BELNENEX_ANDROID_VPN_AUTH_UI_MISSING:"))
    assertFalse(running())
    assertTrue(shadowOf(host.vpnService.get()).isForegroundStopped)
  }

  @Test
  fun secureStorageRejectsBadKeysMigratesLegacyAndLosesValuesOfAChangedKey() {
    // Empty keys, keys with a space and a key of 121 characters are all rejected.
    listOf("", "a b", "k".repeat(121)).forEach { key ->
      assertEquals("安全存储 key 无效", host.call("secureStorageSet", args("key" to key, "value" to "v")).rejected)
    }
    val prefs = host.app.getSharedPreferences("belnenex_secure_storage", 0)
    val legacy = JSONObject().put("type", "fallback").put("data", Base64.encodeToString("old".toByteArray(), Base64.NO_WRAP))
    // A value stored under "<key>.__fallback" as Base64 in the legacy format.
    prefs.edit().putString("legacy.__fallback", legacy.toString()).commit()
    assertEquals("old", host.call("secureStorageGet", args("key" to "legacy")).ok().getString("value"))
    // A read migrates the legacy value: the fallback entry is removed and the value is stored
    // again under the plain key as "app-aes-gcm".
    assertFalse(prefs.contains("legacy.__fallback"))
    assertEquals("app-aes-gcm", JSONObject(prefs.getString("legacy", "")!!).getString("type"))
    // Replacing the stored key file with a different key makes existing values unreadable, and get
    // then answers with no value instead of failing.
    File(host.app.noBackupFilesDir, "belnenex_secure_storage.key").writeText(Base64.encodeToString(ByteArray(32) { 7 }, Base64.NO_WRAP))
    assertFalse(host.call("secureStorageGet", args("key" to "legacy")).ok().has("value"))
  }

  @Test
  fun logRedactsSecretsOnOneLineAndSkipsTheFileOnRequest() {
    // Logged with writeFile false, so this message is not meant to reach the log file.
    host.call("log", args("message" to "hidden", "writeFile" to false)).ok()
    val message = "Bearer abc.def by a.b@mail.com\r\n{\"accessToken\":\"xyz\"} homeDir=/data/x code=1234 wss://h/p"
    host.call("log", args("level" to "debug", "message" to message)).ok()
    val content = logContent()
    // Worked redaction: the Bearer token becomes [secret] and the mail address becomes [email].
    // The CRLF becomes a space and the accessToken value becomes [secret]. The homeDir path
    // becomes [local-path], code=1234 becomes [secret] and the wss URL becomes [url]. The level
    // "debug" is written uppercase.
    assertTrue(content, content.endsWith(" DEBUG BelneNexApp: Bearer [secret] by [email] {\"accessToken\":\"[secret]\"} homeDir=[local-path] code=[secret] [url]\n"))
  }

  @Test
  fun logsReadOldestFirstRotateAtOneMebibyteAndReadCapped() {
    val dir = File(host.app.getExternalFilesDir(null), "logs").apply { mkdirs() }
    File(dir, "belnenex.log.2").writeText("b\n")
    File(dir, "belnenex.log.1").writeText("c\n")
    File(dir, "belnenex.log").writeText("d\n")
    // Files are read oldest first, from .2 to .1 to the current log, and joined with one line
    // break. That is how "b\n", "c\n" and "d\n" become "b\n\nc\n\nd\n".
    assertEquals("b\n\nc\n\nd\n", logContent())
    (1..5).forEach { File(dir, "belnenex.log.$it").writeText("old$it\n") }
    // The current log is exactly 1 MiB, so the next write rotates it.
    File(dir, "belnenex.log").writeText("L".repeat(1024 * 1024))
    host.call("log", args("message" to "newest")).ok()
    // readLogs runs on the log executor after the write, so the rotation is done once it answers.
    val content = logContent()
    // Each old file shifts up by one, the old .5 is dropped and the full log becomes .1, still 1
    // MiB long.
    assertEquals(listOf("old1\n", "old2\n", "old3\n", "old4\n"), (2..5).map { File(dir, "belnenex.log.$it").readText() })
    assertEquals(1024L * 1024L, File(dir, "belnenex.log.1").length())
    // The read is capped at 500,000 characters and keeps the end, so the newest line is still
    // last.
    assertEquals(500_000, content.length)
    assertTrue(content.endsWith(" INFO BelneNexApp: newest\n"))
  }

  private fun openedUri(url: String): Intent {
    host.call("openExternalUrl", args("url" to url)).ok()
    return shadowOf(host.app).nextStartedActivity
  }

  @Test
  fun externalLinksAllowListedSchemesAndOpenTelegramLinksInTheApp() {
    // A link without a scheme is reported as "unknown", and schemes that are not allowed, such as
    // file, are rejected by name.
    assertEquals("不支持打开此类链接：unknown", host.call("openExternalUrl", args("url" to "example.org/x")).rejected)
    assertEquals("不支持打开此类链接：file", host.call("openExternalUrl", args("url" to "file:///etc/hosts")).rejected)
    assertEquals("外部链接无效", host.call("openExternalUrl", args("url" to "  ")).rejected)
    val user = openedUri("https://t.me/durov_channel")
    assertEquals("tg://resolve?domain=durov_channel" to "org.telegram.messenger", user.dataString to user.`package`)
    assertEquals("tg://join?invite=AbCd", openedUri("https://telegram.me/+AbCd").dataString)
    // A name too short for a Telegram user stays a web link, offered through the chooser.
    val chooser = openedUri("https://t.me/abc")
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("https://t.me/abc", (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.dataString)
  }

  @Test
  fun exportNeedsContentFallsBackToDefaultNameAndReportsCancel() {
    // Content that is blank after trimming is rejected before any picker opens.
    assertEquals("导出内容为空", host.call("saveTextFile", args("content" to " \n")).rejected)
    val canceled = host.call("saveTextFile", args("defaultFileName" to " : ", "content" to "x"))
    // " : " trims to ":", which becomes "_".
    assertEquals("_", host.lastLaunched!!.intent.getStringExtra(Intent.EXTRA_TITLE))
    host.answerActivity(Activity.RESULT_CANCELED)
    assertTrue(canceled.ok().getBoolean("canceled"))
    val noTarget = host.call("saveTextFile", args("defaultFileName" to "   ", "content" to "x"))
    // A blank name falls back to "rules.txt".
    assertEquals("rules.txt", host.lastLaunched!!.intent.getStringExtra(Intent.EXTRA_TITLE))
    // RESULT_OK without a URI rejects the save instead of writing anywhere.
    host.answerActivity(Activity.RESULT_OK)
    assertEquals("保存位置无效", noTarget.rejected)
  }

  @Test
  fun tileClickStopsARunningVpnStartsAConfiguredOneAndQueuesWithoutConsent() {
    host.setUpCore()
    host.startVpn()
    // A click while running stops the VPN without queuing anything.
    host.clickTile()
    assertFalse(running())
    // With a set-up core and consent given, a click starts the VPN, but the start completes later,
    // so the test polls.
    host.clickTile()
    host.until { running() }
    assertFalse(host.call("consumeTileToggle").ok().getBoolean("requested"))
    host.call("stop").ok()
    host.vpnConsent("missing")
    // Without a consent screen, the click cannot start the VPN, so it is queued for the UI.
    host.clickTile()
    assertTrue(host.call("consumeTileToggle").ok().getBoolean("requested"))
    // The opened app then starts the VPN through the consent screen.
    host.vpnConsent("screen")
    val start = host.call("start")
    host.answerActivity(Activity.RESULT_OK)
    host.await(start)
    assertTrue(start.ok().getBoolean("running"))
  }
}
