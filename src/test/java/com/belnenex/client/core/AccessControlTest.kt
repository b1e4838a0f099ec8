/*
 * Tests the per-app access control on a Robolectric host that has fake installed packages. Each
 * test drives BelneNexAccessControl through its save, read, applyTo and chinaPackageNames calls
 * and through the static sameVpnScope. For applyTo, the test builds a real VpnService.Builder from
 * the host's service. It then reads back the allowed and disallowed package lists that the shadow
 * builder recorded at establish. Each test gets a fresh host and control from createHost.
 */
package com.belnenex.client.core

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.immutable.ImmutableClassDef
import com.android.tools.smali.dexlib2.immutable.ImmutableDexFile
import com.android.tools.smali.dexlib2.writer.pool.DexPool
import com.belnenex.client.host.BelneNexHost
import com.belnenex.client.host.ShadowVpnServiceBuilder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules per-app access control rests on: normalizing, saving, applying and China-app detection. */
@RunWith(RobolectricTestRunner::class)
class AccessControlTest {
  private lateinit var host: BelneNexHost
  private lateinit var control: BelneNexAccessControl

  @Before
  fun createHost() {
    host = BelneNexHost()
    control = BelneNexAccessControl(host.app)
  }

  /**
   * Builds a config from the four keys the caller always sends. sort, showSystem and
   * showWithoutInternet are left out, so save has to fill them in.
   */
  private fun config(enabled: Boolean, mode: String, allowed: List<String> = emptyList(), blocked: List<String> = emptyList()) =
    JSONObject().put("enabled", enabled).put("mode", mode).put("allowedPackages", JSONArray(allowed)).put("blockedPackages", JSONArray(blocked))

  /**
   * Each package is installed with its own name as label and only the INTERNET permission, which
   * is what counts as a networked app here.
   */
  private fun installOnline(vararg packageNames: String) =
    packageNames.forEach { host.install(it, it, listOf(Manifest.permission.INTERNET)) }

  /**
   * The default list names one package that no test installs, so it checks that applyTo drops
   * default-excluded packages that are not present. The result is the pair of allowedApplications
   * and disallowedApplications that the shadow recorded when the tunnel was established.
   */
  private fun applied(defaultExcluded: List<String> = listOf("com.example.bank", "com.example.gone")): Pair<List<String>, List<String>> {
    val builder = host.vpnService.get().Builder()
    control.applyTo(builder, JSONArray(defaultExcluded))
    builder.establish()
    val tun = ShadowVpnServiceBuilder.lastEstablished!!
    fun list(key: String) = tun.getJSONArray(key).let { array -> List(array.length(), array::getString) }
    return list("allowedApplications") to list("disallowedApplications")
  }

  @Test
  fun normalizeRejectsInvalidConfigsAndFillsDefaults() {
    // A config without "enabled" fails on the JSON lookup itself, before any mode check runs.
    assertThrows(JSONException::class.java) { control.save(JSONObject().put("mode", "deny")) }
    assertEquals("访问控制模式无效", assertThrows(IllegalArgumentException::class.java) { control.save(config(true, "block")) }.message)
    assertEquals("应用排序方式无效", assertThrows(IllegalArgumentException::class.java) { control.save(config(false, "deny").put("sort", "size")) }.message)
    // Worked case: " b.app " is trimmed and the second "b.app" and the blank entry are dropped.
    // The app's own package and com.android.shell are removed. a.app and b.app are kept even
    // though neither is installed, and they come out sorted. The unknown key is discarded.
    val messy = listOf(" b.app ", "a.app", "b.app", "", host.app.packageName, "com.android.shell")
    assertEquals(
      """{"enabled":false,"mode":"deny","allowedPackages":[],"blockedPackages":["a.app","b.app"],"sort":"none","showSystem":false,"showWithoutInternet":false}""",
      control.save(config(false, "deny", blocked = messy).put("unknown", 1)).toString()
    )
    // What was stored is normalized again on read, so broken content fails instead of being used.
    host.app.getSharedPreferences("belnenex_access_control", 0).edit().putString("config", """{"enabled":true}""").commit()
    assertThrows(JSONException::class.java) { control.read() }
  }

  @Test
  fun allowModeNeedsAnInstalledAppWithInternet() {
    // This package declares no permissions, so it is installed but offline. The next call also
    // names a package that is not installed at all, and neither one satisfies an enabled allow
    // list.
    host.install("com.example.offline", "Offline", emptyList())
    val error = assertThrows(IllegalArgumentException::class.java) {
      control.save(config(true, "allow", listOf("com.example.offline", "com.example.missing")))
    }
    assertEquals("白名单至少需要选择一个已安装的联网应用", error.message)
    installOnline("com.example.online")
    assertTrue(control.save(config(true, "allow", listOf("com.example.online"))).getBoolean("enabled"))
    // A disabled allow config with an empty list is accepted, because the non-empty rule applies
    // only while access control is enabled.
    assertFalse(control.save(config(false, "allow")).getBoolean("enabled"))
  }

  @Test
  fun applyToAllowDenyAndDisabledKeepTheAlwaysExcludedApps() {
    installOnline("com.example.bank", "com.example.chat", "com.android.shell")
    // The expected exclusions in order are the default-excluded bank app, the app's own package
    // and the installed shell. The uninstalled "com.example.gone" from the defaults is absent.
    val alwaysExcluded = listOf("com.example.bank", host.app.packageName, "com.android.shell")
    control.save(config(false, "deny", blocked = listOf("com.example.chat")))
    // While disabled, the deny list is ignored, but the always-excluded apps still bypass the
    // tunnel.
    assertEquals(emptyList<String>() to alwaysExcluded, applied())
    control.save(config(true, "deny", blocked = listOf("com.example.chat")))
    assertEquals(emptyList<String>() to alwaysExcluded + "com.example.chat", applied())
    control.save(config(true, "allow", allowed = listOf("com.example.bank", "com.example.chat")))
    // In allow mode the bank app is dropped from the allow list because it is default-excluded,
    // which leaves only chat. The disallowed list stays empty, since VpnService.Builder does not
    // accept both kinds of list.
    assertEquals(listOf("com.example.chat") to emptyList<String>(), applied())
    // Once chat is uninstalled, the allow list holds no usable app, and applyTo throws instead of
    // building a tunnel.
    shadowOf(host.app.packageManager).removePackage("com.example.chat")
    assertEquals(
      "白名单中没有可用应用，请在工具的访问控制中重新选择",
      assertThrows(IllegalStateException::class.java) { applied() }.message
    )
  }

  @Test
  fun sameVpnScopeComparesOnlyWhatShapesTheTunnel() {
    // Turning access control on or off always changes the scope.
    assertFalse(BelneNexAccessControl.sameVpnScope(config(true, "deny"), config(false, "deny")))
    // While both configs are disabled, mode and lists do not matter.
    assertTrue(BelneNexAccessControl.sameVpnScope(config(false, "deny", blocked = listOf("a")), config(false, "allow", listOf("b"))))
    assertFalse(BelneNexAccessControl.sameVpnScope(config(true, "deny"), config(true, "allow")))
    // In allow mode only allowedPackages is compared, so a different blocked list keeps the same
    // scope.
    assertTrue(BelneNexAccessControl.sameVpnScope(config(true, "allow", listOf("a"), listOf("x")), config(true, "allow", listOf("a"), listOf("y"))))
    // In deny mode the blocked list is compared, and adding one package changes the scope.
    assertFalse(BelneNexAccessControl.sameVpnScope(config(true, "deny", blocked = listOf("a")), config(true, "deny", blocked = listOf("a", "b"))))
  }

  /** An APK whose classes.dex holds one class of the given type, built with dexlib2's writer. */
  private fun apk(name: String, classType: String, vararg otherEntries: String): String {
    val dex = File(host.app.cacheDir, "$name.dex")
    // The class has no fields or methods, so only its type name can be matched by a scan.
    val classDef = ImmutableClassDef(classType, 1, "Ljava/lang/Object;", null, null, null, null, null)
    DexPool.writeTo(dex.path, ImmutableDexFile(Opcodes.getDefault(), listOf(classDef)))
    val apk = File(host.app.cacheDir, "$name.apk")
    ZipOutputStream(apk.outputStream()).use { zip ->
      otherEntries.forEach { zip.putNextEntry(ZipEntry(it)); zip.closeEntry() }
      zip.putNextEntry(ZipEntry("classes.dex"))
      zip.write(dex.readBytes())
      zip.closeEntry()
    }
    return apk.path
  }

  @Test
  fun chinaAppsByNameComponentsAndDexScan() {
    // Of these four online packages, only the first is expected in the result, so the other three
    // must not match by name.
    installOnline("com.tencent.mm", "com.example.plain", "com.stubhub.tickets", "com.mxtech.videoplayer")
    // This package declares no permissions and is matched only through the class name of its
    // service component.
    shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.example.push"
      services = arrayOf(ServiceInfo().apply { name = "com.umeng.message.PushService"; packageName = "com.example.push" })
    })
    // A nested class type in the dex is enough for a match, even though the package has no
    // permissions.
    host.install("com.example.maps", "Maps", emptyList(), apk("maps", "Lcom/baidu/location/Client\$Inner;"))
    // A firebase- entry stops the scan even though the dex holds a matching class.
    host.install("com.example.firebase", "Firebase", emptyList(), apk("firebase", "Lcom/baidu/A;", "firebase-common.properties"))
    // The result is sorted before comparing, so the order chinaPackageNames returns is not
    // checked.
    val found = control.chinaPackageNames().let { array -> List(array.length(), array::getString) }
    assertEquals(listOf("com.example.maps", "com.example.push", "com.tencent.mm"), found.sorted())
    // Without the installed-apps permission, detection throws instead of returning a partial list.
    host.restrictInstalledApps()
    assertEquals("请先授予读取应用列表权限", assertThrows(IllegalStateException::class.java) { control.chinaPackageNames() }.message)
  }
}
