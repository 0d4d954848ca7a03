package nu.jaldavel.shared.sweep;

import nu.jaldavel.shared.DSPMath;
import nu.jaldavel.shared.RealFFT;

/**
 * Deconvolution glue for the swept-sine measurement: the FFT products and the
 * readouts that turn a recording into an {@link ImpulseResponse} and an ESS
 * harmonic order into a time. Pure functions over their inputs.
 *
 * <p>The convolution is computed with a zero-padded {@link RealFFT} rather than
 * a direct sum.
 */
public final class Deconvolution {

	private Deconvolution() {}

	/**
	 * Full linear convolution of {@code a} and {@code b}, length
	 * {@code a.length + b.length - 1}.
	 */
	public static double[] linearConvolve(double[] a, double[] b) {
		if (a == null || a.length == 0 || b == null || b.length == 0) { throw new IllegalArgumentException("convolution inputs must be non-empty"); }
		int full = a.length + b.length - 1;
		int m = Math.max(8, DSPMath.nextPowerOfTwo(full));
		RealFFT fft = new RealFFT(m);
		double[][] A = fft.forward(a);
		double[][] B = fft.forward(b);
		int bins = m / 2 + 1;
		double[] re = new double[bins];
		double[] im = new double[bins];
		for (int k = 0; k < bins; k++) {
			re[k] = A[0][k] * B[0][k] - A[1][k] * B[1][k];
			im[k] = A[0][k] * B[1][k] + A[1][k] * B[0][k];
		}
		double[] y = fft.inverse(re, im);
		double[] out = new double[full];
		System.arraycopy(y, 0, out, 0, full);
		return out;
	}

	/**
	 * Deconvolve {@code recorded} with the sweep's inverse filter; see
	 * {@link ImpulseResponse} for the conventions of the returned array.
	 */
	public static ImpulseResponse deconvolve(double[] recorded, ExponentialSweep sweep) {
		if (recorded == null || recorded.length == 0) { throw new IllegalArgumentException("recorded must be non-empty"); }
		double[] conv = linearConvolve(recorded, sweep.inverseFilter());
		return new ImpulseResponse(conv, sweep.sampleRate, sweep.length() - 1);
	}

	/**
	 * Seconds before the linear arrival at which the k-th order harmonic
	 * pre-image sits in the impulse response ({@code L * ln k}), for an
	 * arbitrary order {@code k >= 2}.
	 */
	public static double harmonicPreImageSeconds(ExponentialSweep sweep, int k) {
		if (k < 2) { throw new IllegalArgumentException("harmonic order must be >= 2, got " + k); }
		return sweep.logSweepRateSeconds() * Math.log(k);
	}

	/**
	 * How much impulse response a recording carries, in samples: the part left
	 * after one sweep length, clamped to {@code [0, ir length]}.
	 */
	public static int capturedLength(ImpulseResponse ir, ExponentialSweep sweep) {
		int remainder = ir.samples().length - sweep.length() + 1;
		return Math.max(0, Math.min(ir.samples().length, remainder));
	}
}
