package com.melvivel.shared

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MirrorScratchTest {
    private fun probe(tag: String) {
        val ctx = RuntimeEnvironment.getApplication()
        println("$tag egl: " + runCatching { org.webrtc.EglBase.create() }.toString())
        println("$tag init: " + runCatching {
            org.webrtc.PeerConnectionFactory.initialize(
                org.webrtc.PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
        }.toString())
        println("$tag adm: " + runCatching { org.webrtc.audio.JavaAudioDeviceModule.builder(ctx).createAudioDeviceModule() }.toString())
        println("$tag factory: " + runCatching { org.webrtc.PeerConnectionFactory.builder().createPeerConnectionFactory() }.toString())
    }
    @Test fun plain() = probe("PLAIN")
    @Test @Config(instrumentedPackages = ["org.webrtc"]) fun instr() = probe("INSTR")
}
