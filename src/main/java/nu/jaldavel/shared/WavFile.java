package nu.jaldavel.shared;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An uncompressed {@code RIFF WAVE} file, read and written without any library: the whole
 * format this tool needs is one 12-byte header, a few chunks, and raw interleaved samples.
 *
 * <p>Reading accepts 16/24/32-bit PCM and 32-bit IEEE float. Everything else (µ-law, ADPCM,
 * 64-bit float, RF64 containers) is rejected with an error that names what it found.
 *
 * <p>Samples are surfaced as doubles; {@link #write} encodes them back into the chosen format.
 */
public record WavFile(double[][] channels, int sampleRate, SampleFormat format) {

    /** The four encodings this tool reads and writes. */
    public enum SampleFormat {
        PCM_16(2, false, "16-bit PCM"),
        PCM_24(3, false, "24-bit PCM"),
        PCM_32(4, false, "32-bit PCM"),
        FLOAT_32(4, true, "32-bit float");

        final int bytesPerSample;
        final boolean isFloat;
        private final String label;

        SampleFormat(int bytesPerSample, boolean isFloat, String label) {
            this.bytesPerSample = bytesPerSample;
            this.isFloat = isFloat;
            this.label = label;
        }

        public String label() { return label; }
    }

    private static final String SUPPORTED_ENCODINGS = "16/24/32-bit integer PCM and 32-bit float";

    private static final int FORMAT_PCM = 0x0001;
    private static final int FORMAT_IEEE_FLOAT = 0x0003;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    public WavFile {
        validateChannels(channels);
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate must be > 0, got " + sampleRate);
        }
        if (format == null) throw new IllegalArgumentException("format must not be null");
    }

    public int frameCount() { return channels[0].length; }

    public int channelCount() { return channels.length; }

    /**
     * Thrown when a file is not a readable WAV. Carries a short {@link #reason()} so a caller
     * can show a grouped one-liner instead of the full message, and — for an
     * encoding/container the tool does not support — the name of that format.
     */
    public static final class WavException extends RuntimeException {
        private final String reason;
        private final String unsupportedFormat;

        WavException(String fileName, String reason) {
            this(fileName, reason, null);
        }

        private WavException(String fileName, String reason, String unsupportedFormat) {
            super("Not a readable WAV file \"" + fileName + "\": " + reason + ".");
            this.reason = reason;
            this.unsupportedFormat = unsupportedFormat;
        }

        static WavException unsupported(String fileName, String encoding) {
            return new WavException(fileName,
                    encoding + " samples are not supported (" + SUPPORTED_ENCODINGS + " are)",
                    encoding);
        }

        static WavException unsupportedContainer(String fileName, String container) {
            return new WavException(fileName,
                    "the " + container + " container is not supported (plain RIFF WAV is)",
                    container);
        }

        /** The short cause without the "Not a readable WAV file …" framing. */
        public String reason() { return reason; }

        /**
         * The name of the unsupported format this file declares (e.g. "A-law", "24-bit float"),
         * or {@code null} when the file was not in an unsupported encoding (a malformed file).
         */
        public String unsupportedFormat() { return unsupportedFormat; }
    }

    public static WavFile read(Path path) {
        String name = path.getFileName().toString();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            throw FIRError.fileReadFailed(name);
        }
        return parse(bytes, name);
    }

    public static void write(Path path, double[][] channels, int sampleRate, SampleFormat format) {
        validateChannels(channels);
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate must be > 0, got " + sampleRate);
        }
        if (format == null) throw new IllegalArgumentException("format must not be null");
        // Refuse to persist a corrupt capture: every sample must be finite.
        for (int c = 0; c < channels.length; c++) {
            for (int i = 0; i < channels[c].length; i++) {
                if (!Double.isFinite(channels[c][i])) {
                    throw new IllegalArgumentException("channel " + c + " sample " + i
                            + " is not finite (" + channels[c][i] + ") — refusing to write a corrupt capture");
                }
            }
        }
        byte[] bytes = encode(channels, sampleRate, format);
        try {
            Files.write(path, bytes);
        } catch (IOException e) {
            throw FIRError.fileWriteFailed(path.getFileName().toString());
        }
    }

    // --- reader ---------------------------------------------------------------------------

    private static WavFile parse(byte[] bytes, String name) {
        if (bytes.length < 12) {
            throw new WavException(name, "only " + bytes.length + " bytes — no RIFF header");
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        String container = fourCC(buf, 0);
        if ("RF64".equals(container) || "BW64".equals(container)) {
            throw WavException.unsupportedContainer(name, container);
        }
        if (!"RIFF".equals(container)) {
            throw new WavException(name, "missing RIFF signature");
        }
        if (!"WAVE".equals(fourCC(buf, 8))) {
            throw new WavException(name, "RIFF form type is not WAVE");
        }

        int formatCode = -1, channelCount = 0, blockAlign = 0, bitsPerSample = 0;
        long rate = 0;
        int dataOffset = -1, dataSize = -1;

        int pos = 12;
        while (pos + 8 <= bytes.length && (formatCode < 0 || dataOffset < 0)) {
            String id = fourCC(buf, pos);
            long size = buf.getInt(pos + 4) & 0xFFFFFFFFL;
            int body = pos + 8;
            if (size > bytes.length - body) {
                if (!"data".equals(id)) {
                    throw new WavException(name, "chunk \"" + id + "\" claims " + size
                            + " bytes but only " + (bytes.length - body) + " remain");
                }
                // An over-long data chunk is a truncated capture: recover every complete
                // sample frame actually on disk.
                size = bytes.length - body;
            }
            switch (id) {
                case "fmt " -> {
                    if (size < 16) {
                        throw new WavException(name, "fmt chunk is " + size + " bytes; need at least 16");
                    }
                    formatCode = buf.getShort(body) & 0xFFFF;
                    channelCount = buf.getShort(body + 2) & 0xFFFF;
                    rate = buf.getInt(body + 4) & 0xFFFFFFFFL;
                    blockAlign = buf.getShort(body + 12) & 0xFFFF;
                    bitsPerSample = buf.getShort(body + 14) & 0xFFFF;
                    if (formatCode == FORMAT_EXTENSIBLE) {
                        if (size < 40) {
                            throw new WavException(name, "extensible fmt chunk is " + size
                                    + " bytes; need at least 40");
                        }
                        formatCode = buf.getShort(body + 24) & 0xFFFF; // trust the GUID's first field
                    }
                }
                case "data" -> { dataOffset = body; dataSize = (int) size; }
                default -> { } // fact, LIST, bext, id3 … carry nothing the numbers care about
            }
            // RIFF pads odd-length chunks with one byte; next() decides whether that pad
            // byte is really there.
            pos = next(buf, bytes.length, body + (int) size, (size & 1L) != 0);
        }
        if (formatCode < 0) throw new WavException(name, "no fmt chunk");
        if (dataOffset < 0) throw new WavException(name, "no data chunk");
        if (channelCount < 1) {
            throw new WavException(name, "fmt declares " + channelCount + " channels");
        }
        if (rate < 1 || rate > Integer.MAX_VALUE) {
            throw new WavException(name, "fmt declares sample rate " + rate);
        }

        SampleFormat format = switch (formatCode) {
            case FORMAT_PCM -> switch (bitsPerSample) {
                case 16 -> SampleFormat.PCM_16;
                case 24 -> SampleFormat.PCM_24;
                case 32 -> SampleFormat.PCM_32;
                default -> throw WavException.unsupported(name, bitsPerSample + "-bit integer PCM");
            };
            case FORMAT_IEEE_FLOAT -> {
                if (bitsPerSample != 32) {
                    throw WavException.unsupported(name, bitsPerSample + "-bit float");
                }
                yield SampleFormat.FLOAT_32;
            }
            default -> throw WavException.unsupported(name, codecName(formatCode));
        };

        // A block align wider than the canonical geometry (e.g. 32-bit slots carrying 24-bit
        // samples) is reported as an unsupported encoding; any other mismatch is a malformed
        // block align and is named numerically.
        int frameBytes = format.bytesPerSample * channelCount;
        if (blockAlign != frameBytes) {
            int slotBytes = (blockAlign % channelCount == 0) ? blockAlign / channelCount : 0;
            if (slotBytes > format.bytesPerSample) {
                throw WavException.unsupported(name,
                        bitsPerSample + "-in-" + (slotBytes * 8) + "-bit "
                                + (format.isFloat ? "float" : "integer PCM"));
            }
            throw new WavException(name, "fmt declares a block align of " + blockAlign
                    + " bytes, but " + channelCount + " channel(s) of " + bitsPerSample
                    + "-bit samples take " + frameBytes);
        }
        int frames = dataSize / frameBytes;
        if (frames == 0) {
            throw new WavException(name, "the data chunk holds no complete sample frame");
        }

        double[][] channels = new double[channelCount][frames];
        if (format == SampleFormat.FLOAT_32) {
            for (int i = 0; i < frames; i++) {
                int o = dataOffset + i * frameBytes;
                for (int c = 0; c < channelCount; c++) {
                    channels[c][i] = buf.getFloat(o + c * 4);
                }
            }
        } else {
            PcmCodec.decode(bytes, dataOffset, pcmEncoding(format), false, channels, 0, frames);
        }
        return new WavFile(channels, (int) rate, format);
    }

    /**
     * The offset of the chunk after this one. An odd-sized chunk is normally followed by one
     * pad byte; it is treated as unpadded only when the padded position does not hold a
     * printable chunk id while the unpadded one does.
     */
    private static int next(ByteBuffer buf, int length, int end, boolean odd) {
        if (!odd) {
            return end;
        }
        int padded = end + 1;
        if (padded + 4 <= length && !isChunkId(buf, padded) && isChunkId(buf, end)) {
            return end;
        }
        return padded;
    }

    /** Four bytes of printable ASCII, as every RIFF chunk id is. */
    private static boolean isChunkId(ByteBuffer buf, int at) {
        for (int i = 0; i < 4; i++) {
            int b = buf.get(at + i) & 0xFF;
            if (b < 0x20 || b > 0x7E) {
                return false;
            }
        }
        return true;
    }

    // --- writer ---------------------------------------------------------------------------

    /**
     * Standard interleaved PCM/float WAV. Float files carry a {@code fact} chunk holding the
     * frame count and an 18-byte {@code fmt} chunk; integer files use the plain 16-byte
     * {@code fmt} chunk and no {@code fact}.
     */
    private static byte[] encode(double[][] channels, int sampleRate, SampleFormat format) {
        int channelCount = channels.length;
        int frames = channels[0].length;
        int frameBytes = format.bytesPerSample * channelCount;
        long dataSize = (long) frames * frameBytes;
        boolean fact = format.isFloat;
        // fmt body 16 for integer PCM; 18 (cbSize = 0) for float.
        int fmtSize = format.isFloat ? 18 : 16;
        long riffBody = 4 + (8 + fmtSize)            // "WAVE" + fmt chunk
                + (fact ? 12 : 0)                     // fact chunk: id + size + frame count
                + 8 + dataSize + (dataSize & 1);      // data chunk + pad byte when odd
        if (riffBody + 8 > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "capture too large for a WAV file: " + (riffBody + 8) + " bytes");
        }

        ByteBuffer buf = ByteBuffer.allocate((int) (riffBody + 8)).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        buf.putInt((int) riffBody);
        buf.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buf.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        buf.putInt(fmtSize);
        buf.putShort((short) (format.isFloat ? FORMAT_IEEE_FLOAT : FORMAT_PCM));
        buf.putShort((short) channelCount);
        buf.putInt(sampleRate);
        buf.putInt(sampleRate * frameBytes);   // byte rate
        buf.putShort((short) frameBytes);      // block align
        buf.putShort((short) (format.bytesPerSample * 8));
        if (format.isFloat) {
            buf.putShort((short) 0);           // cbSize
        }
        if (fact) {
            buf.put("fact".getBytes(StandardCharsets.US_ASCII));
            buf.putInt(4);
            buf.putInt(frames);                // frame count
        }
        buf.put("data".getBytes(StandardCharsets.US_ASCII));
        buf.putInt((int) dataSize);

        if (format == SampleFormat.FLOAT_32) {
            for (int i = 0; i < frames; i++) {
                for (double[] channel : channels) {
                    buf.putFloat((float) channel[i]);
                }
            }
        } else {
            PcmCodec.encode(channels, 0, frames, pcmEncoding(format), false,
                    buf.array(), buf.position());
            buf.position(buf.position() + (int) dataSize);
        }
        if ((dataSize & 1) != 0) {
            buf.put((byte) 0); // chunk padding
        }
        return buf.array();
    }

    private static String codecName(int formatCode) {
        return switch (formatCode) {
            case 0x0006 -> "A-law";
            case 0x0007 -> "\u00b5-law";
            case 0x0002 -> "Microsoft ADPCM";
            case 0x0011 -> "IMA ADPCM";
            case 0x0055 -> "MPEG Layer 3";
            default -> "format code 0x" + Integer.toHexString(formatCode);
        };
    }

    private static PcmCodec.Encoding pcmEncoding(SampleFormat format) {
        return switch (format) {
            case PCM_16 -> PcmCodec.Encoding.PCM_16;
            case PCM_24 -> PcmCodec.Encoding.PCM_24;
            case PCM_32 -> PcmCodec.Encoding.PCM_32;
            case FLOAT_32 -> throw new IllegalArgumentException("float32 is not integer PCM");
        };
    }

    // --- shared helpers ---------------------------------------------------------------------

    private static void validateChannels(double[][] channels) {
        if (channels == null || channels.length == 0) {
            throw new IllegalArgumentException("channels must be non-empty");
        }
        int frames = -1;
        for (int c = 0; c < channels.length; c++) {
            if (channels[c] == null || channels[c].length == 0) {
                throw new IllegalArgumentException("channel " + c + " must be non-empty");
            }
            if (frames < 0) {
                frames = channels[c].length;
            } else if (channels[c].length != frames) {
                throw new IllegalArgumentException("channel " + c + " has " + channels[c].length
                        + " frames; channel 0 has " + frames);
            }
        }
    }

    private static String fourCC(ByteBuffer buf, int at) {
        return new String(new byte[]{
                buf.get(at), buf.get(at + 1), buf.get(at + 2), buf.get(at + 3)
        }, StandardCharsets.US_ASCII);
    }
}
