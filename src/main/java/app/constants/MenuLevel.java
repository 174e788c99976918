/*
 * Two menu levels, with Main at ordinal 0 and Sub at ordinal 1.
 */
package app.constants;

public enum  MenuLevel {
    Main,
    Sub
}
