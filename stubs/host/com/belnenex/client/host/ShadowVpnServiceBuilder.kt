// Stand-in for the device's VPN interface: Robolectric has no tun device, so establish() gives
// null there and add(Dis)allowedApplication can't reach the system package service. This shadow
// checks packages through the context's PackageManager, keeps what the builder was given so a run
// can print it, and hands out a real descriptor of a scratch file as the tunnel.
package com.belnenex.client.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
  @RealObject private lateinit var realBuilder: VpnService.Builder
  private val allowed = mutableListOf<String>()
  private val disallowed = mutableListOf<String>()

  @Implementation
  fun addAllowedApplication(packageName: String): VpnService.Builder = add(allowed, disallowed, packageName)

  @Implementation
  fun addDisallowedApplication(packageName: String): VpnService.Builder = add(disallowed, allowed, packageName)

  /** As on a device: installed apps only, and one builder takes either an allow or a deny list. */
  private fun add(list: MutableList<String>, other: List<String>, packageName: String): VpnService.Builder {
    if (other.isNotEmpty()) throw UnsupportedOperationException("allowed and disallowed applications can't be mixed")
    RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    list += packageName
    return realBuilder
  }

  @Implementation
  fun establish(): ParcelFileDescriptor {
    val config = ReflectionHelpers.getField<Any>(realBuilder, "mConfig")
    fun field(name: String) = ReflectionHelpers.getField<Any?>(config, name)
    lastEstablished = JSONObject()
      .put("session", field("session"))
      .put("mtu", field("mtu"))
      .put("addresses", JSONArray(ReflectionHelpers.getField<List<*>>(realBuilder, "mAddresses").map { it.toString() }))
      .put("routes", JSONArray(ReflectionHelpers.getField<List<*>>(realBuilder, "mRoutes").map { it.toString() }))
      .put("dnsServers", JSONArray((field("dnsServers") as List<*>?).orEmpty()))
      .put("allowedApplications", JSONArray(allowed))
      .put("disallowedApplications", JSONArray(disallowed))
    val tun = File.createTempFile("belnenex-tun", null).apply { deleteOnExit() }
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
  }

  companion object {
    /** What the last established tunnel was built with; null before the first one. */
    @Volatile var lastEstablished: JSONObject? = null

    @Resetter
    @JvmStatic
    fun reset() {
      lastEstablished = null
    }
  }
}
