/*
 * Builds WebRTC video decoders that prefer a hardware MediaCodec decoder, optionally configured
 * with low-latency format keys. getSupportedCodecs takes the codec list from either the hardware
 * factory or the wrapped default factory and may put an extra H264 entry first. createDecoder
 * chooses between the default factory, a bare hardware decoder, or a hardware decoder backed by a
 * software one, with najtiApparatnyy scanning the platform codec list. When malayaZaderzhka is
 * set, ObertkaMalayaZaderzhka wraps each MediaCodec so dobavitKlyuchi edits the MediaFormat just
 * before configure; zametka, when non-null, receives text notes about these choices.
 */
package org.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * All three flags are fixed at construction, so every call to either factory method follows the
 * same branches for the life of the instance.
 */
public class MelvivelRaspakovshchik implements VideoDecoderFactory {
    private final EglBase.Context egl;
    private final WrappedVideoDecoderFactory obychnaya;
    /**
     * Tried first for the software fallback in createDecoder; programmnayaSistemnaya is asked only
     * when this returns null.
     */
    private final SoftwareVideoDecoderFactory programmnaya = new SoftwareVideoDecoderFactory();
    private final PlatformSoftwareVideoDecoderFactory programmnayaSistemnaya;
    /**
     * Enables adding an H264 entry in getSupportedCodecs, but only when najtiApparatnyy finds a
     * hardware H264 decoder.
     */
    private final boolean high;
    private final boolean malayaZaderzhka;
    /**
     * When set, codecs come from HardwareVideoDecoderFactory and createDecoder returns the
     * hardware decoder with no software fallback.
     */
    private final boolean yavnyy;
    /**
     * May be null; every write goes through a null check, here in zapisat and in
     * ObertkaMalayaZaderzhka.
     */
    private final Zametka zametka;

    public interface Zametka {
        void zapisat(String soobshchenie);
    }

    public MelvivelRaspakovshchik(EglBase.Context egl, boolean high, boolean malayaZaderzhka, boolean yavnyy, Zametka zametka) {
        this.egl = egl;
        this.high = high;
        this.malayaZaderzhka = malayaZaderzhka;
        this.yavnyy = yavnyy;
        this.zametka = zametka;
        this.obychnaya = new WrappedVideoDecoderFactory(egl);
        this.programmnayaSistemnaya = new PlatformSoftwareVideoDecoderFactory(egl);
    }

    public VideoCodecInfo[] getSupportedCodecs() {
        // LinkedHashSet keeps first-seen order and drops entries equal to one already added.
        LinkedHashSet<VideoCodecInfo> kodeki = new LinkedHashSet<>();
        if (this.yavnyy) {
            for (VideoCodecInfo videoCodecInfo : new HardwareVideoDecoderFactory(this.egl).getSupportedCodecs()) {
                kodeki.add(videoCodecInfo);
            }
        } else {
        for (VideoCodecInfo videoCodecInfo : this.obychnaya.getSupportedCodecs()) {
            kodeki.add(videoCodecInfo);
        }
        }
        if (this.high && najtiApparatnyy(VideoCodecMimeType.H264) != null) {
            boolean estHigh = false;
            Iterator<VideoCodecInfo> it = kodeki.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                VideoCodecInfo kodek = it.next();
                String profileLevelId = kodek.params.get("profile-level-id");
                // Both comparisons ignore case, so a profile-level-id of "640C1F" counts as
                // present while "42e01f" does not.
                if ("H264".equalsIgnoreCase(kodek.name) && profileLevelId != null && profileLevelId.toLowerCase().startsWith("640c")) {
                    estHigh = true;
                    break;
                }
            }
            if (!estHigh) {
                // Put an H264 High profile entry first when the hardware decoder exists but none was advertised
                HashMap<String, String> parametry = new HashMap<>();
                parametry.put("level-asymmetry-allowed", "1");
                parametry.put("packetization-mode", "1");
                parametry.put("profile-level-id", "640c1f");
                // A fresh set is built so the new entry comes first; addAll then appends the old
                // entries in order, dropping any equal to it.
                LinkedHashSet<VideoCodecInfo> highPervym = new LinkedHashSet<>();
                highPervym.add(new VideoCodecInfo("H264", parametry, new ArrayList<>()));
                highPervym.addAll(kodeki);
                kodeki = highPervym;
            }
        }
        return kodeki.toArray(new VideoCodecInfo[0]);
    }

    public VideoDecoder createDecoder(VideoCodecInfo videoCodecInfo) {
        VideoDecoder videoDecoder;
        VideoCodecMimeType videoCodecMimeType;
        // With neither flag set the default factory handles everything and no hardware scan
        // happens.
        if (!this.malayaZaderzhka && !this.yavnyy) {
            return this.obychnaya.createDecoder(videoCodecInfo);
        }
        try {
            // Enum valueOf is case-sensitive, so a name matching no constant exactly goes to the
            // default factory instead.
            videoCodecMimeType = VideoCodecMimeType.valueOf(videoCodecInfo.getName());
        } catch (IllegalArgumentException e) {
            return this.obychnaya.createDecoder(videoCodecInfo);
        }
        MediaCodecInfo apparatnyy = najtiApparatnyy(videoCodecMimeType);
        if (apparatnyy != null) {
            // najtiApparatnyy returns only codecs whose color format selection gave a value; a
            // null result here becomes 0.
            Integer selectColorFormat = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, apparatnyy.getCapabilitiesForType(videoCodecMimeType.mimeType()));
            // The low-latency wrapper is used only with malayaZaderzhka; otherwise the plain
            // wrapper factory creates the codec.
            videoDecoder = new AndroidVideoDecoder(this.malayaZaderzhka ? new ObertkaMalayaZaderzhka(this.zametka) : new MediaCodecWrapperFactoryImpl(), apparatnyy.getName(), videoCodecMimeType, selectColorFormat == null ? 0 : selectColorFormat.intValue(), this.egl);
        } else {
            videoDecoder = null;
        }
        // In this mode the result is the hardware decoder, or null when none was found, with no
        // software attempt.
        if (this.yavnyy) {
            zapisat("распаковщик ЯВНЫЙ аппаратный, без отката: " + (apparatnyy == null ? "НЕ НАЙДЕН для " + videoCodecMimeType.mimeType() : apparatnyy.getName()));
            return videoDecoder;
        }
        // The two software sources are tried in order, stopping at the first non-null decoder.
        VideoDecoder zapasnoy = this.programmnaya.createDecoder(videoCodecInfo);
        if (zapasnoy == null) {
            zapasnoy = this.programmnayaSistemnaya.createDecoder(videoCodecInfo);
        }
        zapisat("распаковщик с ключами малой задержки: " + (apparatnyy == null ? "аппаратного нет" : apparatnyy.getName()) + (zapasnoy == null ? ", запасного нет" : ", запасной программный на месте"));
        // Outcomes: hardware and software gives a VideoDecoderFallback with hardware as primary;
        // only one gives that one; neither gives null.
        if (!(videoDecoder == null || zapasnoy == null)) {
            return new VideoDecoderFallback(zapasnoy, videoDecoder);
        }
        if (videoDecoder == null) {
            return zapasnoy;
        }
        return videoDecoder;
    }

    private static MediaCodecInfo najtiApparatnyy(VideoCodecMimeType videoCodecMimeType) {
        MediaCodecInfo[] codecInfos;
        try {
            // A failure to list codecs counts as no hardware decoder.
            codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } catch (RuntimeException e) {
            return null;
        }
        // Returns the first match in list order, skipping nulls, encoders, codecs without this
        // MIME type, non-hardware codecs and codecs with no supported color format.
        for (MediaCodecInfo mediaCodecInfo : codecInfos) {
            if (!(mediaCodecInfo == null || mediaCodecInfo.isEncoder() || !MediaCodecUtils.codecSupportsType(mediaCodecInfo, videoCodecMimeType) || !MediaCodecUtils.isHardwareAccelerated(mediaCodecInfo))) {
                try {
                    // getCapabilitiesForType can throw IllegalArgumentException; the catch below
                    // skips that codec and the scan continues.
                    if (MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, mediaCodecInfo.getCapabilitiesForType(videoCodecMimeType.mimeType())) != null) {
                        return mediaCodecInfo;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return null;
    }

    /**
     * Null-safe route for the factory's notes, so callers need no check of their own.
     */
    private void zapisat(String soobshchenie) {
        if (zametka != null) {
            zametka.zapisat(soobshchenie);
        }
    }

    /**
     * Wraps the default wrapper factory so every codec it creates gets low-latency keys added to
     * its format at configure time.
     */
    static final class ObertkaMalayaZaderzhka implements MediaCodecWrapperFactory {
        private final MediaCodecWrapperFactory nastoyashchaya = new MediaCodecWrapperFactoryImpl();
        private final Zametka zametka;

        ObertkaMalayaZaderzhka(Zametka zametka) {
            this.zametka = zametka;
        }

        public MediaCodecWrapper createByCodecName(String imya) throws IOException {
            // The real codec is created right away; an IOException from it reaches the caller and
            // no wrapper is returned.
            MediaCodecWrapper kodek = this.nastoyashchaya.createByCodecName(imya);
            return new MediaCodecWrapper() {
                public void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto mediaCrypto, int flags) {
                    // Keys are written into the caller's MediaFormat before the real configure, so
                    // the codec sees them; the note is written before configure, even if configure
                    // then throws.
                    List<String> klyuchi = ObertkaMalayaZaderzhka.dobavitKlyuchi(imya, mediaFormat);
                    if (ObertkaMalayaZaderzhka.this.zametka != null) {
                        ObertkaMalayaZaderzhka.this.zametka.zapisat("распаковщик " + imya + ": ключи малой задержки " + klyuchi);
                    }
                    kodek.configure(mediaFormat, surface, mediaCrypto, flags);
                }

                // This and all remaining methods forward unchanged to the wrapped codec.
                public void start() {
                    kodek.start();
                }

                public void flush() {
                    kodek.flush();
                }

                public void stop() {
                    kodek.stop();
                }

                public void release() {
                    kodek.release();
                }

                public int dequeueInputBuffer(long timeoutUs) {
                    return kodek.dequeueInputBuffer(timeoutUs);
                }

                public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
                    kodek.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
                }

                public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
                    return kodek.dequeueOutputBuffer(bufferInfo, timeoutUs);
                }

                public void releaseOutputBuffer(int index, boolean render) {
                    kodek.releaseOutputBuffer(index, render);
                }

                public MediaFormat getInputFormat() {
                    return kodek.getInputFormat();
                }

                public MediaFormat getOutputFormat() {
                    return kodek.getOutputFormat();
                }

                public MediaFormat getOutputFormat(int index) {
                    return kodek.getOutputFormat(index);
                }

                public ByteBuffer getInputBuffer(int index) {
                    return kodek.getInputBuffer(index);
                }

                public ByteBuffer getOutputBuffer(int index) {
                    return kodek.getOutputBuffer(index);
                }

                public Surface createInputSurface() {
                    return kodek.createInputSurface();
                }

                public void setParameters(Bundle bundle) {
                    kodek.setParameters(bundle);
                }

                public MediaCodecInfo getCodecInfo() {
                    return kodek.getCodecInfo();
                }
            };
        }

        // Sets generic and vendor-specific low-latency keys on the format, returns what was set
        static List<String> dobavitKlyuchi(String imya, MediaFormat mediaFormat) {
            List<String> klyuchi = new ArrayList<>();
            // Lowercasing makes the prefix tests below case-insensitive for both the "omx." and
            // "c2." codec name forms.
            String imyaMalymi = imya.toLowerCase();
            // The low-latency key is set only from API level 30, where MediaFormat defines it.
            if (Build.VERSION.SDK_INT >= 30) {
                mediaFormat.setInteger("low-latency", 1);
                klyuchi.add("low-latency");
            }
            // Priority 0 is set for every codec regardless of name or API level.
            mediaFormat.setInteger("priority", 0);
            klyuchi.add("priority=0");
            // At most one vendor branch applies, chosen by name prefix; a name with no listed
            // prefix gets only the generic keys, for example just ["priority=0"] below API level
            // 30.
            if (imyaMalymi.startsWith("omx.mtk") || imyaMalymi.startsWith("c2.mtk")) {
                mediaFormat.setInteger("vdec-lowlatency", 1);
                klyuchi.add("vdec-lowlatency");
            } else if (imyaMalymi.startsWith("omx.amlogic") || imyaMalymi.startsWith("c2.amlogic")) {
                mediaFormat.setInteger("vendor.low-latency.enable", 1);
                klyuchi.add("vendor.low-latency.enable");
            } else if (imyaMalymi.startsWith("omx.qcom") || imyaMalymi.startsWith("c2.qti")) {
                mediaFormat.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
                mediaFormat.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
                // One summary entry stands for the two keys set above, so the list may hold fewer
                // entries than keys written.
                klyuchi.add("vendor.qti-ext-dec-*");
            } else if (imyaMalymi.startsWith("omx.exynos") || imyaMalymi.startsWith("c2.exynos")) {
                mediaFormat.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1);
                klyuchi.add("vendor.rtc-ext-dec-low-latency.enable");
            } else if (imyaMalymi.startsWith("omx.hisi") || imyaMalymi.startsWith("c2.hisi")) {
                mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
                mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
                klyuchi.add("vendor.hisi-ext-*");
            }
            // The list names what was set for logging only; the format itself already carries the
            // values.
            return klyuchi;
        }
    }
}
