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

public class MelvivelRaspakovshchik implements VideoDecoderFactory {
    private final EglBase.Context egl;
    private final WrappedVideoDecoderFactory obychnaya;
    private final SoftwareVideoDecoderFactory programmnaya = new SoftwareVideoDecoderFactory();
    private final PlatformSoftwareVideoDecoderFactory programmnayaSistemnaya;
    private final boolean high;
    private final boolean malayaZaderzhka;
    private final boolean yavnyy;
    private final Zametka zametka;

    public interface Zametka {
        void zapisat(String str);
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
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        if (this.yavnyy) {
            for (VideoCodecInfo videoCodecInfo : new HardwareVideoDecoderFactory(this.egl).getSupportedCodecs()) {
                linkedHashSet.add(videoCodecInfo);
            }
        } else {
        for (VideoCodecInfo videoCodecInfo : this.obychnaya.getSupportedCodecs()) {
            linkedHashSet.add(videoCodecInfo);
        }
        }
        // The hardware check runs on either source list, so with high set and no hardware H264
        // decoder, nothing is added.
        if (this.high && najtiApparatnyy(VideoCodecMimeType.H264) != null) {
            boolean estHigh = false;
            Iterator it = linkedHashSet.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                VideoCodecInfo videoCodecInfo2 = (VideoCodecInfo) it.next();
                String profileLevelId = (String) videoCodecInfo2.params.get("profile-level-id");
                // Only entries whose profile-level-id starts with 640c count as High here. A High
                // entry with other constraint flags (for example 6400...) does not, so the extra
                // entry is still added.
                if ("H264".equalsIgnoreCase(videoCodecInfo2.name) && profileLevelId != null && profileLevelId.toLowerCase().startsWith("640c")) {
                    estHigh = true;
                    break;
                }
            }
            if (!estHigh) {
                // Put an H264 High profile entry first when the hardware decoder exists but none was advertised
                HashMap hashMap = new HashMap();
                hashMap.put("level-asymmetry-allowed", "1");
                hashMap.put("packetization-mode", "1");
                // 640c1f is profile 0x64 (High), constraint byte 0x0c and level 0x1f = 31, i.e.
                // level 3.1.
                hashMap.put("profile-level-id", "640c1f");
                LinkedHashSet linkedHashSet2 = new LinkedHashSet();
                linkedHashSet2.add(new VideoCodecInfo("H264", hashMap, new ArrayList()));
                // Adding the existing set after the new entry keeps insertion order, so the High
                // entry comes first in the returned array.
                linkedHashSet2.addAll(linkedHashSet);
                linkedHashSet = linkedHashSet2;
            }
        }
        return (VideoCodecInfo[]) linkedHashSet.toArray(new VideoCodecInfo[0]);
    }

    public VideoDecoder createDecoder(VideoCodecInfo videoCodecInfo) {
        VideoDecoder videoDecoder;
        VideoCodecMimeType videoCodecMimeType;
        // With both flags off, this factory behaves exactly like obychnaya.
        if (!this.malayaZaderzhka && !this.yavnyy) {
            return this.obychnaya.createDecoder(videoCodecInfo);
        }
        try {
            videoCodecMimeType = VideoCodecMimeType.valueOf(videoCodecInfo.getName());
        } catch (IllegalArgumentException e) {
            return this.obychnaya.createDecoder(videoCodecInfo);
        }
        MediaCodecInfo apparatnyy = najtiApparatnyy(videoCodecMimeType);
        if (apparatnyy != null) {
            // If no colour format is selected, 0 is passed to the decoder.
            Integer selectColorFormat = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, apparatnyy.getCapabilitiesForType(videoCodecMimeType.mimeType()));
            // The low-latency wrapper is used only when malayaZaderzhka is set. yavnyy on its own
            // gets the plain wrapper factory.
            videoDecoder = new AndroidVideoDecoder(this.malayaZaderzhka ? new ObertkaMalayaZaderzhka(this.zametka) : new MediaCodecWrapperFactoryImpl(), apparatnyy.getName(), videoCodecMimeType, selectColorFormat == null ? 0 : selectColorFormat.intValue(), this.egl);
        } else {
            videoDecoder = null;
        }
        // In yavnyy mode there is no software fallback, and null is returned when no hardware
        // decoder was found.
        if (this.yavnyy) {
            StringBuilder soobshchenie = new StringBuilder("распаковщик ЯВНЫЙ аппаратный, без отката: ").append(apparatnyy == null ? "НЕ НАЙДЕН для " + videoCodecMimeType.mimeType() : apparatnyy.getName());
            zapisat(soobshchenie.toString());
            return videoDecoder;
        }
        // The software factory is tried first. The platform software factory is used only when it
        // yields null.
        VideoDecoder zapasnoy = this.programmnaya.createDecoder(videoCodecInfo);
        if (zapasnoy == null) {
            zapasnoy = this.programmnayaSistemnaya.createDecoder(videoCodecInfo);
        }
        StringBuilder soobshchenie2 = new StringBuilder("распаковщик с ключами малой задержки: ").append(apparatnyy == null ? "аппаратного нет" : apparatnyy.getName()).append(zapasnoy == null ? ", запасного нет" : ", запасной программный на месте");
        zapisat(soobshchenie2.toString());
        if (!(videoDecoder == null || zapasnoy == null)) {
            // The hardware decoder is the primary and zapasnoy is the fallback.
            return new VideoDecoderFallback(zapasnoy, videoDecoder);
        }
        if (videoDecoder == null) {
            // This may return null when neither a hardware nor a fallback decoder exists.
            return zapasnoy;
        }
        return videoDecoder;
    }

    private static MediaCodecInfo najtiApparatnyy(VideoCodecMimeType videoCodecMimeType) {
        MediaCodecInfo[] codecInfos;
        try {
            // 0 selects the regular codec list. A failure to list codecs counts as no hardware
            // decoder.
            codecInfos = new MediaCodecList(0).getCodecInfos();
        } catch (RuntimeException e) {
            return null;
        }
        for (MediaCodecInfo mediaCodecInfo : codecInfos) {
            // This skips encoders, codecs without this MIME type, and codecs that are not hardware
            // accelerated. The first match in list order wins.
            if (!(mediaCodecInfo == null || mediaCodecInfo.isEncoder() || !MediaCodecUtils.codecSupportsType(mediaCodecInfo, videoCodecMimeType) || !MediaCodecUtils.isHardwareAccelerated(mediaCodecInfo))) {
                try {
                    // A codec whose capabilities query throws IllegalArgumentException is skipped
                    // instead of aborting the search.
                    if (MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, mediaCodecInfo.getCapabilitiesForType(videoCodecMimeType.mimeType())) != null) {
                        return mediaCodecInfo;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }
        return null;
    }

    private void zapisat(String str) {
        Zametka zametka2 = this.zametka;
        // Logging is optional; a null zametka silences it.
        if (zametka2 != null) {
            zametka2.zapisat(str);
        }
    }

    /**
     * This wrapper only adds keys in configure. Every other call goes straight to the real codec.
     */
    static final class ObertkaMalayaZaderzhka implements MediaCodecWrapperFactory {
        private final MediaCodecWrapperFactory nastoyashchaya = new MediaCodecWrapperFactoryImpl();
        private final Zametka zametka;

        ObertkaMalayaZaderzhka(Zametka zametka) {
            this.zametka = zametka;
        }

        public MediaCodecWrapper createByCodecName(String imya) throws IOException {
            MediaCodecWrapper kodek = this.nastoyashchaya.createByCodecName(imya);
            return new MediaCodecWrapper() {
                public void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto mediaCrypto, int i) {
                    // Keys must be set on the format before kodek.configure reads it. The caller's
                    // MediaFormat object is changed in place.
                    List klyuchi = ObertkaMalayaZaderzhka.dobavitKlyuchi(imya, mediaFormat);
                    if (ObertkaMalayaZaderzhka.this.zametka != null) {
                        ObertkaMalayaZaderzhka.this.zametka.zapisat("распаковщик " + imya + ": ключи малой задержки " + klyuchi);
                    }
                    kodek.configure(mediaFormat, surface, mediaCrypto, i);
                }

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

                public int dequeueInputBuffer(long j) {
                    return kodek.dequeueInputBuffer(j);
                }

                public void queueInputBuffer(int i, int i2, int i3, long j, int i4) {
                    kodek.queueInputBuffer(i, i2, i3, j, i4);
                }

                public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long j) {
                    return kodek.dequeueOutputBuffer(bufferInfo, j);
                }

                public void releaseOutputBuffer(int i, boolean z) {
                    kodek.releaseOutputBuffer(i, z);
                }

                public MediaFormat getInputFormat() {
                    return kodek.getInputFormat();
                }

                public MediaFormat getOutputFormat() {
                    return kodek.getOutputFormat();
                }

                public MediaFormat getOutputFormat(int i) {
                    return kodek.getOutputFormat(i);
                }

                public ByteBuffer getInputBuffer(int i) {
                    return kodek.getInputBuffer(i);
                }

                public ByteBuffer getOutputBuffer(int i) {
                    return kodek.getOutputBuffer(i);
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
            ArrayList arrayList = new ArrayList();
            String imyaMalymi = imya.toLowerCase();
            // The generic low-latency key is set only on API 30 and above.
            if (Build.VERSION.SDK_INT >= 30) {
                mediaFormat.setInteger("low-latency", 1);
                arrayList.add("low-latency");
            }
            // A priority of 0 requests realtime handling.
            mediaFormat.setInteger("priority", 0);
            arrayList.add("priority=0");
            // Prefixes are matched on the lowercased name. At most one vendor branch applies, and
            // other codecs get only the generic keys.
            if (imyaMalymi.startsWith("omx.mtk") || imyaMalymi.startsWith("c2.mtk")) {
                mediaFormat.setInteger("vdec-lowlatency", 1);
                arrayList.add("vdec-lowlatency");
            } else if (imyaMalymi.startsWith("omx.amlogic") || imyaMalymi.startsWith("c2.amlogic")) {
                mediaFormat.setInteger("vendor.low-latency.enable", 1);
                arrayList.add("vendor.low-latency.enable");
            } else if (imyaMalymi.startsWith("omx.qcom") || imyaMalymi.startsWith("c2.qti")) {
                mediaFormat.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
                mediaFormat.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
                // The list records a wildcard summary rather than each key, because it is used
                // only in the log line.
                arrayList.add("vendor.qti-ext-dec-*");
            } else if (imyaMalymi.startsWith("omx.exynos") || imyaMalymi.startsWith("c2.exynos")) {
                mediaFormat.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1);
                arrayList.add("vendor.rtc-ext-dec-low-latency.enable");
            } else if (imyaMalymi.startsWith("omx.hisi") || imyaMalymi.startsWith("c2.hisi")) {
                mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
                mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
                arrayList.add("vendor.hisi-ext-*");
            }
            return arrayList;
        }
    }
}
