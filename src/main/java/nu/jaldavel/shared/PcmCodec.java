package nu.jaldavel.shared;

/**
 * Conversion between interleaved little-/big-endian integer PCM byte buffers and per-channel
 * {@code double[]} samples in the codebase's [-1, 1] convention.
 *
 * <p>Normalization is symmetric: every integer format maps to a ±1.0 full scale using its own
 * magnitude (16-bit → /32768, 24-bit → /8388608, 32-bit → /2147483648). Full-scale positive
 * integers saturate to just below +1.0.
 *
 * <p>Encoding is plain rounding with saturation to the signed range; no dither is applied.
 *
 * <p>Layout: samples are interleaved frame-major — frames, each carrying
 * {@code encoding.bytesPerSample * channels.length} bytes, samples inside a frame ordered by
 * channel. {@code frameOffset} and {@code frameCount} are in frames, {@code byteOffset} is in
 * bytes.
 */
public final class PcmCodec {

    /**
     * A symmetric signed-integer PCM encoding.
     *
     * @param bytesPerSample stored width of one sample in a single channel (16/24/32 → 2/3/4 bytes)
     * @param magnitudeBits  full-scale magnitude as a bit count: 15 → ±32768, 23 → ±8388608, 31 →
     *                       ±2147483648.
     */
    public enum Encoding {
        /** 16-bit signed, ±32768 full scale. */
        PCM_16(2, 15),
        /** 24-bit signed, ±8388608 full scale. */
        PCM_24(3, 23),
        /** 32-bit signed, ±2147483648 full scale. */
        PCM_32(4, 31);

        /** Stored width of one sample in a single channel. */
        public final int bytesPerSample;

        /** Full-scale magnitude as a bit count (samples span {@code ±2^magnitudeBits}). */
        final int magnitudeBits;

        Encoding(int bytesPerSample, int magnitudeBits) {
            this.bytesPerSample = bytesPerSample;
            this.magnitudeBits = magnitudeBits;
        }
    }

    private PcmCodec() { }

    /** @return bytes one interleaved frame occupies: {@code encoding.bytesPerSample * channelCount}. */
    public static int bytesPerFrame(Encoding encoding, int channelCount) {
        if (encoding == null) {
            throw new IllegalArgumentException("encoding must not be null");
        }
        if (channelCount < 1) {
            throw new IllegalArgumentException("channelCount must be >= 1, got " + channelCount);
        }
        return encoding.bytesPerSample * channelCount;
    }

    /**
     * Decodes interleaved PCM in {@code bytes} into the given per-channel arrays.
     *
     * @param bytes            interleaved PCM bytes
     * @param byteOffset       offset of the first frame in {@code bytes}
     * @param encoding         sample encoding
     * @param bigEndian        byte order of multi-byte samples ({@code true} = most significant
     *                         byte first)
     * @param channels         destination per-channel arrays; {@code channels.length} is the
     *                         channel count
     * @param frameOffset      offset of the first destination frame in every channel array
     * @param frameCount       number of frames to decode
     * @throws IllegalArgumentException if any argument is null/negative, the channel arrays are
     *         empty, a channel array is shorter than {@code frameOffset + frameCount}, or
     *         {@code bytes} holds fewer than {@code frameCount * bytesPerFrame} bytes from
     *         {@code byteOffset}
     */
    public static void decode(byte[] bytes, int byteOffset, Encoding encoding, boolean bigEndian,
                              double[][] channels, int frameOffset, int frameCount) {
        int bytesPerFrame = checkArguments(bytes, byteOffset, encoding, channels,
                frameOffset, frameCount);
        final int channelCount = channels.length;
        final int bytesPerSample = encoding.bytesPerSample;
        final double fullScale = 1L << encoding.magnitudeBits;
        for (int frame = 0; frame < frameCount; frame++) {
            int frameStart = byteOffset + frame * bytesPerFrame;
            for (int c = 0; c < channelCount; c++) {
                int at = frameStart + c * bytesPerSample;
                int value = switch (encoding) {
                    case PCM_16 -> bigEndian
                            ? (bytes[at] << 8) | (bytes[at + 1] & 0xFF)
                            : (bytes[at + 1] << 8) | (bytes[at] & 0xFF);
                    case PCM_24 -> bigEndian
                            ? (bytes[at] << 16) | ((bytes[at + 1] & 0xFF) << 8) | (bytes[at + 2] & 0xFF)
                            : (bytes[at + 2] << 16) | ((bytes[at + 1] & 0xFF) << 8) | (bytes[at] & 0xFF);
                    case PCM_32 -> bigEndian
                            ? (bytes[at] << 24) | ((bytes[at + 1] & 0xFF) << 16)
                                    | ((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF)
                            : (bytes[at + 3] << 24) | ((bytes[at + 2] & 0xFF) << 16)
                                    | ((bytes[at + 1] & 0xFF) << 8) | (bytes[at] & 0xFF);
                };
                channels[c][frameOffset + frame] = value / fullScale;
            }
        }
    }

    /**
     * Encodes per-channel samples into interleaved PCM in {@code bytes}. Samples outside [-1, 1]
     * saturate to the encoding's signed range; rounding is to nearest.
     *
     * @param channels         source per-channel arrays; {@code channels.length} is the channel count
     * @param frameOffset      offset of the first source frame in every channel array
     * @param frameCount       number of frames to encode
     * @param encoding         sample encoding
     * @param bigEndian        byte order of multi-byte samples
     * @param bytes            destination interleaved byte buffer
     * @param byteOffset       offset of the first frame in {@code bytes}
     * @throws IllegalArgumentException if any argument is null/negative, the channel arrays are
     *         empty, a channel array holds fewer than {@code frameOffset + frameCount} samples, or
     *         {@code bytes} has fewer than {@code frameCount * bytesPerFrame} bytes from
     *         {@code byteOffset}
     */
    public static void encode(double[][] channels, int frameOffset, int frameCount,
                              Encoding encoding, boolean bigEndian, byte[] bytes, int byteOffset) {
        int bytesPerFrame = checkArguments(bytes, byteOffset, encoding, channels,
                frameOffset, frameCount);
        final int channelCount = channels.length;
        final int bytesPerSample = encoding.bytesPerSample;
        for (int frame = 0; frame < frameCount; frame++) {
            int frameStart = byteOffset + frame * bytesPerFrame;
            for (int c = 0; c < channelCount; c++) {
                int at = frameStart + c * bytesPerSample;
                int value = (int) quantize(channels[c][frameOffset + frame], encoding.magnitudeBits);
                switch (encoding) {
                    case PCM_16:
                        if (bigEndian) {
                            bytes[at] = (byte) (value >> 8);
                            bytes[at + 1] = (byte) value;
                        } else {
                            bytes[at] = (byte) value;
                            bytes[at + 1] = (byte) (value >> 8);
                        }
                        break;
                    case PCM_24:
                        if (bigEndian) {
                            bytes[at] = (byte) (value >> 16);
                            bytes[at + 1] = (byte) (value >> 8);
                            bytes[at + 2] = (byte) value;
                        } else {
                            bytes[at] = (byte) value;
                            bytes[at + 1] = (byte) (value >> 8);
                            bytes[at + 2] = (byte) (value >> 16);
                        }
                        break;
                    case PCM_32:
                        if (bigEndian) {
                            bytes[at] = (byte) (value >> 24);
                            bytes[at + 1] = (byte) (value >> 16);
                            bytes[at + 2] = (byte) (value >> 8);
                            bytes[at + 3] = (byte) value;
                        } else {
                            bytes[at] = (byte) value;
                            bytes[at + 1] = (byte) (value >> 8);
                            bytes[at + 2] = (byte) (value >> 16);
                            bytes[at + 3] = (byte) (value >> 24);
                        }
                        break;
                }
            }
        }
    }

    /** Rounds a full-scale sample to the nearest signed integer, saturating at the range ends. */
    static long quantize(double sample, int magnitudeBits) {
        long full = 1L << magnitudeBits;
        long rounded = Math.round(sample * full);
        return Math.max(-full, Math.min(full - 1, rounded));
    }

    /**
     * Validates the byte buffer and per-channel arrays against the frame window and encoding, and
     * returns {@code bytesPerFrame}. Messages name the offending quantities.
     */
    private static int checkArguments(byte[] bytes, int byteOffset, Encoding encoding,
                                      double[][] channels, int frameOffset, int frameCount) {
        if (bytes == null || encoding == null || channels == null) {
            throw new IllegalArgumentException("bytes, encoding, and channels must be non-null");
        }
        if (channels.length == 0) {
            throw new IllegalArgumentException("channels must be non-empty");
        }
        if (byteOffset < 0 || frameOffset < 0 || frameCount < 0) {
            throw new IllegalArgumentException("offsets and frameCount must be >= 0, got byteOffset="
                    + byteOffset + ", frameOffset=" + frameOffset + ", frameCount=" + frameCount);
        }
        for (int c = 0; c < channels.length; c++) {
            if (channels[c] == null) {
                throw new IllegalArgumentException("channel " + c + " is null");
            }
            if (channels[c].length - frameOffset < frameCount) {
                throw new IllegalArgumentException("channel " + c + " holds " + channels[c].length
                        + " frames; need frameOffset " + frameOffset + " + frameCount " + frameCount);
            }
        }
        long bytesPerFrame = (long) encoding.bytesPerSample * channels.length;
        if (bytes.length - byteOffset < bytesPerFrame * frameCount) {
            throw new IllegalArgumentException("byte buffer holds " + (bytes.length - byteOffset)
                    + " bytes from offset " + byteOffset + "; need " + (bytesPerFrame * frameCount));
        }
        return (int) bytesPerFrame;
    }
}
