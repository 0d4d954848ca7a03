package nu.jaldavel.firdesign.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import nu.jaldavel.shared.FIRError;

/**
 * Impulse-file export.
 *
 * <p>The format families are a sealed {@link ExportFormat}: {@link ExportFormat.Wav} carries the
 * {@link WAVEncoding}, {@link ExportFormat.Raw} the {@link RawEncoding}, {@link ExportFormat.Text} nothing.
 * The WAV writer produces a RIFF chunk with a fmt chunk, little-endian; float→int conversion rounds
 * half away from zero with clamping.
 */
public final class ImpulseExport {

    private ImpulseExport() {}

    /** Numeric format of a .wav impulse file. */
    public enum WAVEncoding {
        FLOAT32, INT16, INT24;

        /** Bits per sample of one channel. */
        int bitsPerSample() {
            return switch (this) {
                case FLOAT32 -> 32;
                case INT16 -> 16;
                case INT24 -> 24;
            };
        }

        /** IEEE-float fmt chunk when true, integer PCM otherwise. */
        boolean isFloat() {
            return this == FLOAT32;
        }
    }

    /** Sample format of a headerless raw file. */
    public enum RawEncoding {
        FLOAT32, FLOAT64
    }

    /** One channel or two; both channels receive the same impulse. */
    public enum ExportChannels {
        MONO, STEREO;

        /** Interleaved channel count. */
        int count() {
            return this == STEREO ? 2 : 1;
        }
    }

    /**
     * The format family and its encoding. The {@link Text} family ignores the channel choice.
     */
    public sealed interface ExportFormat permits ExportFormat.Wav, ExportFormat.Raw, ExportFormat.Text {
        /** {@code .wav} — RIFF container with sample rate, 1–2 channels. */
        record Wav(WAVEncoding encoding) implements ExportFormat { }

        /** {@code .bin} — headerless samples, 1–2 channels. */
        record Raw(RawEncoding encoding) implements ExportFormat { }

        /** {@code .txt} — ASCII, one value per line in {@code %.10e} format, mono. */
        record Text() implements ExportFormat { }

        static ExportFormat wav(WAVEncoding encoding) {
            return new Wav(encoding);
        }

        static ExportFormat raw(RawEncoding encoding) {
            return new Raw(encoding);
        }

        static ExportFormat text() {
            return new Text();
        }

        /** The file extension for this format, without the dot. */
        default String fileExtension() {
            return switch (this) {
                case Wav ignored -> "wav";
                case Raw ignored -> "bin";
                case Text ignored -> "txt";
            };
        }

        /** True for WAV with an integer PCM encoding. */
        default boolean isIntegerPCM() {
            return this instanceof Wav w && !w.encoding().isFloat();
        }

        /** True for .wav (the file stores the sample rate), false otherwise. */
        default boolean carriesSampleRate() {
            return this instanceof Wav;
        }
    }

    /**
     * Write {@code impulse} to {@code path} in the given format. IO failure throws the
     * {@link FIRError} from {@code fileWriteFailed} naming the target file.
     *
     * @param channels the channel choice for .wav and raw output
     */
    public static void write(float[] impulse, ExportFormat format, ExportChannels channels, double sampleRate, Path path) {
        // Refuse non-finite samples before anything is written
        for (final float v : impulse) {
            if (!Float.isFinite(v)) {
                throw FIRError.nonFiniteImpulse();
            }
        }
        // The whole file is built in memory first, so encoding finishes before the file is opened.
        final byte[] data = switch (format) {
            case ExportFormat.Wav w -> wavData(impulse, sampleRate, w.encoding(), channels);
            case ExportFormat.Raw r -> rawData(impulse, r.encoding(), channels);
            case ExportFormat.Text ignored -> textData(impulse);
        };
        try {
            Files.write(path, data);
        } catch (IOException e) {
            // The error names only the file name, not the full path.
            throw FIRError.fileWriteFailed(path.getFileName().toString());
        }
    }

    /** RIFF/WAVE bytes (fmt 16, format code 3 for float / 1 for PCM, data last). */
    static byte[] wavData(float[] impulse, double sampleRate, WAVEncoding encoding, ExportChannels channels) {
        final int numChannels = channels.count();
        final int bytesPerSample = encoding.bitsPerSample() / 8;
        final int blockAlign = numChannels * bytesPerSample;
        // RIFF size fields are unsigned 32-bit, so the stored data size saturates at 4294967295.
        final long dataSize = clampUInt32((long) impulse.length * blockAlign);
        // The rate is rounded to whole Hz and is never below 1. For example, 44100.4 becomes
        // 44100, and 0 becomes 1.
        final long sr = clampUInt32(Math.max(1L, Math.round(sampleRate)));

        final var data = new ByteArrayOutputStream(44 + (int) dataSize);
        data.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // 36 covers "WAVE" (4), the fmt chunk header and body (8 + 16), and the data chunk header
        // (8). With the 8-byte RIFF header, the samples start at byte 44.
        appendLE32(data, 36L + dataSize); // RIFF size: everything after this header
        data.writeBytes("WAVE".getBytes(StandardCharsets.US_ASCII));
        data.writeBytes("fmt ".getBytes(StandardCharsets.US_ASCII));
        // The fmt body is the 16-byte form with no extension size field, for float as well as PCM.
        appendLE32(data, 16L);
        appendLE16(data, encoding.isFloat() ? 3 : 1); // WAVE_FORMAT_IEEE_FLOAT : WAVE_FORMAT_PCM
        appendLE16(data, numChannels);
        appendLE32(data, sr);
        // Byte rate = rate × blockAlign. For example, 48000 Hz stereo INT24 gives blockAlign 6 and
        // 288000 bytes/s.
        appendLE32(data, (sr * blockAlign) & 0xFFFFFFFFL);
        appendLE16(data, blockAlign);
        appendLE16(data, encoding.bitsPerSample());
        data.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        appendLE32(data, dataSize);
        // Interleaved samples, one per channel; stereo carries the mono impulse on both channels
        for (final float sample : impulse) {
            for (int c = 0; c < numChannels; c++) {
                appendWAVSample(data, sample, encoding);
            }
        }
        return data.toByteArray();
    }

    private static void appendWAVSample(ByteArrayOutputStream data, float value, WAVEncoding encoding) {
        switch (encoding) {
            // The float's IEEE-754 bits are written as-is, low byte first.
            case FLOAT32 -> appendLE32(data, Integer.toUnsignedLong(Float.floatToIntBits(value)));
            case INT16 -> {
                // Samples beyond full scale saturate at ±1 before scaling. Scaling by 32767 maps
                // ±1 to ±32767, and 0.5 becomes 16383.5, which rounds to 16384.
                final double v = Math.min(Math.max(value, -1.0f), 1.0f);
                final int s = (int) clampLong(roundHalfAwayFromZero(v * 32767.0), -32768, 32767);
                appendLE16(data, s & 0xFFFF);
            }
            case INT24 -> {
                final double v = Math.min(Math.max(value, -1.0f), 1.0f);
                // 24-bit samples are three little-endian bytes of the two's-complement value. For
                // example, -1.0 gives -8388607, written as 0x01 0x00 0x80.
                final long s = clampLong(roundHalfAwayFromZero(v * 8_388_607.0), -8_388_608L, 8_388_607L);
                data.write((int) (s & 0xFF));
                data.write((int) ((s >> 8) & 0xFF));
                data.write((int) ((s >> 16) & 0xFF));
            }
        }
    }

    /** Headerless bytes: interleaved samples in the chosen numeric format (no container fields). */
    static byte[] rawData(float[] impulse, RawEncoding encoding, ExportChannels channels) {
        final int numChannels = channels.count();
        final int bytesPerSample = encoding == RawEncoding.FLOAT64 ? 8 : 4;
        final var data = new ByteArrayOutputStream(impulse.length * numChannels * bytesPerSample);
        for (final float sample : impulse) {
            for (int c = 0; c < numChannels; c++) {
                switch (encoding) {
                    case FLOAT32 -> appendLE32(data, Integer.toUnsignedLong(Float.floatToIntBits(sample)));
                    // Widening float to double is exact, so FLOAT64 holds the same values as
                    // FLOAT32.
                    case FLOAT64 -> appendLE64(data, Double.doubleToLongBits(sample));
                }
            }
        }
        return data.toByteArray();
    }

    /** UTF-8 bytes: one value per line in {@code %.10e} format. */
    static byte[] textData(float[] impulse) {
        final var sb = new StringBuilder();
        for (int i = 0; i < impulse.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            // Locale.ROOT keeps '.' as the decimal mark under any default locale. For example, 0.5
            // is written as 5.0000000000e-01.
            sb.append(String.format(Locale.ROOT, "%.10e", impulse[i]));
        }
        // Every line, the last included, ends in '\n'. An empty impulse gives a single newline.
        sb.append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendLE16(ByteArrayOutputStream data, int value) {
        data.write(value & 0xFF);
        // Only the low 16 bits of value are written.
        data.write((value >> 8) & 0xFF);
    }

    private static void appendLE32(ByteArrayOutputStream data, long value) {
        data.write((int) (value & 0xFF));
        data.write((int) ((value >> 8) & 0xFF));
        data.write((int) ((value >> 16) & 0xFF));
        data.write((int) ((value >> 24) & 0xFF));
    }

    private static void appendLE64(ByteArrayOutputStream data, long value) {
        for (int shift = 0; shift <= 56; shift += 8) {
            data.write((int) ((value >> shift) & 0xFF));
        }
    }

    private static long clampUInt32(long v) {
        if (v < 0L) return 0L;
        return Math.min(v, 4_294_967_295L);
    }

    private static long clampLong(long v, long lo, long hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    /** Rounds half away from zero. */
    private static long roundHalfAwayFromZero(double v) {
        // For example, 2.5 becomes 3 and -2.5 becomes -3, where Math.round would give -2.
        return (long) (v < 0 ? Math.ceil(v - 0.5) : Math.floor(v + 0.5));
    }
}
