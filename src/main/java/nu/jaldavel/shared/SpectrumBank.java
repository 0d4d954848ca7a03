package nu.jaldavel.shared;

import java.util.Arrays;
import java.util.Locale;

/**
 * A bank of spectrum analysers ("holds") of ascending power-of-two FFT sizes, all fed the same
 * samples and read back as latest, averaged or peak power, in dBFS, on one shared log-frequency
 * grid ({@link #POINTS_PER_OCTAVE} points per octave from {@link #GRID_LOW_HZ} up to Nyquist).
 *
 * <p>Each hold analyses Hann-windowed frames with a hop of a quarter frame. A read picks one hold
 * per grid point; {@link #readPeakBestOf} instead combines the peaks of several holds.
 *
 * <p>Feeding and reading are synchronized on the bank.
 */
public final class SpectrumBank {

    /** Which held reduction to read. */
    public enum Trace {
        /** The newest completed frame's spectrum. */
        LATEST,
        /** Equal-weight average since the last clear. */
        AVERAGE,
        /** Per-bin max since the last clear. */
        PEAK
    }

    /** The default frame durations: eight doublings from about 5.33 ms to about 683 ms. */
    public static final double[] STANDARD_FRAME_SECONDS = {
            0.005333333333333333, 0.010666666666666666, 0.021333333333333333,
            0.042666666666666665, 0.08533333333333333, 0.17066666666666666,
            0.3413333333333333, 0.6826666666666666};

    /** Grid density: points per octave, evenly spaced in log frequency. */
    public static final double POINTS_PER_OCTAVE = 48;

    /** Grid low end, Hz. */
    public static final double GRID_LOW_HZ = 2.9296875;

    /** The dBFS floor an empty (never-fed or cleared) hold reads as. */
    public static final double FLOOR_DBFS = -200;

    /** Bins a point must stay clear of DC and Nyquist for a hold to count in the best-of peak. */
    private static final double EDGE_CLEARANCE_BINS = 2.0;

    /** Bins added on each side of a point's cell for band reads. */
    private static final int LOBE_HALF_WIDTH_BINS = 2;

    /** Relative tolerance applied to the best-of peak's clearance and resolution tests. */
    private static final double RULE_TOLERANCE = 1e-9;

    private final double sampleRate;
    /** One hold per frame duration, ascending frame duration — ascending frequency resolution. */
    private final Hold[] holds;
    /** Log-frequency grid, ascending Hz. */
    private final double[] frequencies;

    /** Per hold and grid point: first FFT bin of the point's cell, clamped to [1, n/2]. */
    private final int[][] cellFirstBin;
    /** Per hold and grid point: last FFT bin of the point's cell, clamped to [1, n/2]. */
    private final int[][] cellLastBin;

    /** Total samples pushed since the last {@link #clear()}. */
    private long samplesPushed;

    private SpectrumBank(double sampleRate, double[] frequencies, int[] sizes) {
        this.sampleRate = sampleRate;
        this.frequencies = frequencies;
        this.holds = new Hold[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            holds[i] = new Hold(sizes[i]);
        }
        int points = frequencies.length;
        this.cellFirstBin = new int[sizes.length][points];
        this.cellLastBin = new int[sizes.length][points];
        // A point's cell spans half a grid step either side of it in log frequency. It reads the
        // bins wholly inside the cell, or the bin nearest the point when none fits.
        double halfCellOctaves = 0.5 / POINTS_PER_OCTAVE;
        for (int frame = 0; frame < sizes.length; frame++) {
            double binHz = sampleRate / sizes[frame];
            int maxBin = sizes[frame] / 2;
            for (int point = 0; point < points; point++) {
                double f = frequencies[point];
                double lowEdge = f / Math.pow(2, halfCellOctaves);
                double highEdge = f * Math.pow(2, halfCellOctaves);
                int left = (int) Math.ceil(lowEdge / binHz);
                int right = (int) Math.floor(highEdge / binHz);
                if (left > right) {
                    left = right = (int) Math.round(f / binHz);
                }
                cellFirstBin[frame][point] = Math.min(Math.max(left, 1), maxBin);
                cellLastBin[frame][point] = Math.min(Math.max(right, 1), maxBin);
            }
        }
    }

    /** A bank on {@link #STANDARD_FRAME_SECONDS}. */
    public static SpectrumBank standard(double sampleRate) {
        return of(sampleRate, STANDARD_FRAME_SECONDS);
    }

    /**
     * A bank on the log-frequency grid for explicit frame durations (seconds, ascending).
     * Durations quantize to the nearest power-of-two FFT size.
     */
    public static SpectrumBank of(double sampleRate, double... frameSeconds) {
        if (!(sampleRate > 0 && Double.isFinite(sampleRate))) {
            throw new IllegalArgumentException("sampleRate must be positive and finite, got " + sampleRate);
        }
        if (frameSeconds == null || frameSeconds.length == 0) {
            throw new IllegalArgumentException("a bank needs at least one frame duration");
        }
        int[] sizes = new int[frameSeconds.length];
        for (int i = 0; i < sizes.length; i++) {
            double seconds = frameSeconds[i];
            if (!(seconds > 0) || !Double.isFinite(seconds) || (i > 0 && seconds <= frameSeconds[i - 1])) {
                throw new IllegalArgumentException(
                        "frame durations must be positive and ascending, got " + Arrays.toString(frameSeconds));
            }
            sizes[i] = nearestPowerOfTwo(seconds * sampleRate);
            // Two durations that round to the same FFT size would duplicate a hold.
            if (i > 0 && sizes[i] <= sizes[i - 1]) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "frames %.4f s and %.4f s are the same %d-point FFT at %.0f Hz",
                        frameSeconds[i - 1], seconds, sizes[i], sampleRate));
            }
        }
        return new SpectrumBank(sampleRate, DSPMath.logGrid(GRID_LOW_HZ, sampleRate / 2, POINTS_PER_OCTAVE), sizes);
    }

    public double sampleRate() {
        return sampleRate;
    }

    /** The held reads' frequencies: log-spaced, ascending Hz. Do not mutate. */
    public double[] frequencies() {
        return frequencies;
    }

    public int pointCount() {
        return frequencies.length;
    }

    /** This bank's grid density, fixed for its lifetime. */
    public double pointsPerOctave() {
        return POINTS_PER_OCTAVE;
    }

    /** Number of holds. */
    public int frameCount() {
        return holds.length;
    }

    /** The true frame duration (n / sampleRate) of one hold, ascending with the index. */
    public double frameSeconds(int frame) {
        return holds[frame].n / sampleRate;
    }

    /** The shortest hold's true frame duration (index 0). */
    public double shortestFrameSeconds() {
        return frameSeconds(0);
    }

    /** The longest hold's true frame duration (last index). */
    public double longestFrameSeconds() {
        return frameSeconds(holds.length - 1);
    }

    /** FFT bin spacing of one hold, Hz. */
    public double binHz(int frame) {
        return sampleRate / holds[frame].n;
    }

    /** The hold whose frame duration is nearest (log distance) to the request. */
    public int frameIndexNearest(double seconds) {
        if (!(seconds > 0) || !Double.isFinite(seconds)) {
            throw new IllegalArgumentException("seconds must be positive and finite, got " + seconds);
        }
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < holds.length; i++) {
            double d = Math.abs(Math.log(frameSeconds(i) / seconds));
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** The power-of-two in [8, 2^30] nearest (log distance) to x. */
    static int nearestPowerOfTwo(double x) {
        int e = (int) Math.round(Math.log(x) / Math.log(2));
        return 1 << Math.min(Math.max(e, 3), 30);
    }

    /** Feed samples[offset..offset+length) into every hold. */
    public synchronized void push(double[] samples, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > samples.length) {
            throw new IndexOutOfBoundsException("push(" + offset + ", " + length + ") of " + samples.length);
        }
        for (Hold hold : holds) {
            hold.push(samples, offset, length);
        }
        samplesPushed += length;
    }

    public void push(double[] samples) {
        push(samples, 0, samples.length);
    }

    /** Empty every hold and reset the pushed-sample count. */
    public synchronized void clear() {
        for (Hold hold : holds) {
            hold.clear();
        }
        samplesPushed = 0;
    }

    /** Seconds of audio pushed since the last clear. */
    public synchronized double secondsPushed() {
        return samplesPushed / sampleRate;
    }

    /** Number of frames the given hold has analysed since the last clear. */
    public synchronized int framesHeld(int frame) {
        return holds[frame].frames;
    }

    /** Reads one hold across the whole grid, in dBFS. */
    public double[] read(Trace trace, int frame) {
        int[] frames = new int[frequencies.length];
        java.util.Arrays.fill(frames, frame);
        return read(trace, frames);
    }

    /**
     * Per grid point, the highest PEAK level over the holds that keep the point
     * {@link #EDGE_CLEARANCE_BINS} bins clear of DC and Nyquist and whose bin spacing is at most
     * {@code f / resolutionDivisor}. A point no such hold resolves falls back to the finest
     * clearing hold, or to {@link #FLOOR_DBFS} when no hold clears it.
     */
    public synchronized double[] readPeakBestOf(double resolutionDivisor) {
        if (!(resolutionDivisor > 0) || !Double.isFinite(resolutionDivisor)) {
            throw new IllegalArgumentException(
                    "resolutionDivisor must be positive and finite, got " + resolutionDivisor);
        }
        int points = frequencies.length;
        double[][] peaks = new double[holds.length][];
        for (int i = 0; i < holds.length; i++) {
            peaks[i] = read(Trace.PEAK, i);
        }
        double[] out = new double[points];
        for (int point = 0; point < points; point++) {
            double f = frequencies[point];
            double isolatedMax = Double.NEGATIVE_INFINITY;
            int finestClearingRung = -1;
            for (int frame = 0; frame < holds.length; frame++) {
                double binHz = binHz(frame);
                // The point must sit at least EDGE_CLEARANCE_BINS bins above DC and below Nyquist.
                boolean clears = f >= EDGE_CLEARANCE_BINS * binHz * (1 - RULE_TOLERANCE)
                        && sampleRate / 2 - f >= EDGE_CLEARANCE_BINS * binHz * (1 - RULE_TOLERANCE);
                if (!clears) {
                    continue;
                }
                finestClearingRung = frame;
                // Resolution cap: the hold counts only if its bin spacing is at most f/D.
                if (binHz <= (f / resolutionDivisor) * (1 + RULE_TOLERANCE)) {
                    isolatedMax = Math.max(isolatedMax, peaks[frame][point]);
                }
            }
            if (isolatedMax == Double.NEGATIVE_INFINITY) {
                isolatedMax = finestClearingRung < 0 ? FLOOR_DBFS : peaks[finestClearingRung][point];
            }
            out[point] = isolatedMax;
        }
        return out;
    }

    /** Reads with a hold chosen per grid point, in dBFS. */
    public synchronized double[] read(Trace trace, int[] framePerPoint) {
        int points = frequencies.length;
        if (framePerPoint.length != points) {
            throw new IllegalArgumentException(
                    "one frame per grid point: expected " + points + ", got " + framePerPoint.length);
        }
        double[] out = new double[points];
        for (int point = 0; point < points; point++) {
            int frame = framePerPoint[point];
            Hold hold = holds[frame];
            int first = cellFirstBin[frame][point];
            int last = cellLastBin[frame][point];
            double value;
            if (trace == Trace.PEAK) {
                // The highest held lobe over the point's own cell bins.
                double peak = 0;
                for (int b = first; b <= last; b++) {
                    peak = Math.max(peak, hold.peak[b]);
                }
                value = peak;
            } else {
                // Band reads widen the cell by LOBE_HALF_WIDTH_BINS each side, kept inside [1, bins - 1].
                int lo = Math.max(1, first - LOBE_HALF_WIDTH_BINS);
                int hi = Math.min(hold.bins - 1, last + LOBE_HALF_WIDTH_BINS);
                value = hold.bandPower(trace, lo, hi);
            }
            out[point] = toDBFS(value);
        }
        return out;
    }

    /**
     * Band level in dBFS: total power of one hold over the bins within [lowHz, highHz], or the
     * bin nearest their geometric mean when none fits. AVERAGE or LATEST only.
     */
    public synchronized double bandLevelDBFS(Trace trace, int frame, double lowHz, double highHz) {
        if (trace == Trace.PEAK) {
            throw new IllegalArgumentException(
                    "a held peak per bin has no band level");
        }
        if (!(lowHz > 0) || !(highHz > lowHz)) {
            throw new IllegalArgumentException(
                    "band must be 0 < low < high, got " + lowHz + " .. " + highHz);
        }
        Hold hold = holds[frame];
        double binHz = binHz(frame);
        int first = (int) Math.ceil(lowHz / binHz);
        int last = (int) Math.floor(highHz / binHz);
        if (first > last) {
            first = last = (int) Math.round(Math.sqrt(lowHz * highHz) / binHz);
        }
        first = Math.min(Math.max(first, 1), hold.bins - 1);
        last = Math.min(Math.max(last, 1), hold.bins - 1);
        return toDBFS(hold.bandPower(trace, first, last));
    }

    private static double toDBFS(double power) {
        return Math.max(10 * Math.log10(Math.max(power, Double.MIN_NORMAL)), FLOOR_DBFS);
    }

    /** Overlap hop divisor: hop = n/HOP_DIVISOR. */
    private static final int HOP_DIVISOR = 4;

    /**
     * Analyser of one FFT size: a sample ring, a Hann window, and the latest, summed and peak
     * power per bin.
     */
    private static final class Hold {
        final int n;
        final int hop;
        final int bins;
        private final int mask;
        private final double[] window;
        /** 1 / (1.5 * (sum w / 2)^2): power normalization for the Hann window. */
        private final double norm;
        private final RealFFT fft;

        private final double[] ring;
        private final double[] frame;
        private final double[] re;
        private final double[] im;
        private final double[] power;

        final double[] peak;
        final double[] sum;
        final double[] latest;

        int frames;
        private int writePos;
        private int untilFrame;

        Hold(int n) {
            this.n = n;
            this.hop = n / HOP_DIVISOR;
            this.bins = n / 2 + 1;
            this.mask = n - 1;
            this.window = new double[n];
            double sum = 0;
            for (int i = 0; i < n; i++) {
                window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / n);
                sum += window[i];
            }
            double mean = sum / 2;
            this.norm = 1 / (1.5 * mean * mean);
            this.fft = new RealFFT(n);
            this.ring = new double[n];
            this.frame = new double[n];
            this.re = new double[n];
            this.im = new double[n];
            this.power = new double[bins];
            this.peak = new double[bins];
            this.sum = new double[bins];
            this.latest = new double[bins];
            clear();
        }

        void clear() {
            Arrays.fill(ring, 0);
            Arrays.fill(peak, 0);
            Arrays.fill(sum, 0);
            Arrays.fill(latest, 0);
            frames = 0;
            writePos = 0;
            untilFrame = n / 2;  // first frame completes halfway through the first window
        }

        void push(double[] samples, int offset, int length) {
            while (length > 0) {
                int chunk = Math.min(length, Math.min(untilFrame, n - writePos));
                System.arraycopy(samples, offset, ring, writePos, chunk);
                writePos = (writePos + chunk) & mask;
                untilFrame -= chunk;
                offset += chunk;
                length -= chunk;
                if (untilFrame == 0) {
                    analyze();
                    untilFrame = hop;
                }
            }
        }

        private void analyze() {
            // Unroll the ring oldest-first, applying the window in the same pass.
            int tail = n - writePos;
            for (int i = 0; i < tail; i++) {
                frame[i] = ring[writePos + i] * window[i];
            }
            for (int i = tail; i < n; i++) {
                frame[i] = ring[i - tail] * window[i];
            }
            fft.forward(frame, re, im);
            for (int k = 0; k < bins; k++) {
                double p = (re[k] * re[k] + im[k] * im[k]) * norm;
                power[k] = p;
                sum[k] += p;
                latest[k] = p;
            }
            // Peak holds the largest sum of each bin's power and that of its two neighbours.
            for (int k = 0; k < bins; k++) {
                double lobe = power[k];
                if (k > 0) {
                    lobe += power[k - 1];
                }
                if (k < bins - 1) {
                    lobe += power[k + 1];
                }
                if (lobe > peak[k]) {
                    peak[k] = lobe;
                }
            }
            frames++;
        }

        /** Linear power over bins [first..last], divided by the frame count for AVERAGE. */
        double bandPower(Trace trace, int first, int last) {
            double[] source = trace == Trace.AVERAGE ? sum : latest;
            double total = 0;
            for (int b = first; b <= last; b++) {
                total += source[b];
            }
            if (trace == Trace.AVERAGE) {
                total = frames == 0 ? 0 : total / frames;
            }
            return total;
        }
    }

}
