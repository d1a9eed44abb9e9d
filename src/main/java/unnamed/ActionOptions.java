package unnamed;

/**
 * What a widget or shortcut opens on a tap. EnumMaps.widgetTypeMap gives each its case: dialer 1,
 * contacts 2.
 */
public enum ActionOptions {
    DIALER,
    CONTACTS
}
