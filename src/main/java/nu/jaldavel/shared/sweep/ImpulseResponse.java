package nu.jaldavel.shared.sweep;

/**
 * A sampled impulse response plus the index of its time-zero sample.
 *
 * <p>The inverse filter of an exponential sweep is a time-reversed sweep, so
 * the harmonic distortion pre-images of the deconvolution land before
 * {@link #timeZeroIndex()}.
 */
public record ImpulseResponse(double[] samples, double sampleRate, int timeZeroIndex) {

	public ImpulseResponse(double[] samples, double sampleRate, int timeZeroIndex) {
		if (samples == null || samples.length == 0) {
			throw new IllegalArgumentException("samples must be non-empty");
		}
		if (!Double.isFinite(sampleRate) || sampleRate <= 0) {
			throw new IllegalArgumentException("sampleRate must be a positive finite value, got " + sampleRate);
		}
		if (timeZeroIndex < 0 || timeZeroIndex >= samples.length) {
			throw new IllegalArgumentException("timeZeroIndex " + timeZeroIndex + " outside samples [0, " + samples.length + ")");
		}
		this.samples = samples;
		this.sampleRate = sampleRate;
		this.timeZeroIndex = timeZeroIndex;
	}

	public int length() {
		return samples.length;
	}
}
