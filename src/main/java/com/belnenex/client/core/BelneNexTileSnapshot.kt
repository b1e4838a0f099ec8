package com.belnenex.client.core

/**
 * What the Quick Settings tile and the foreground notification show. Traffic is in GB; a total of
 * 0 means the plan has no known total.
 */
data class BelneNexTileSnapshot(
  val running: Boolean = false,
  val starting: Boolean = false,
  val nodeName: String = "",
  val trafficUsedGb: Double = 0.0,
  val trafficTotalGb: Double = 0.0
)
