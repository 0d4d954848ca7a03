package nu.jaldavel.firdesign.core;

/** Advanced tuning for automatic configuration. */
public record ExpertSettings(
        double autoCenteringToleranceDB,
        int autoWindowSteepOrder,
        double autoMaxQ) {

    public static ExpertSettings defaults() {
        return new ExpertSettings(1.0, 4, 8.0);
    }

    public ExpertSettings withAutoCenteringToleranceDB(double v) {
        return new ExpertSettings(v, autoWindowSteepOrder, autoMaxQ);
    }

    public ExpertSettings withAutoWindowSteepOrder(int v) {
        return new ExpertSettings(autoCenteringToleranceDB, v, autoMaxQ);
    }

    public ExpertSettings withAutoMaxQ(double v) {
        return new ExpertSettings(autoCenteringToleranceDB, autoWindowSteepOrder, v);
    }
}
