package nu.jaldavel.firdesign.core;

import java.util.Arrays;
import java.util.List;

/**
 * The filter family a shaping band is built from. {@code BRICKWALL} is never offered for a
 * {@link BandType#LINEARIZE} band.
 */
public enum FilterFamily
{
    BIQUAD("biquad"),
    BUTTERWORTH("butterworth"),
    LINKWITZ_RILEY("linkwitzRiley"),
    BESSEL("bessel"),
    BRICKWALL("brickwall");

    /** JSON token for this family — never the Java enum name. */
    private final String json;

    FilterFamily(String json)
    {
        this.json = json;
    }

    /** The JSON token for this family. */
    public String json()
    {
        return json;
    }

    /**
     * The orders this family may take. Empty for {@link #BIQUAD} and {@link #BRICKWALL}, which carry
     * no order.
     */
    public List<Integer> orders()
    {
        return switch (this)
        {
            case BIQUAD, BRICKWALL -> List.of();
            case BUTTERWORTH -> List.of(1, 2, 3, 4, 5, 6, 7, 8);
            case LINKWITZ_RILEY -> List.of(2, 4, 6, 8);
            case BESSEL -> List.of(2, 3, 4, 5, 6, 7, 8);
        };
    }

    /**
     * Nearest valid order to {@code order} in this family; on a tie the higher order wins. Returns
     * {@code order} unchanged when valid or when the family carries no order.
     */
    public int validOrder(int order)
    {
        List<Integer> valid = orders();
        if (valid.isEmpty() || valid.contains(order))
            return order;

        int best = valid.get(0);
        for (int o : valid)
        {
            if (Math.abs(o - order) <= Math.abs(best - order))
                best = o;
        }
        return best;
    }

    /**
     * The families offered for a band type: every family, except that a {@link BandType#LINEARIZE}
     * band is not offered {@link #BRICKWALL}.
     */
    public static List<FilterFamily> familiesFor(BandType type)
    {
        if (type == BandType.LINEARIZE)
            return Arrays.stream(values()).filter(f -> f != BRICKWALL).toList();
        return List.of(values());
    }

    /** The family a Linearize band falls back to when it cannot use {@link #BRICKWALL}. */
    public static final FilterFamily LINEARIZE_FALLBACK = LINKWITZ_RILEY;

    /** Inverse of {@link #json()}. */
    public static FilterFamily fromJson(String raw)
    {
        for (FilterFamily f : values())
        {
            if (f.json.equals(raw))
                return f;
        }
        throw new IllegalArgumentException("Unknown FilterFamily: " + raw);
    }
}
