package nu.jaldavel.firdesign.core;

/**
 * The facts of an imported FIR filter whose magnitude is the correction curve.
 *
 * @param name        the file's name
 * @param sampleRate  the rate the filter was made for, Hz
 * @param taps        its length
 * @param usableLowHz the lowest frequency its length resolves
 * @param topHz       the top of its usable band
 * @param minDB       its lowest gain over the usable band
 * @param maxDB       its highest gain over the usable band
 */
public record ImportedFilter(String name, double sampleRate, int taps, double usableLowHz,
                             double topHz, double minDB, double maxDB) {}
