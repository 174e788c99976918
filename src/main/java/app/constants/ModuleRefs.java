package app.constants;

/**
 * Module refs, the same numbers as the menu's permission codes.
 */
public class ModuleRefs {
    public static int buyingReturnCode = 102;
}
