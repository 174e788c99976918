/*
 * Three distinct int scan outcomes: success 1, warning 2 and failure 3.
 */
package app.constants;

public class ScanResult {
    public static int success=1;
    public static int warning=2;
    public static int failure=3;
}
