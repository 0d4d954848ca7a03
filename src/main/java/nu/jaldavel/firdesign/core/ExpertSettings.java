package nu.jaldavel.firdesign.core;

/**
 * Advanced tuning for automatic configuration.
 *
 * @param checkOutputHeadroom whether the design check reports a response above 0 dBFS
 * @param autoEQFloorDB       how far down a crossover's slope Auto-EQ keeps correcting, in dB
 */
public record ExpertSettings(
        double autoCenteringToleranceDB,
        int autoWindowSteepOrder,
        double autoMaxQ,
        boolean checkOutputHeadroom,
        double autoEQFloorDB) {

    public static ExpertSettings defaults() {
        // The defaults come from FilterDesign and Limits constants, so changing those constants
        // moves these defaults too. Headroom checking starts on and the Auto-EQ floor starts at
        // -30 dB.
        return new ExpertSettings(FilterDesign.FIT_TOLERANCE_DB, FilterDesign.AUTO_WINDOW_STEEP_ORDER,
                Limits.AUTO_Q_MAX, true, -30.0);
    }

    /**
     * Each wither returns a new record with one field replaced and leaves the receiver unchanged.
     */
    public ExpertSettings withAutoCenteringToleranceDB(double v) {
        return new ExpertSettings(v, autoWindowSteepOrder, autoMaxQ, checkOutputHeadroom, autoEQFloorDB);
    }

    public ExpertSettings withAutoWindowSteepOrder(int v) {
        return new ExpertSettings(autoCenteringToleranceDB, v, autoMaxQ, checkOutputHeadroom, autoEQFloorDB);
    }

    public ExpertSettings withAutoMaxQ(double v) {
        return new ExpertSettings(autoCenteringToleranceDB, autoWindowSteepOrder, v, checkOutputHeadroom, autoEQFloorDB);
    }

    public ExpertSettings withCheckOutputHeadroom(boolean v) {
        return new ExpertSettings(autoCenteringToleranceDB, autoWindowSteepOrder, autoMaxQ, v, autoEQFloorDB);
    }

    public ExpertSettings withAutoEQFloorDB(double v) {
        return new ExpertSettings(autoCenteringToleranceDB, autoWindowSteepOrder, autoMaxQ, checkOutputHeadroom, v);
    }
}
