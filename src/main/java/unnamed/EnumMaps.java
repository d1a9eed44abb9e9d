package unnamed;

/**
 * Lookup tables indexed by enum ordinal. An entry of 0 means that constant has no mapping.
 */
public final class EnumMaps {
    public static final int[] typeOrdinalMap = new int[DesignOptions.values().length];
    public static final int[] modeOrdinalMap;

    static {
        try {
            // Ordinal 1 maps to 1 and ordinal 0 maps to 2. This reverses the declaration order.
            typeOrdinalMap[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            typeOrdinalMap[0] = 2;
        } catch (NoSuchFieldError e) {
        }
        modeOrdinalMap = new int[ActionOptions.values().length];
        try {
            modeOrdinalMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            modeOrdinalMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
