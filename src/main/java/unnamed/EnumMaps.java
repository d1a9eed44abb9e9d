package unnamed;

/**
 * Lookup tables indexed by enum ordinal. An entry of 0 means that constant has no mapping.
 */
public final class EnumMaps {
    public static final int[] simIconTypeMap = new int[DesignOptions.values().length];
    public static final int[] widgetTypeMap;

    static {
        try {
            // Ordinal 1 maps to 1 and ordinal 0 maps to 2. This reverses the declaration order.
            simIconTypeMap[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            simIconTypeMap[0] = 2;
        } catch (NoSuchFieldError e) {
        }
        widgetTypeMap = new int[ActionOptions.values().length];
        try {
            widgetTypeMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            widgetTypeMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
