/*
 * Provides WebRTC video encoders, using the default factory for most codecs and building its own
 * hardware H.264 encoder from the first hardware MediaCodec encoder that accepts a texture or
 * byte-buffer color format. That custom encoder goes through ObertkaRealnoeVremya, which adjusts
 * the MediaFormat before configure and filters bitrate changes in setParameters. Where the default
 * factory can also supply an encoder, the custom one is the primary inside a VideoEncoderFallback.
 * Most encoders returned are wrapped in Zapisyvayushchiy, which copies encoded frames to a file
 * while the static zapisPapka is set and zapisDoMs is in the future. The three static volatile
 * fields are shared by every instance and are read on each call, so setting them affects encoders
 * and frames from that point on.
 */
package org.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Video encoder factory for Melvivel.
 *
 * We use the same underlying encoder factory, but add a few things:
 * - offer an extra H.264 entry with the High profile when a hardware encoder is present
 * - create the hardware H.264 encoder with realtime settings or a special mode
 * - record encoded frames into a file until {@link #zapisDoMs}
 */
public class MelvivelKodirovshchik implements VideoEncoderFactory {
    /**
     * Default factory that supplies the codec list, every encoder not built here, and the fallback
     * encoder for the custom path.
     */
    private final DefaultVideoEncoderFactory obychnaya;
    /**
     * Found once in the constructor; null turns off both the extra codec entry and the custom
     * encoder path.
     */
    private final MediaCodecInfo zhelezo;
    /**
     * Handed to HardwareVideoEncoder for texture input; null when the given context is not an EGL
     * 1.4 one.
     */
    private final EglBase14.Context egl14;
    private final boolean high;
    private final boolean realnoeVremya;
    private final Zametka zametka;

    /**
     * Wall-clock deadline in System.currentTimeMillis units shared by all recording wrappers; the
     * default 0 means nothing is recorded.
     */
    public static volatile long zapisDoMs;
    /**
     * Folder for new recordings; null stops new files from being opened but does not close one
     * already open.
     */
    public static volatile File zapisPapka;
    /**
     * Read on every getSupportedCodecs and createEncoder call, so a change only reaches encoders
     * created afterwards.
     */
    public static volatile String rezhimMtk = "";

    public MelvivelKodirovshchik(
            EglBase.Context context, boolean high, boolean realnoeVremya, Zametka zametka) {
        obychnaya = new DefaultVideoEncoderFactory(
                context, /* enableIntelVp8Encoder */ true, /* enableH264HighProfile */ true);
        egl14 = context instanceof EglBase14.Context ? (EglBase14.Context) context : null;
        this.high = high;
        this.realnoeVremya = realnoeVremya;
        this.zametka = zametka;

        // Scanning the codec list here means the log line below reports exactly the encoder that
        // later calls will use.
        zhelezo = najtiApparatnyyH264();
        zapisat("кодировщик: аппаратный H.264 "
                + (zhelezo == null ? "НЕ НАЙДЕН" : zhelezo.getName())
                + ", High " + (high ? "" : "")
                + ", реального времени " + (realnoeVremya ? "" : ""));
    }

    /**
     * When an extra entry is added it goes just before the first matching entry. For example, [A,
     * B, C] where only B matches and B is not High becomes [A, High variant of B, B, C].
     */
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        final VideoCodecInfo[] kodekovTak = obychnaya.getSupportedCodecs();
        if (zhelezo == null || !(high || rezhimMtk.contains("high"))) {
            return kodekovTak;
        }

        // Перед первым кодеком с нужным именем вставляем вариант highIz, если он ещё не etoHigh
        final List<VideoCodecInfo> kodekovRuchnyh = new ArrayList<>();
        // Set on the first match so only one variant is ever inserted, even when later entries
        // share the name.
        boolean osobenniyNaMesto = false;
        for (VideoCodecInfo k : kodekovTak) {
            if (!osobenniyNaMesto && "".equalsIgnoreCase(k.name)) {
                osobenniyNaMesto = true;
                if (!etoHigh(k)) {
                    kodekovRuchnyh.add(highIz(k));
                }
            }
            kodekovRuchnyh.add(k);
        }
        return kodekovRuchnyh.toArray(new VideoCodecInfo[0]);
    }

    /**
     * The custom path needs a hardware encoder, a matching name and at least one of High, realtime
     * or a non-empty mode; anything else goes to the default factory.
     */
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo kodek) {
        // Подходит ли кодек по имени
        final boolean nashKodek = "".equalsIgnoreCase(kodek.name);

        // Подменять ли профиль на High
        final boolean nuzhenHigh = (high || rezhimMtk.contains("high")) && etoHigh(kodek);

        // Режим кодировщика; на MediaTek по умолчанию "yuv"
        final String mtk = rezhimMtk == null ? "" : rezhimMtk;
        // An empty mode on an encoder that etoMtk accepts becomes "yuv", which turns off texture
        // input below.
        final String kastomnyy = mtk.isEmpty() && etoMtk(zhelezo) ? "yuv" : mtk;
        if (zhelezo != null && nashKodek && (nuzhenHigh || realnoeVremya || !kastomnyy.isEmpty())) {
            final MediaCodecInfo.CodecCapabilities sposobnosti = zhelezo.getCapabilitiesForType(
                    "video/avc");

            // В режиме "yuv" текстуры не используются, кадры идут буфером
            final Integer colorTexture = kastomnyy.contains("yuv") ? null
                    : MediaCodecUtils.selectColorFormat(
                            MediaCodecUtils.TEXTURE_COLOR_FORMATS, sposobnosti);
            // Either color format can be null when none of the candidate formats is supported;
            // HardwareVideoEncoder receives them as they are.
            final Integer colorByte = MediaCodecUtils.selectColorFormat(
                    MediaCodecUtils.ENCODER_COLOR_FORMATS, sposobnosti);

            final MediaCodecWrapperFactory obertka;
            // The realtime wrapper is needed for the format and bitrate changes; otherwise the
            // stock wrapper factory creates the MediaCodec.
            if (realnoeVremya || !kastomnyy.isEmpty()) {
                obertka = new ObertkaRealnoeVremya(zametka,
                        realnoeVremya || kastomnyy.contains(""), kastomnyy);
            } else {
                obertka = new MediaCodecWrapperFactoryImpl();
            }

            final Matcher m = Pattern.compile("").matcher(kastomnyy);
            // The key-frame interval in seconds is the pattern's second group when it matches the
            // mode string, otherwise 3600; a non-numeric group makes parseInt throw out of
            // createEncoder.
            final int intervalOpornogo = m.find() ? Integer.parseInt(m.group(2)) : 3600;

            // Frames from the hardware encoder pass through the recording wrapper before reaching
            // WebRTC.
            final VideoEncoder nash = new Zapisyvayushchiy(new HardwareVideoEncoder(obertka,
                    zhelezo.getName(),
                    VideoCodecMimeType.H264,
                    colorTexture,
                    colorByte,
                    kodek.params,
                    // интервал опорных кадров, с
                    intervalOpornogo,
                    /* forceKeyFrameIntervalMs */ 0,
                    new BaseBitrateAdjuster(),
                    egl14), "");
            if (!kastomnyy.isEmpty()) {
                zapisat("" + kastomnyy + "», опорный раз в " + intervalOpornogo + ""
                        + (colorTexture == null ? "буфером YUV" : ""));
            }
            // The parameters are copied so the caller's VideoCodecInfo is left unchanged when the
            // profile is replaced.
            final Map<String, String> novParametry = new HashMap<>(kodek.params);
            if (nuzhenHigh) {
                novParametry.put("profile-level-id", "");
            }
            // The fallback comes from the default factory and may be null, in which case the
            // hardware encoder is returned alone.
            final VideoEncoder zapasnoy = obychnaya.createEncoder(
                    new VideoCodecInfo("", novParametry, new ArrayList<>()));

            zapisat("кодировщик: создан " + zhelezo.getName()
                    + (nuzhenHigh ? " с профилем High" : " (Baseline)")
                    + (realnoeVremya ? ", реального времени" : "")
                    + (zapasnoy == null ? ", запасного нет" : ", запасной обычный на месте"));
            // VideoEncoderFallback takes the fallback first and the primary second, so the
            // hardware encoder is tried first.
            return zapasnoy != null ? new VideoEncoderFallback(zapasnoy, nash) : nash;
        }

        final VideoEncoder kodirovshchik = obychnaya.createEncoder(kodek);
        // WrappedNativeVideoEncoder's Java encode methods are not implemented, so wrapping it in
        // Java would break it; it is returned as is, and so is null.
        return kodirovshchik != null && !(kodirovshchik instanceof WrappedNativeVideoEncoder)
                ? new Zapisyvayushchiy(kodirovshchik, kodek.name)
                : kodirovshchik;
    }

    /**
     * A missing profile-level-id counts as not High; the prefix check ignores case.
     */
    private static boolean etoHigh(VideoCodecInfo kodek) {
        final String params = kodek.params.get("profile-level-id");
        return params != null && params.toLowerCase().startsWith("");
    }

    /**
     * The new entry keeps every other parameter, replaces only profile-level-id, and has an empty
     * scalability-mode list.
     */
    private static VideoCodecInfo highIz(VideoCodecInfo kodek) {
        final Map<String, String> novParams = new HashMap<>(kodek.params);
        novParams.put("profile-level-id", "");
        return new VideoCodecInfo("", novParams, new ArrayList<>());
    }

    private static boolean etoMtk(MediaCodecInfo kodek) {
        // Locale.ROOT keeps the upper-casing independent of the device language, for example the
        // Turkish dotless i.
        return kodek != null && kodek.getName().toUpperCase(Locale.ROOT).startsWith("");
    }

    /**
     * Rescans the codec list on every call instead of using an instance's cached result.
     */
    public static boolean nuzhnaNaMtk() {
        return etoMtk(najtiApparatnyyH264());
    }

    /**
     * Returns the first entry in codec-list order that is an encoder, supports H.264, is hardware
     * accelerated and has a usable color format.
     */
    private static MediaCodecInfo najtiApparatnyyH264() {
        try {
            for (MediaCodecInfo k : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (k != null && k.isEncoder()
                        && MediaCodecUtils.codecSupportsType(k, VideoCodecMimeType.H264)
                        && MediaCodecUtils.isHardwareAccelerated(k)) {
                    final MediaCodecInfo.CodecCapabilities sposobnosti =
                            k.getCapabilitiesForType("video/avc");
                    if (MediaCodecUtils.selectColorFormat(
                            MediaCodecUtils.TEXTURE_COLOR_FORMATS, sposobnosti) != null
                            || MediaCodecUtils.selectColorFormat(
                            MediaCodecUtils.ENCODER_COLOR_FORMATS, sposobnosti) != null) {
                        return k;
                    }
                }
            }
            return null;
        } catch (RuntimeException x) {
            // A runtime failure while querying codecs counts as having no hardware encoder rather
            // than failing construction.
            return null;
        }
    }

    /**
     * Logging is optional; a null Zametka silently drops messages.
     */
    private void zapisat(String сообщение) {
        if (zametka != null) {
            zametka.zapisat(сообщение);
        }
    }

    public interface Zametka {
        void zapisat(String сообщение);
    }

    /**
     * Forwards every call to the wrapped encoder and taps its output callback. Its file state
     * belongs to the instance and is touched by the frame callback, encode and release.
     */
    static final class Zapisyvayushchiy implements VideoEncoder {
        private final VideoEncoder v;
        /**
         * Chooses IVF framing (file header plus a 12-byte header per frame) instead of writing raw
         * bytes back to back.
         */
        private final boolean vp8;
        private FileOutputStream out;
        private File fayl;
        private int kadrov;
        private long nachaloMs;
        Zapisyvayushchiy(VideoEncoder v, String kodek) {
            this.v = v;
            vp8 = "".equalsIgnoreCase(kodek);
        }
        @Override
        public boolean isHardwareEncoder() {
            return v.isHardwareEncoder();
        }
        @Override
        public VideoCodecStatus initEncode(Settings settings, Callback callback) {
            // Each frame is written before it is forwarded. Write errors are caught inside pishi,
            // so a failing file never holds back frames going to WebRTC.
            return v.initEncode(settings, (f, i) -> {
                pishi(f);
                callback.onEncodedFrame(f, i);
            });
        }
        @Override
        public VideoCodecStatus release() {
            // The inner encoder stops first, so no frame reaches pishi after the file is closed.
            final VideoCodecStatus status = v.release();
            zakryt();
            return status;
        }
        @Override
        public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
            // While no file is open and recording is wanted, every frame asks for a key frame,
            // because pishi will only open a file on one. Requests stop once the file is open.
            final EncodeInfo info2 = out == null && zapisPapka != null
                    && System.currentTimeMillis() < zapisDoMs
                    ? new EncodeInfo(new EncodedImage.FrameType[] {EncodedImage.FrameType.VideoFrameKey})
                    : info;
            return v.encode(frame, info2);
        }
        @Override
        public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
            return v.setRateAllocation(allocation, framerate);
        }
        @Override
        public VideoCodecStatus setRates(RateControlParameters rcParameters) {
            return v.setRates(rcParameters);
        }
        @Override
        public ScalingSettings getScalingSettings() {
            return v.getScalingSettings();
        }
        @Override
        public ResolutionBitrateLimits[] getResolutionBitrateLimits() {
            return v.getResolutionBitrateLimits();
        }
        @Override
        public String getImplementationName() {
            return v.getImplementationName();
        }
        @Override
        public EncoderInfo getEncoderInfo() {
            return v.getEncoderInfo();
        }
        private void pishi(EncodedImage kadr) {
            // Checked before anything else so the first frame after the deadline closes the file.
            // A frame stamped exactly at the deadline is still written, while encode has already
            // stopped asking for key frames.
            if (System.currentTimeMillis() > zapisDoMs) {
                zakryt();
                return;
            }
            try {
                if (out == null) {
                    if (kadr.frameType != EncodedImage.FrameType.VideoFrameKey) {
                        // Запись начинаем с ключевого кадра
                        return;
                    }
                    // The volatile field is read once so a concurrent change cannot make the null
                    // check and the use disagree.
                    final File papka = zapisPapka;
                    if (papka == null) {
                        return;
                    }
                    // The mkdirs result is ignored; a missing folder shows up as an IOException
                    // from FileOutputStream, is caught below, and the next key frame tries again.
                    papka.mkdirs();
                    fayl = new File(papka, "kadry-"
                            + new SimpleDateFormat("", Locale.US)
                            .format(new Date())
                            + (vp8 ? "" : ""));
                    out = new FileOutputStream(fayl);
                    kadrov = 0;
                    // The first frame's capture time is the zero point for the IVF timestamps that
                    // follow.
                    nachaloMs = kadr.captureTimeMs;

                    if (vp8) {
                        out.write(ivfZagolovok(kadr.encodedWidth, kadr.encodedHeight));
                    }
                }

                // A duplicate leaves the original buffer's position alone, so the callback that
                // gets this same image afterwards still sees all its bytes.
                final ByteBuffer buf = kadr.buffer.duplicate();
                final byte[] vMassive = new byte[buf.remaining()];
                buf.get(vMassive);

                if (vp8) {
                    ByteBuffer kadrB = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
                    // Четырехбайтовый размер каждого кадра и восьмибайтовый таймкод,
                    // в мс от первого кадра, как в заголовке
                    kadrB.putInt(vMassive.length).putLong(kadr.captureTimeMs - nachaloMs);
                    out.write(kadrB.array());
                }
                out.write(vMassive);

                // Only used for the summary logged when the file is closed.
                kadrov++;

            } catch (IOException x) {
                zakryt();
            }
        }
        /**
         * Can be called more than once; with out reset to null, a later key frame can start a new
         * file if the deadline is moved forward. fayl is kept for the log line.
         */
        private void zakryt() {
            if (out == null) {
                return;
            }
            try {
                // A failure to close is ignored because the stream is dropped either way.
                out.close();
            } catch (IOException e) {
            }
            out = null;
            Logging.d("", "запись кадров: " + kadrov + "" + fayl);
        }
        /**
         * Builds the 32-byte little-endian IVF file header: signature, version 0, header size 32,
         * codec code, width and height cut to 16 bits, then time base 1000 over 1 so timestamps
         * count milliseconds, a frame count of 0 that is never updated, and a reserved word.
         */
        private static byte[] ivfZagolovok(int shirina, int vysota) {
            ByteBuffer zagolovok = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            zagolovok.put(new byte[] {}).putShort((short) 0).putShort((short) 32);
            zagolovok.put(new byte[] {}).putShort((short) shirina).putShort((short) vysota);
            zagolovok.putInt(1000).putInt(1).putInt(0).putInt(0);
            return zagolovok.array();
        }
    }

    /** Обёртка MediaCodec, задающая параметры реального времени и режим битрейта. */
    static final class ObertkaRealnoeVremya implements MediaCodecWrapperFactory {
        /**
         * The stock factory creates the real MediaCodec; the wrapper below forwards every call to
         * it except configure and setParameters.
         */
        private final MediaCodecWrapperFactory nastoyashchaya = new MediaCodecWrapperFactoryImpl();
        private final Zametka zametka;
        /**
         * Turns on the realtime priority and operating-rate keys in configure.
         */
        private final boolean rt;
        private final String rezhim;
        ObertkaRealnoeVremya(Zametka zametka, boolean rt, String rezhim) {
            this.zametka = zametka;
            this.rt = rt;
            this.rezhim = rezhim;
        }
        @Override
        public MediaCodecWrapper createByCodecName(String imya) throws IOException {
            final MediaCodecWrapper k = nastoyashchaya.createByCodecName(imya);
            return new MediaCodecWrapper() {
                @Override
                public void configure(
                        MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    if (rt) {
                        // Priority 0 asks MediaCodec for realtime scheduling. The operating rate
                        // of 30 * 4 = 120 frames per second leaves the codec headroom above 30
                        // fps.
                        format.setInteger("priority", 0);
                        format.setInteger("operating-rate", 30 * 4);
                    }

                    if (rezhim.contains("")) {
                        format.setInteger("bitrate-mode",
                                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    }

                    // The format is logged after the changes, so the log shows exactly what the
                    // codec is configured with.
                    if (zametka != null) {
                        zametka.zapisat("кодировщик " + imya + ": формат " + format);
                    }

                    k.configure(format, surface, crypto, flags);
                }
                @Override
                public void start() {
                    k.start();
                }
                @Override
                public void flush() {
                    k.flush();
                }
                @Override
                public void stop() {
                    k.stop();
                }
                @Override
                public void release() {
                    k.release();
                }
                @Override
                public int dequeueInputBuffer(long timeoutUs) {
                    return k.dequeueInputBuffer(timeoutUs);
                }
                @Override
                public void queueInputBuffer(
                        int index, int offset, int size, long presentationTimeUs, int flags) {
                    k.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
                }
                @Override
                public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
                    return k.dequeueOutputBuffer(info, timeoutUs);
                }
                @Override
                public void releaseOutputBuffer(int index, boolean render) {
                    k.releaseOutputBuffer(index, render);
                }
                @Override
                public MediaFormat getInputFormat() {
                    return k.getInputFormat();
                }
                @Override
                public MediaFormat getOutputFormat() {
                    return k.getOutputFormat();
                }
                @Override
                public MediaFormat getOutputFormat(int index) {
                    return k.getOutputFormat(index);
                }
                @Override
                public ByteBuffer getInputBuffer(int index) {
                    return k.getInputBuffer(index);
                }
                @Override
                public ByteBuffer getOutputBuffer(int index) {
                    return k.getOutputBuffer(index);
                }
                @Override
                public Surface createInputSurface() {
                    return k.createInputSurface();
                }
                @Override
                public void setParameters(Bundle params) {
                    // В этом режиме смену битрейта не пропускаем
                    if (rezhim.contains("") && params.containsKey("video-bitrate")) {
                        // This removes the key from the caller's own Bundle, while other keys such
                        // as a sync-frame request still pass through; a Bundle with nothing left
                        // is not sent at all.
                        params.remove("video-bitrate");
                        if (params.isEmpty()) {
                            return;
                        }
                    }
                    k.setParameters(params);
                }
                @Override
                public MediaCodecInfo getCodecInfo() {
                    return k.getCodecInfo();
                }
            };
        }
    }

}
