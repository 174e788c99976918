package app.constants;

/**
 * Parameters read by name, each one of the PARAMETERREF values of ResultCodes.
 */
public class ParameterKeys {
    public static int GS1_128_ENABLED = 53;
    public static int moduleType = 201;
    public static int entryMode = 202;
}
