/*
 * Supplies three fixed defaults (a false flag, an empty string and a true flag), reachable as
 * static fields or through getters on a shared instance.
 */
package app.settings;

public final class AppDefaults {

    public static final AppDefaults INSTANCE = new AppDefaults();

    /**
     * These are compile-time constants, so callers inline their values; changing one means
     * recompiling every class that reads the field directly.
     */
    public static final boolean flagOff = false;
    public static final String emptyText = "";
    public static final boolean flagOn = true;

    public final boolean isFlagOff() { return flagOff; }

    public final String getEmptyText() { return emptyText; }

    public final boolean isFlagOn() { return flagOn; }

}
