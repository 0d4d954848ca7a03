/*
 * Round-trip and recovery checks for the signal code. An FFT forward and back must return the
 * input, and a two-channel 24-bit WAV written and read again must keep its rate, format and
 * samples. A sweep recorded 100 samples late must deconvolve to an impulse 100 samples after time
 * zero. A spectrum bank fed a 1 kHz tone must peak near 1 kHz and drop to its floor after clear.
 */
package nu.jaldavel.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import nu.jaldavel.shared.sweep.Deconvolution;
import nu.jaldavel.shared.sweep.ExponentialSweep;
import nu.jaldavel.shared.sweep.ImpulseResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignalTest {

    @Test
    void fftForwardThenInverseGivesTheSignalBack() {
        double[] x = new double[64];
        // The product binds before the modulo, so the second term is a ramp of 0.1 per sample that
        // wraps at 3.
        for (int i = 0; i < x.length; i++) x[i] = Math.sin(0.3 * i) + 0.1 * i % 3;
        RealFFT fft = new RealFFT(64);
        double[][] bins = fft.forward(x);
        // The two arrays that forward returns go straight back into inverse, and the result must
        // match the input within 1e-12.
        assertArrayEquals(x, fft.inverse(bins[0], bins[1]), 1e-12);
        // A size of 100 is refused, while 64 is accepted.
        assertThrows(IllegalArgumentException.class, () -> new RealFFT(100));
    }

    @Test
    void wavWrittenThenReadKeepsSamples(@TempDir Path dir) {
        double[][] ch = {{0, 0.5, -0.5, 0.25}, {1e-3, -0.75, 0.125, 0}};
        Path wav = dir.resolve("ir.wav");
        WavFile.write(wav, ch, 48_000, WavFile.SampleFormat.PCM_24);
        WavFile read = WavFile.read(wav);
        assertEquals(48_000, read.sampleRate());
        assertEquals(WavFile.SampleFormat.PCM_24, read.format());
        assertArrayEquals(ch[1], read.channels()[1], 1e-6);
        // A NaN sample is refused even in the float format.
        assertThrows(IllegalArgumentException.class,
                () -> WavFile.write(wav, new double[][] {{Double.NaN}}, 48_000, WavFile.SampleFormat.FLOAT_32));
    }

    @Test
    void deconvolvedSweepGivesTheDelayedImpulse() {
        ExponentialSweep sweep = new ExponentialSweep(20, 20_000, 0.5, 48_000, 0.5);
        int delay = 100;
        double[] recorded = new double[sweep.length() + delay];
        // The recording is the sweep scaled by 0.8 and shifted 100 samples later, so its impulse
        // must peak 100 samples after the response's time zero.
        for (int i = 0; i < sweep.length(); i++) recorded[i + delay] = 0.8 * sweep.samples()[i];
        ImpulseResponse ir = Deconvolution.deconvolve(recorded, sweep);
        int peak = 0;
        // Searches by absolute value, so a negative peak counts too; on ties the earlier index is
        // kept.
        for (int i = 1; i < ir.length(); i++) if (Math.abs(ir.samples()[i]) > Math.abs(ir.samples()[peak])) peak = i;
        assertEquals(ir.timeZeroIndex() + delay, peak);
    }

    @Test
    void spectrumBankFindsASineOnItsGrid() {
        SpectrumBank bank = SpectrumBank.of(48_000, 0.02, 0.08);
        // 24000 samples at 48000 Hz is 0.5 s of a 1 kHz sine at amplitude 0.5, which secondsPushed
        // must report.
        double[] tone = new double[48_000 / 2];
        for (int i = 0; i < tone.length; i++) tone[i] = 0.5 * Math.sin(2 * Math.PI * 1000 * i / 48_000.0);
        bank.push(tone);
        assertEquals(0.5, bank.secondsPushed(), 1e-9);
        double[] level = bank.read(SpectrumBank.Trace.AVERAGE, 1);
        int loudest = 0;
        for (int i = 1; i < level.length; i++) if (level[i] > level[loudest]) loudest = i;
        // The loudest bin of the averaged trace must lie within 30 Hz of 1000 Hz.
        assertEquals(1000, bank.frequencies()[loudest], 30);
        bank.clear();
        // After clear, the peak trace at that bin must read the bank's floor.
        assertEquals(SpectrumBank.FLOOR_DBFS, bank.read(SpectrumBank.Trace.PEAK, 0)[loudest]);
    }
}
