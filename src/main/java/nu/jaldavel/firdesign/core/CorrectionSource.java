package nu.jaldavel.firdesign.core;

/** Where the magnitude correction curve came from. */
public enum CorrectionSource {
    /** No correction. */
    NONE,
    /** An Auto-EQ run. */
    AUTO_EQ,
    /** An imported FIR filter. */
    IMPORTED
}
