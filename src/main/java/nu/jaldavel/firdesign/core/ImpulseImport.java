package nu.jaldavel.firdesign.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nu.jaldavel.shared.FIRError;
import nu.jaldavel.shared.WavFile;

/**
 * Reads an impulse response out of a text coefficient file or a WAV file.
 *
 * <p>In a <b>text file</b>, remark lines and non-numeric lines before the data are skipped, and a
 * non-numeric line after the data began is refused. The <b>layout</b> — one value per line, an index
 * plus a value, or a flat list — is read from the data rather than assumed. A <b>WAV</b> keeps its
 * channels apart, and an unsupported format or an implausible sample rate is named.
 */
public final class ImpulseImport
{
    /** Advice given when a WAV's format is not supported. */
    private static final String WAV_ADVICE =
        "export the filter as 32-bit float or 16/24-bit PCM WAV";

    /** Below this sample rate a WAV is not taken as an audio filter. */
    public static final int MIN_WAV_SAMPLE_RATE = 8000;

    /** The most a filter file may weigh before it is refused unread. */
    public static final long MAX_FILE_BYTES = 64L * 1024 * 1024;

    private ImpulseImport() {}

    /** The data's layout, as it was found. */
    public enum Layout { ONE_PER_LINE, INDEX_AND_VALUE, FLAT_LIST }

    /** A text impulse, read. */
    public record TextRead(float[] taps, Layout layout, int skippedLines) {}

    /** A WAV impulse, read. Channels are kept apart, never averaged. */
    public record WavRead(float[][] channels, int sampleRate, String encoding)
    {
        public int channelCount()
        {
            return channels.length;
        }

        /** Whether every channel equals the first, sample for sample. */
        public boolean channelsIdentical()
        {
            // Starts at 1 and compares with channel 0, so one channel, or none, counts as
            // identical without ever reading channels[0].
            for (int c = 1; c < channels.length; c++)
            {
                if (!Arrays.equals(channels[0], channels[c]))
                    return false;
            }
            return true;
        }
    }

    /** A line starting with any of these is a remark. */
    private static final List<String> REMARK_MARKERS = List.of("#", "*", ";", "//", "%", "!");

    /** Characters that open a remark inside a line; "//" does too. */
    private static final String TRAILING_MARKER_CHARS = "#*%!";

    /** Token separators: space, tab, comma, semicolon. A comma is never a decimal separator. */
    private static final String DELIMITERS = "[ \t,;]+";

    /** Fewest tokens per line that are read as a flat list of coefficients. */
    private static final int FLAT_LIST_MIN_TOKENS = 8;

    /** Most lines off the dominant token count a file may carry before it is refused as ragged. */
    private static final int MAX_DEVIANT_LINES = 4;

    /** How much of a rejected line is quoted back. */
    private static final int QUOTED_LINE_LENGTH = 48;

    /** Reads a text impulse. */
    public static TextRead readText(Path path)
    {
        // The size cap runs before the read, so an oversized file is refused without loading it
        // into memory.
        checkSize(path);
        byte[] bytes;
        try
        {
            bytes = Files.readAllBytes(path);
        }
        catch (IOException e)
        {
            // Only the file name goes into the error, not the whole path.
            throw FIRError.fileReadFailed(path.getFileName().toString());
        }
        return parse(decode(bytes));
    }

    /** Reads a WAV impulse, one array of taps per channel. */
    public static WavRead readWav(Path path)
    {
        String name = path.getFileName().toString();
        checkSize(path);
        WavFile wav;
        try
        {
            wav = WavFile.read(path);
        }
        catch (WavFile.WavException e)
        {
            // A WavException carries either an unsupported format or a reason. The format gets the
            // export advice; otherwise only the reason is quoted.
            if (e.unsupportedFormat() != null)
            {
                throw FIRError.notAFilter(name + " — " + e.unsupportedFormat()
                    + " WAV is not supported; " + WAV_ADVICE + ".");
            }
            throw FIRError.notAFilter(name + " is not a readable WAV file: " + e.reason() + ".");
        }
        // Only the stated rate is checked. 8000 passes and 7999 is refused.
        if (wav.sampleRate() < MIN_WAV_SAMPLE_RATE)
        {
            throw FIRError.notAFilter(name + " states a sample rate of " + wav.sampleRate()
                + " Hz, below the " + MIN_WAV_SAMPLE_RATE + " Hz any audio filter is made at — the "
                + "header is damaged, or the file is not an audio filter.");
        }
        double[][] source = wav.channels();
        float[][] channels = new float[source.length][];
        for (int c = 0; c < source.length; c++)
        {
            float[] taps = new float[source[c].length];
            for (int i = 0; i < taps.length; i++)
                taps[i] = sample(source[c][i]);
            // Each channel must reach the minimum length on its own, so one short channel refuses
            // the whole file.
            channels[c] = checkedLength(taps);
        }
        return new WavRead(channels, wav.sampleRate(), wav.format().label());
    }

    /**
     * Decodes the bytes as UTF-8, skipping a UTF-8 byte-order mark, and falls back to Latin-1 when
     * they are not valid UTF-8.
     */
    private static String decode(byte[] bytes)
    {
        int from = hasUtf8Bom(bytes) ? 3 : 0; // a leading EF BB BF is not data
        try
        {
            // A decoder from newDecoder() reports malformed input instead of replacing it, and
            // that is what lets the Latin-1 fallback run. new String(bytes, UTF_8) would put
            // U+FFFD in its place instead. The whole file falls back, not just the bad line.
            return StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes, from, bytes.length - from)).toString();
        }
        catch (CharacterCodingException e)
        {
            // Not UTF-8: Latin-1 maps every byte to exactly one character.
            return new String(bytes, from, bytes.length - from, StandardCharsets.ISO_8859_1);
        }
    }

    private static boolean hasUtf8Bom(byte[] bytes)
    {
        // Masking with 0xFF turns each signed byte into 0–255 so it can match 0xEF, 0xBB and 0xBF.
        return bytes.length >= 3
            && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF;
    }

    private static TextRead parse(String text)
    {
        // A leading byte-order mark is not data.
        if (!text.isEmpty() && text.charAt(0) == '\ufeff')
            text = text.substring(1);

        List<double[]> rows = new ArrayList<>();
        int skipped = 0;
        int lineNumber = 0;
        // lineNumber counts every line from 1, blank ones included, so an error cites the line as
        // an editor shows it. \R splits on CRLF, LF and CR alike.
        for (String rawLine : text.split("\\R"))
        {
            lineNumber++;
            String line = rawLine.strip();
            // Blank lines are passed over without counting as skipped.
            if (line.isEmpty())
                continue;
            if (isRemark(line))
            {
                skipped++;
                continue;
            }
            // isRemark already caught lines that open with a marker. Here a remark after the
            // numbers is cut off, so "0.5 # centre" reads as 0.5.
            double[] values = numbers(stripTrailingRemark(line).strip());
            if (values == null)
            {
                // Before the data began, a non-numeric line is a preamble; after, it ends the read.
                if (rows.isEmpty())
                {
                    skipped++;
                    continue;
                }
                throw FIRError.notAFilter("line " + lineNumber + " is not numeric ("
                    + quoted(line) + ") — text after the data began, so this is not a coefficient file.");
            }
            rows.add(values);
        }
        if (rows.isEmpty())
            throw FIRError.noDataRows();

        return read(rows, skipped);
    }

    private static boolean isRemark(String line)
    {
        for (String marker : REMARK_MARKERS)
        {
            if (line.startsWith(marker))
                return true;
        }
        return false;
    }

    /**
     * Cuts the line at the first character that can open a remark — see
     * {@link #TRAILING_MARKER_CHARS} — or at the first "//".
     */
    private static String stripTrailingRemark(String line)
    {
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            // A single '/' does not cut; only "//" does. A minus sign or an exponent such as 1e-3
            // is never cut, but '*' always is.
            if (TRAILING_MARKER_CHARS.indexOf(c) >= 0
                || (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/'))
            {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /** The line as numbers, or {@code null} when any token is not one or there are none. */
    private static double[] numbers(String line)
    {
        // A leading separator yields an empty first token, skipped below. Double.parseDouble also
        // accepts "NaN" and "Infinity"; such a value is refused later by sample if it becomes a
        // tap.
        String[] tokens = line.split(DELIMITERS);
        double[] values = new double[tokens.length];
        int count = 0;
        for (String token : tokens)
        {
            if (token.isEmpty())
                continue; // e.g. before a leading separator
            try
            {
                values[count++] = Double.parseDouble(token);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        // Text with no numbers at all, e.g. only separators, gives null and counts as non-numeric.
        return count == 0 ? null : Arrays.copyOf(values, count);
    }

    private static TextRead read(List<double[]> rows, int skipped)
    {
        // tokens is at least 1, because rows is not empty and every row holds one number or more.
        int tokens = winningTokenCount(rows);
        List<double[]> data = new ArrayList<>(rows.size());
        for (double[] row : rows)
        {
            // Rows off the winning count are dropped whole; their values never join the taps.
            if (row.length == tokens)
                data.add(row);
        }
        // In a flat list, a short last line is the unfinished end of the list, not a deviant line.
        double[] remainder = null;
        double[] last = rows.get(rows.size() - 1);
        // Only the last row can be a remainder, and only when it is shorter than the winning
        // count. E.g. 100 taps written 8 per line: 12 rows of 8 and a last row of 4 give tokens 8
        // and 100 taps, with no deviant line.
        if (tokens >= FLAT_LIST_MIN_TOKENS && last.length < tokens)
            remainder = last;
        int deviant = rows.size() - data.size() - (remainder != null ? 1 : 0);
        // A file that cannot decide where its rows are is refused rather than guessed at.
        if (deviant > MAX_DEVIANT_LINES)
        {
            throw FIRError.notAFilter("the file is ragged — " + deviant + " of " + rows.size()
                + " data lines carry a token count other than " + tokens + ", so no single "
                + "layout describes it.");
        }
        // At most MAX_DEVIANT_LINES dropped rows reach this point. They are reported as skipped
        // lines rather than lost without trace.
        skipped += deviant;

        return switch (tokens)
        {
            // One coefficient per line.
            case 1 -> new TextRead(taps(data, 0), Layout.ONE_PER_LINE, skipped);
            // An index plus the value — only when the first column really is an index.
            case 2 ->
            {
                // The index column is only checked; the taps come from column 1.
                if (!isIndexColumn(data))
                    throw twoColumnRefusal(data);
                yield new TextRead(taps(data, 1), Layout.INDEX_AND_VALUE, skipped);
            }
            // Three tokens cannot be read as coefficients.
            case 3 -> throw FIRError.notAFilter(isIndexColumn(data)
                ? "the file has 3 tokens per line and an index column — an index plus two data "
                    + "columns, and there is no way to tell which one holds the coefficient."
                : "the file has 3 tokens per line — that is a frequency/value/phase curve (an .frd "
                    + "with phase, say), not FIR coefficients.");
            // A flat list: the coefficients laid across each line.
            default ->
            {
                // Counts of 4 to 7 land here and are refused; 8 or more is read as a flat list.
                if (tokens < FLAT_LIST_MIN_TOKENS)
                {
                    throw FIRError.notAFilter("the file has " + tokens + " values per line; "
                        + "coefficients are read from one column, from an index plus a value, or from "
                        + "a flat list of at least " + FLAT_LIST_MIN_TOKENS + " values per line.");
                }
                yield new TextRead(flatTaps(data, tokens, remainder), Layout.FLAT_LIST, skipped);
            }
        };
    }

    /** The token count most lines carry; on a tie, the count seen first. */
    private static int winningTokenCount(List<double[]> rows)
    {
        // LinkedHashMap keeps first-seen order, and the strict > below keeps the earlier count on
        // a tie. Rows of 8, 8, 4, 4 give 8.
        Map<Integer, Integer> histogram = new LinkedHashMap<>();
        for (double[] row : rows)
            histogram.merge(row.length, 1, Integer::sum);
        int winner = 0;
        int best = 0;
        for (Map.Entry<Integer, Integer> entry : histogram.entrySet())
        {
            if (entry.getValue() > best)
            {
                best = entry.getValue();
                winner = entry.getKey();
            }
        }
        return winner;
    }

    /** Whether the first column counts up by one from zero or one. */
    private static boolean isIndexColumn(List<double[]> data)
    {
        double first = data.get(0)[0];
        // Exact equality: 0, 1, 2 … or 1, 2, 3 … pass, while 0, 2, 4 or 1.5, 2.5 do not.
        if (first != 0 && first != 1)
            return false;
        for (int i = 0; i < data.size(); i++)
        {
            if (data.get(i)[0] != first + i)
                return false;
        }
        return true;
    }

    /** Says what a rejected two-token file looks like. */
    private static FIRError twoColumnRefusal(List<double[]> data)
    {
        // Only a strictly ascending column counts. A repeated first value takes the second
        // message.
        if (isAscending(data))
        {
            return FIRError.notAFilter("the file has 2 tokens per line and an ascending first column "
                + "— that is a frequency/value curve (an .frd, say), not FIR coefficients.");
        }
        return FIRError.notAFilter("the file has 2 tokens per line and a first column that is "
            + "neither a consecutive index nor ascending (" + firstColumn(data) + ") — not FIR "
            + "coefficients. A file written with a decimal comma lands here: the comma is read as a "
            + "delimiter, never as a decimal separator.");
    }

    private static boolean isAscending(List<double[]> data)
    {
        for (int i = 1; i < data.size(); i++)
        {
            if (!(data.get(i)[0] > data.get(i - 1)[0]))
                return false;
        }
        return true;
    }

    private static float[] taps(List<double[]> data, int column)
    {
        float[] taps = new float[data.size()];
        for (int i = 0; i < taps.length; i++)
            taps[i] = sample(data.get(i)[column]);
        return checkedLength(taps);
    }

    /** The coefficients of a flat list in row-major order, with the short last line, when there is
     *  one, appended whole. */
    private static float[] flatTaps(List<double[]> data, int tokens, double[] remainder)
    {
        int tail = remainder != null ? remainder.length : 0;
        float[] taps = new float[data.size() * tokens + tail];
        int n = 0;
        for (double[] row : data)
            for (double value : row)
                taps[n++] = sample(value);
        for (int i = 0; i < tail; i++)
            taps[n++] = sample(remainder[i]);
        return checkedLength(taps);
    }

    /** Narrows a value to a float tap, refusing one that is not finite. */
    private static float sample(double value)
    {
        // Values beyond the float range, about ±3.4e38, become infinite when narrowed and are
        // refused, as NaN is. Very small values narrow to zero or a subnormal and pass.
        float sample = (float) value;
        if (!Float.isFinite(sample))
            throw FIRError.nonFiniteImpulse();
        return sample;
    }

    /** The size cap, checked before the first byte is read. A file that cannot be sized is not
     *  refused here; the read reports the real fault. */
    private static void checkSize(Path path)
    {
        long size;
        try
        {
            size = Files.size(path);
        }
        catch (IOException e)
        {
            return;
        }
        if (size > MAX_FILE_BYTES)
        {
            // Locale.ROOT keeps a dot as the decimal mark in any user locale. The cap is
            // 67,108,864 bytes, and a file of exactly that size passes. A 100,000,000-byte file
            // reports as 95.4 MiB.
            throw FIRError.notAFilter(String.format(Locale.ROOT,
                "%s is %.1f MiB; a filter file is at most %d MiB — the longest filter FIRDesign can "
                    + "analyse fits in far less — so it was not read.",
                path.getFileName(), size / 1_048_576.0, MAX_FILE_BYTES / (1024 * 1024)));
        }
    }

    private static float[] checkedLength(float[] taps)
    {
        // A file holding exactly DesignSettings.MIN_TAPS coefficients passes.
        if (taps.length < DesignSettings.MIN_TAPS)
        {
            throw FIRError.notAFilter("the file holds " + taps.length + " coefficients, below the "
                + "minimum length of 64 taps — too short to "
                + "rebuild as a filter.");
        }
        return taps;
    }

    private static String quoted(String line)
    {
        // Lines of up to 48 characters are quoted whole; longer ones are cut to 48 and end with an
        // ellipsis.
        String shown = line.length() <= QUOTED_LINE_LENGTH ? line
            : line.substring(0, QUOTED_LINE_LENGTH) + "…";
        return "\"" + shown + "\"";
    }

    private static String firstColumn(List<double[]> data)
    {
        StringBuilder sb = new StringBuilder();
        // Shows at most the first three values and always ends with ", …", even when there are
        // fewer rows.
        for (int i = 0; i < Math.min(3, data.size()); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(number(data.get(i)[0]));
        }
        return sb.append(", …").toString();
    }

    private static String number(double value)
    {
        // Whole values print without a fraction, so 3.0 shows as 3 and 2.5 as 2.5. The 1e15 bound
        // keeps the long cast exact; larger whole values print in double form, e.g. 1.0E16.
        return value == Math.rint(value) && Math.abs(value) < 1e15
            ? String.valueOf((long) value) : String.valueOf(value);
    }
}
