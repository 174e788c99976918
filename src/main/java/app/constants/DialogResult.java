/*
 * Two distinct int dialog outcomes, confirmed 1 and rejected 2, held as mutable statics.
 */
package app.constants;

public class DialogResult {
    public static int confirmed=1;
    public static int rejected=2;
}
