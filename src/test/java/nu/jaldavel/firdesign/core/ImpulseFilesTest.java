/*
 * Tests writing impulses as WAV, raw and text files and reading them back, the warnings given
 * before export, importing a designed filter back as a curve, and parsing text impulses in each
 * layout. Files go into a JUnit temporary directory. The shared impulse stays within full scale,
 * so float formats round-trip exactly and integer ones only lose precision until a test pushes
 * samples past full scale on purpose.
 */
package nu.jaldavel.firdesign.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import nu.jaldavel.firdesign.core.ImpulseExport.ExportChannels;
import nu.jaldavel.firdesign.core.ImpulseExport.ExportFormat;
import nu.jaldavel.firdesign.core.ImpulseExport.RawEncoding;
import nu.jaldavel.firdesign.core.ImpulseExport.WAVEncoding;
import nu.jaldavel.shared.FIRError;
import nu.jaldavel.shared.Smoothing;
import nu.jaldavel.shared.WavFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpulseFilesTest {

    @TempDir
    Path dir;

    static float[] impulse() {
        // 100 samples of a sine at 0.37 rad per sample and 0.9 amplitude, so every sample is under
        // full scale.
        float[] h = new float[100];
        for (int i = 0; i < h.length; i++) h[i] = 0.9f * (float) Math.sin(0.37 * i);
        return h;
    }

    static ByteBuffer bytes(Path p) throws Exception {
        // Little-endian order, so getDouble and getFloat decode the raw files as they were
        // written.
        return ByteBuffer.wrap(Files.readAllBytes(p)).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void writesWavRawAndTextThatReadBack() throws Exception {
        float[] h = impulse();
        Path wav = dir.resolve("ir.wav"), bin = dir.resolve("ir.bin"), txt = dir.resolve("ir.txt");
        ImpulseExport.write(h, ExportFormat.wav(WAVEncoding.INT24), ExportChannels.STEREO, 44_100, wav);
        ImpulseImport.WavRead read = ImpulseImport.readWav(wav);
        assertTrue(read.sampleRate() == 44_100 && read.channelCount() == 2 && read.channelsIdentical());
        // The 24-bit step is 2^-23 ≈ 1.2e-7, so a 1e-6 tolerance is enough for the right channel
        // to match.
        assertArrayEquals(h, read.channels()[1], 1e-6f);
        ImpulseExport.write(h, ExportFormat.wav(WAVEncoding.FLOAT32), ExportChannels.MONO, 96_000, wav);
        // Float32 stores the float sample as is, so the read-back sample must match exactly.
        assertEquals(h[7], (float) WavFile.read(wav).channels()[0][7]);

        ImpulseExport.write(h, ExportFormat.raw(RawEncoding.FLOAT64), ExportChannels.STEREO, 48_000, bin);
        // Stereo float64 frames are 2 × 8 = 16 bytes, so the right channel of sample 99 starts at
        // byte 99 × 16 + 8.
        assertEquals(h[99], bytes(bin).getDouble(99 * 16 + 8));
        ImpulseExport.write(h, ExportFormat.raw(RawEncoding.FLOAT32), ExportChannels.MONO, 48_000, bin);
        // Mono float32 packs 4 bytes per sample, so sample 99 starts at byte 396.
        assertEquals(h[99], bytes(bin).getFloat(99 * 4));

        ImpulseExport.write(h, ExportFormat.text(), ExportChannels.STEREO, 48_000, txt);
        // A stereo text export reads back as one tap list equal to the impulse.
        assertArrayEquals(h, ImpulseImport.readText(txt).taps());
    }

    @Test
    void integerSamplesClampAndNonFiniteImpulsesAreRefused() {
        float[] h = impulse();
        h[0] = 1.5f;
        h[1] = -2f;
        Path wav = dir.resolve("loud.wav");
        ImpulseExport.write(h, ExportFormat.wav(WAVEncoding.INT16), ExportChannels.MONO, 48_000, wav);
        double[] read = WavFile.read(wav).channels()[0];
        // 16-bit output clamps 1.5 to 32767/32768 and -2 to -32767/32768, while the in-range third
        // sample only picks up quantization, within one step.
        assertArrayEquals(new double[] {32767 / 32768.0, -32767 / 32768.0, h[2]}, new double[] {read[0], read[1], read[2]}, 1 / 32768.0);
        h[5] = Float.NaN;
        Path bad = dir.resolve("bad.wav");
        // One NaN sample makes the export throw NON_FINITE_IMPULSE, and no file is left behind.
        assertEquals(FIRError.Kind.NON_FINITE_IMPULSE, assertThrows(FIRError.class,
                () -> ImpulseExport.write(h, ExportFormat.text(), ExportChannels.MONO, 48_000, bad)).kind());
        assertFalse(Files.exists(bad));
    }

    static List<String> codes(ExportFormat format, double peak) {
        return ExportCheck.warnings(format, peak, 48_000).stream().map(Finding::code).toList();
    }

    @Test
    void exportCheckWarnsOfClippingIntegerFormats() {
        // A 1.5 peak clips any integer format, and 16-bit also warns about bit depth. A peak of
        // exactly 1.0 and any float WAV give no warning, and a raw file warns only that it carries
        // no sample rate.
        assertEquals(List.of("exportClipping"), codes(ExportFormat.wav(WAVEncoding.INT24), 1.5));
        assertEquals(List.of("exportClipping", "exportBitDepth"), codes(ExportFormat.wav(WAVEncoding.INT16), 1.5));
        assertEquals(List.of(), codes(ExportFormat.wav(WAVEncoding.INT24), 1.0));
        assertEquals(List.of(), codes(ExportFormat.wav(WAVEncoding.FLOAT32), 4.0));
        assertEquals(List.of("exportNoSampleRate"), codes(ExportFormat.raw(RawEncoding.FLOAT32), 4.0));
    }

    @Test
    void designedFilterImportsAsItsCurve() {
        DesignSettings s = DesignSettings.defaults();
        FilterImport.Spectrum linear = FilterImport.spectrum(FilterDesign.impulse(DesignTest.PEAK, null, s));
        // A linear-phase design is symmetric around its delay; the minimum-phase one is not.
        assertTrue(linear.symmetric());
        assertEquals(s.delaySamples(), linear.peakIndex());
        assertFalse(FilterImport.spectrum(FilterDesign.impulse(DesignTest.PEAK, null, s.withPhaseAlpha(1))).symmetric());
        FilterImport.Result r = FilterImport.analyze(linear, 48_000, 12, Smoothing.off());
        assertNull(r.emptyReason(48_000));
        assertEquals(6, r.curve().gainDB(1000), 0.05);
        assertEquals(6, r.maxDB(), 0.05);
        // The lowest usable frequency equals 2 × 48000 / 8192, about 11.72 Hz.
        assertEquals(2 * 48_000.0 / 8192, r.usableLowHz(), 1e-9);
        assertEquals(0, r.curve().gainsDB()[0], "the seed point below the band");
        // The same taps read at double the rate scale every frequency by two, so the 1000 Hz peak
        // moves to 2000 Hz.
        assertEquals(6, FilterImport.analyze(linear, 96_000, 12, Smoothing.off()).curve().gainDB(2000), 0.05,
                "read at twice the rate, the peak is an octave up");
        // At a 16 Hz rate, nothing remains that can be imported, and the reason says so.
        assertTrue(FilterImport.analyze(linear, 16, 12, Smoothing.off()).emptyReason(16).contains("no band to import"));
    }

    /**
     * Writes the text, reads it back, and checks the detected layout; callers that expect a throw
     * pass null because the assertion is never reached.
     */
    ImpulseImport.TextRead read(String text, ImpulseImport.Layout layout) throws Exception {
        Path file = dir.resolve("taps.txt");
        Files.writeString(file, text);
        ImpulseImport.TextRead r = ImpulseImport.readText(file);
        assertEquals(layout, r.layout());
        return r;
    }

    @Test
    void textImpulsesAreReadInEachLayoutAndMalformedOnesRefused() throws Exception {
        // All five texts carry the same 70 cosines at four decimals: one value per line under a
        // comment, a 1-based index with a tab, a comma list eight to a row under a "taps:"
        // heading, frequency and value pairs, and a list broken by a word at row 35.
        StringBuilder one = new StringBuilder("# taps\n"), indexed = new StringBuilder(), flat = new StringBuilder("taps:\n");
        StringBuilder frd = new StringBuilder(), trailing = new StringBuilder();
        for (int i = 0; i < 70; i++) {
            String v = String.format(Locale.ROOT, "%.4f", Math.cos(0.2 * i));
            one.append(v).append('\n');
            indexed.append(i + 1).append('\t').append(v).append('\n');
            flat.append(v).append(i % 8 == 7 ? "\n" : ", ");
            frd.append(20 + i * 10).append(' ').append(v).append('\n');
            trailing.append(i == 35 ? "end\n" : v + "\n");
        }
        float[] taps = read(one.toString(), ImpulseImport.Layout.ONE_PER_LINE).taps();
        // Four decimals set the 1e-4 tolerance on the last tap.
        assertEquals((float) Math.cos(0.2 * 69), taps[69], 1e-4);
        assertArrayEquals(taps, read(indexed.toString(), ImpulseImport.Layout.INDEX_AND_VALUE).taps());
        assertArrayEquals(taps, read(flat.toString(), ImpulseImport.Layout.FLAT_LIST).taps());

        // Frequency and value pairs, a word after the data, a two-sample list and three-column
        // rows are each refused as not a filter.
        for (String text : List.of(frd.toString(), trailing.toString(), "0.5\n0.25\n", "1 2 3\n4 5 6\n")) {
            FIRError e = assertThrows(FIRError.class, () -> read(text, null));
            assertEquals(FIRError.Kind.NOT_A_FILTER, e.kind(), text);
        }
        // A comment-only file has no data rows, which is a different error from a file that isn't
        // a filter.
        assertEquals(FIRError.Kind.NO_DATA_ROWS, assertThrows(FIRError.class, () -> read("# none\n", null)).kind());
        Path notWav = dir.resolve("x.wav");
        Files.writeString(notWav, "RIFF but not really");
        // A file that starts with RIFF but holds no valid WAV is refused as not a filter.
        assertEquals(FIRError.Kind.NOT_A_FILTER, assertThrows(FIRError.class, () -> ImpulseImport.readWav(notWav)).kind());
    }
}
