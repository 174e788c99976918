/*
 * Resolves the intent action and extra key that a hardware scanner uses to broadcast scan results.
 * It reads public constants from a scanner class looked up by name and uses a built-in default
 * whenever that lookup fails.
 */
package app.scan.config;

import java.lang.reflect.Field;

public class ScanBroadcastKeys
{
    /**
     * Action of the broadcast that carries a scan result.
     */
    public static final String ACTION_SEND_SCAN_RESULT;
    /**
     * Extra key that holds the barcode text in that broadcast.
     */
    public static final String EXTRA_SCAN_BARCODE;

    // Reads the scanner broadcast constants, falling back to the given defaults
    static
    {
        String receiverClassName = "com.nlscan.android.config.BroadcastManager";
        ACTION_SEND_SCAN_RESULT = _readConstant(receiverClassName, "ACTION_SEND_SCAN_RESULT", "com.android.action.SEND_SCAN_RESULT");
        EXTRA_SCAN_BARCODE = _readConstant(receiverClassName, "EXTRA_SCAN_BARCODE"     ,                  "SCAN_BARCODE1");
        _readConstant(receiverClassName, "EXTRA_SCAN_BARCODE_SEC" ,                  "SCAN_BARCODE2");
        _readConstant(receiverClassName, "EXTRA_SCAN_RESULT_ONE_BYTES" ,        "scan_result_one_bytes");
        _readConstant(receiverClassName, "EXTRA_SCAN_RESULT_TWO_BYTES" ,        "scan_result_two_bytes");
        _readConstant(receiverClassName, "EXTRA_SCAN_SPAN_TIME" ,                "scan_span_time");
        _readConstant(receiverClassName, "EXTRA_SCAN_STATE" ,                    "SCAN_STATE");
    }

    /**
     * Any failure returns fallbackValue unchanged: a missing class or field, no access, or a value
     * that is not a String. The field is static, so the object passed to get is ignored, and a
     * constant whose value is null is returned as null.
     */
    private static String _readConstant(String receiverClassName, String fieldName, String fallbackValue) {
        String valueObj = fallbackValue;
        try {
            Class<?> jClass = Class.forName(receiverClassName);

            // Get the field with the given name
            Field field = jClass.getDeclaredField(fieldName);

            // Get the value of the given field
            valueObj = (String) field.get(fieldName);
        } catch (Exception e) {
            // Keep the fallback value
        }
        return valueObj;
    }

    public static ScanBroadcastKeys getInstance(){
        return null;
    }

}
