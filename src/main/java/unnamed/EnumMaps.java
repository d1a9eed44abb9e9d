/*
 * Builds tables indexed by the ordinals of DesignOptions and ActionOptions. Each listed constant
 * gets 1 or 2, and any other constant's slot stays 0.
 */
package unnamed;

public final class EnumMaps {
    public static final int[] simIconTypeMap = new int[DesignOptions.values().length];
    public static final int[] widgetTypeMap;

    static {
        // Each entry has its own try, so a constant missing at run time leaves only its own slot
        // at 0 instead of failing class initialization.
        try {
            // CHIP maps to 1 and SIMPLE to 2. This reverses the declaration order.
            simIconTypeMap[DesignOptions.CHIP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            simIconTypeMap[DesignOptions.SIMPLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        widgetTypeMap = new int[ActionOptions.values().length];
        try {
            widgetTypeMap[ActionOptions.DIALER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            widgetTypeMap[ActionOptions.CONTACTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
