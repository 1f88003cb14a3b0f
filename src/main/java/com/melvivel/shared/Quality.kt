/*
 * Default quality settings: 32 000 kbps bitrate, 175 ms lead.
 */
package com.melvivel.shared

val DEFAULT_QUALITY: QualitySettings = QualitySettings(
    bitrateKbps = 32_000,
    renderLeadMs = 175,
)
