package unnamed;

/**
 * The SIM icon design. EnumMaps.simIconTypeMap gives each its case: simple 2, chip 1.
 */
public enum DesignOptions {
    SIMPLE,
    CHIP
}
