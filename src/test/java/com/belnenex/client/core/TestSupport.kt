/*
 * Test helpers that drive BelneNexHost through its plugin commands: setUpCore sends CONFIG plus
 * any extra YAML to "setup", startVpn grants VPN consent before calling "start", and ok() turns a
 * call into its resolved result or a failed assertion.
 */
package com.belnenex.client.core

import app.tauri.plugin.JSObject
import com.belnenex.client.host.BelneNexHost
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue

const val CONFIG = """
proxies:
  - {name: hk-1, type: ss}
  - {name: jp-1, type: ss}
proxy-groups:
  - {name: Proxy, type: select, proxies: [hk-1, jp-1]}
proxy-providers:
  subs: {type: http}
tun:
  mtu: 1400
  exclude-package: [com.example.bank]
"""

fun args(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value) } }

/**
 * Checks rejection before settlement, so a rejected call fails with its message rather than "not
 * settled".
 */
fun BelneNexHost.Call.ok(): JSObject {
  assertNull(rejected, rejected)
  assertTrue("$command not settled", settled)
  return resolved!!
}

fun BelneNexHost.setUpCore(extraYaml: String = "") = call("setup", args("configYaml" to CONFIG + extraYaml)).ok()

fun BelneNexHost.startVpn(): JSObject {
  vpnConsent("granted")
  return call("start").ok()
}

/**
 * Polls every 5 ms, running the main looper each time, and fails with IllegalStateException after
 * 10 seconds.
 */
fun BelneNexHost.until(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "condition not met in time" }
    idle()
    Thread.sleep(5)
  }
}

/** A local HTTP server answering every path with the given body. */
fun httpServer(body: String): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
  createContext("/") { exchange ->
    exchange.sendResponseHeaders(200, body.length.toLong())
    exchange.responseBody.use { it.write(body.toByteArray()) }
  }
  start()
}

val HttpServer.url get() = "http://${address.address.hostAddress}:${address.port}"
