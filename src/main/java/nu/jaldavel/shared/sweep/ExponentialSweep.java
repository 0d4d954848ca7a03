package nu.jaldavel.shared.sweep;

/**
 * An exponential (logarithmic) sine sweep and its matched inverse (deconvolution)
 * filter.
 *
 * Sweep: {@code x(t) = sin(K * (exp(t/L) - 1))} with {@code K = 2*pi*f1*L} and
 * {@code L = T / ln(f2/f1)}. Its instantaneous frequency
 * {@code f(t) = f1 * exp(t/L)} is exponential, so equal time in the sweep covers
 * equal pitch. The same L is the deconvolution parameter (see also
 * {@link Deconvolution#harmonicPreImageSeconds} for the k-th harmonic).
 *
 * The inverse filter is the time-reversed sweep weighted by
 * {@code exp(-t/L)} (a +6 dB/octave amplitude correction), convolved with the
 * recording to compress the sweep into the impulse response (IR). A Hann fade
 * is applied at each end of the sweep to taper its start and end.
 *
 * The envelope does not compensate the attenuating/coloring medium — that is what is measured.
 */
public final class ExponentialSweep {

	public final double startFrequency;   // f1, Hz
	public final double endFrequency;     // f2, Hz
	public final double durationSeconds;  // T
	public final double sampleRate;
	public final double amplitude;        // peak of the sweep before fading, (0, 1]

	// Hann fade applied to both ends of the sweep. Defaults are derived from the
	// boundary frequencies but can be overridden.
	public final double fadeInSeconds;
	public final double fadeOutSeconds;

	// The faded sweep and its inverse filter: the time-reversed sweep with an
	// exponential envelope, normalized so the matched convolution peak is 1.
	private final double[] samples;
	private final double[] inverseFilter;

	/** Default Hann fade for a boundary frequency: half a period, at least 5 ms
	 *  and at most a quarter of the duration. */
	private static double defaultFade(double boundaryFrequency, double durationSeconds) {
		return Math.min(durationSeconds / 4.0, Math.max(0.005, 0.5 / boundaryFrequency));
	}

	public ExponentialSweep(double startFrequency, double endFrequency, double durationSeconds,
			double sampleRate, double amplitude) {
		this(startFrequency, endFrequency, durationSeconds, sampleRate, amplitude,
				defaultFade(startFrequency, durationSeconds),
				defaultFade(endFrequency, durationSeconds));
	}

	public ExponentialSweep(double startFrequency, double endFrequency, double durationSeconds,
			double sampleRate, double amplitude, double fadeInSeconds, double fadeOutSeconds) {
		// NaN fails every comparison, so reject non-finite values explicitly
		requireFinite(startFrequency, "startFrequency");
		requireFinite(endFrequency, "endFrequency");
		requireFinite(durationSeconds, "durationSeconds");
		requireFinite(sampleRate, "sampleRate");
		requireFinite(amplitude, "amplitude");
		if (sampleRate <= 0) { throw new IllegalArgumentException("sampleRate must be > 0, got " + sampleRate); }
		if (startFrequency <= 0 || startFrequency >= endFrequency || endFrequency >= sampleRate / 2.0) {
			throw new IllegalArgumentException(
					"need 0 < startFrequency < endFrequency < sampleRate/2, got f1=" + startFrequency
							+ ", f2=" + endFrequency + ", fs=" + sampleRate);
		}
		if (durationSeconds <= 0) { throw new IllegalArgumentException("durationSeconds must be > 0, got " + durationSeconds); }
		if (amplitude <= 0 || amplitude > 1) { throw new IllegalArgumentException("amplitude must be in (0, 1], got " + amplitude); }
		requireFinite(fadeInSeconds, "fadeInSeconds");
		requireFinite(fadeOutSeconds, "fadeOutSeconds");
		if (fadeInSeconds < 0 || fadeOutSeconds < 0) { throw new IllegalArgumentException(
				"fade lengths must be >= 0, got fadeIn=" + fadeInSeconds + ", fadeOut=" + fadeOutSeconds); }

		// Durations are rounded to whole sample counts.
		int length = (int) Math.round(durationSeconds * sampleRate);
		if (length < 2) { throw new IllegalArgumentException(
				"sweep must span at least 2 samples, got " + length
						+ " (durationSeconds=" + durationSeconds + ", sampleRate=" + sampleRate + ")"); }
		int fadeIn = (int) Math.round(fadeInSeconds * sampleRate);
		int fadeOut = (int) Math.round(fadeOutSeconds * sampleRate);
		if (fadeIn + fadeOut > length) { throw new IllegalArgumentException(
				"fades exceed the sweep: fadeIn+fadeOut = " + (fadeIn + fadeOut)
						+ " samples, sweep length = " + length); }
		this.fadeInSeconds = fadeInSeconds;
		this.fadeOutSeconds = fadeOutSeconds;

		this.startFrequency = startFrequency;
		this.endFrequency = endFrequency;
		this.durationSeconds = durationSeconds;
		this.sampleRate = sampleRate;
		this.amplitude = amplitude;

		double L = durationSeconds / Math.log(endFrequency / startFrequency);
		double K = 2.0 * Math.PI * startFrequency * L;

		int n = length;
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			double t = i / sampleRate;
			x[i] = amplitude * Math.sin(K * Math.expm1(t / L));
		}
		// Hann ramps at both ends; the inverse filter below is built from the
		// faded sweep, so deconvolution sees exactly what was played.
		for (int i = 0; i < fadeIn; i++) {
			x[i] *= 0.5 * (1.0 - Math.cos(Math.PI * i / fadeIn));
		}
		for (int i = 0; i < fadeOut; i++) {
			x[n - 1 - i] *= 0.5 * (1.0 - Math.cos(Math.PI * i / fadeOut));
		}
		this.samples = x;

		// Inverse filter: the sweep weighted by exp(t/L) in forward time (a
		// +6 dB/octave ramp once reversed), stored time-reversed. Dividing by
		// sum_n x*w makes the matched convolution peak exactly 1.
		double[] m = new double[n];
		double matchEnergy = 0.0;
		for (int i = 0; i < n; i++) {
			double w = x[i] * Math.exp(i / sampleRate / L);
			m[n - 1 - i] = w;
			matchEnergy += x[i] * w;
		}
		// Guard against a sweep without energy before normalizing
		if (!(matchEnergy > 0)) { throw new IllegalArgumentException(
				"degenerate sweep: zero energy, cannot normalize"); }
		double norm = 1.0 / matchEnergy;
		for (int i = 0; i < n; i++) {
			m[i] *= norm;
		}
		this.inverseFilter = m;
	}

	/** Time constant L of the sweep {@code sin(2*pi*f1*L*(exp(t/L)-1))}. */
	public double logSweepRateSeconds() {
		return durationSeconds / Math.log(endFrequency / startFrequency);
	}

	public int length() {
		return samples.length;
	}

	public double[] samples() {
		return samples;
	}

	public double[] inverseFilter() {
		return inverseFilter;
	}

	private static void requireFinite(double v, String name) {
		if (!Double.isFinite(v)) { throw new IllegalArgumentException(name + " must be finite, got " + v); }
	}
}
