package nu.jaldavel.firdesign.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Crossover design tables: the biquad sections that make up each
 * {@link FilterFamily} at a given order.
 */
public final class CrossoverDesign {

    private CrossoverDesign() {}

    /**
     * One filter stage. Frequency scales are relative to the nominal corner of the
     * low-pass; a high-pass stage takes their reciprocal.
     * Odd Butterworth orders add one first-order stage.
     */
    public record Section(double q, double freqScale, boolean firstOrder) {
        static Section second(double q, double freqScale) { return new Section(q, freqScale, false); }
        static Section first(double freqScale) { return new Section(0, freqScale, true); }
    }

    /**
     * Bessel stages, order 2–8. {a, b} denotes the factor b·s² + a·s + 1;
     * b = 0 marks a first-order stage a·s + 1 (orders 3/5/7).
     */
    private static final Map<Integer, double[][]> BESSEL_STAGES = Map.of(
            2, new double[][] {{1.3617, 0.6180}},
            3, new double[][] {{0.7560, 0.0}, {0.9996, 0.4772}},
            4, new double[][] {{1.3397, 0.4889}, {0.7743, 0.3890}},
            5, new double[][] {{0.6656, 0.0}, {1.1402, 0.4128}, {0.6216, 0.3245}},
            6, new double[][] {{1.2217, 0.3887}, {0.9686, 0.3505}, {0.5131, 0.2756}},
            7, new double[][] {{0.5937, 0.0}, {1.0944, 0.3395}, {0.8304, 0.3011}, {0.4332, 0.2381}},
            8, new double[][] {{1.1112, 0.3162}, {0.9754, 0.2979}, {0.7202, 0.2621}, {0.3728, 0.2087}});

    public static List<Section> sections(FilterFamily family, int order) {
        return switch (family) {
            case BUTTERWORTH -> butterworthSections(clamp(order, 1, 8));
            case LINKWITZ_RILEY -> {
                int n = clamp(order, 2, 8);
                if (n % 2 != 0) n++;
                List<Section> half = butterworthSections(n / 2);
                List<Section> both = new ArrayList<>(half);
                both.addAll(half);
                yield both;
            }
            case BESSEL -> besselSections(clamp(order, 2, 8));
            case BIQUAD, BRICKWALL -> List.of();
        };
    }

    private static List<Section> besselSections(int n) {
        double[][] stages = BESSEL_STAGES.get(n);
        if (stages == null) return List.of();
        List<Section> sections = new ArrayList<>(stages.length);
        for (double[] stage : stages) {
            double a = stage[0], b = stage[1];
            if (b == 0) {
                sections.add(Section.first(1.0 / a));
            } else {
                double sqrtB = Math.sqrt(b);
                sections.add(Section.second(sqrtB / a, 1.0 / sqrtB));
            }
        }
        return sections;
    }

    private static List<Section> butterworthSections(int n) {
        List<Section> sections = new ArrayList<>();
        if (n >= 2) {
            for (int k = 1; k <= n / 2; k++) {
                // Pole pair k sits (2k-1)·90°/n from the imaginary axis.
                double q = 1.0 / (2.0 * Math.sin((2 * k - 1) * Math.PI / (2.0 * n)));
                sections.add(Section.second(q, 1.0));
            }
        }
        if (n % 2 == 1) sections.add(Section.first(1.0));
        return sections;
    }

    /** RBJ/bilinear coefficients for every stage of a crossover band. */
    public static List<BiquadCoefficients> coefficients(
            BandType type, double frequency, FilterFamily family, int order, double sampleRate) {
        List<Section> sections = sections(family, order);
        List<BiquadCoefficients> coeffs = new ArrayList<>(sections.size());
        for (Section s : sections) {
            double scale = type == BandType.HIGH_PASS ? 1.0 / s.freqScale() : s.freqScale();
            if (s.firstOrder()) {
                coeffs.add(BiquadCoefficients.firstOrder(type, frequency * scale, sampleRate));
            } else {
                coeffs.add(BiquadCoefficients.rbj(type, frequency * scale, 0, s.q(), sampleRate));
            }
        }
        return coeffs;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.min(Math.max(v, lo), hi);
    }
}
