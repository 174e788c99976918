/*
 * maxRetries has no initializer, so it reads 0 until something assigns it.
 */
package app.constants;

public class RetryCount {
     public static int maxRetries;
}
