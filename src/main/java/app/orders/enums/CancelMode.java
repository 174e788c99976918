/*
 * Three cancel modes: None at ordinal 0, then Cancel, then ContinuousCancel.
 */
package app.orders.enums;

public enum  CancelMode {
    None,
    Cancel,
    ContinuousCancel

}
