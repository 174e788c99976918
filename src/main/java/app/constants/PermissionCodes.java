/*
 * Int permission codes that the menu fragments look up in OrderSelectionState.permissions. The
 * fields are static but not final, so assigning one at runtime changes which permission gates its
 * card for every later check.
 */
package app.constants;

/**
 * Each code gates one menu card: a fragment adds the card only when
 * OrderSelectionState.permissions contains the code. All values are distinct; a duplicate
 * would tie two cards to one permission.
 */
public class PermissionCodes {

    /**
     * GeneralFragment gates its location transfer card on locationTransferReq (901), not on this
     * value.
     */
    public static int locationTransferCode = 130;
    public static int barcodeInfoCode = 900;
    public static int locationTransferReq = 901;
    /**
     * GeneralFragment shows its packeting card, which opens PackingDetailActivity, on this code
     * rather than on packingCode (107).
     */
    public static int packetingCode = 902;
    public static int lotNumberLinkCode = 903;
    public static int priceInformationCode = 904;
    public static int buyingOrderCode = 101;
    public static int buyingReturnCode = 102;
    public static int plannedOperationCode = 104;
    public static int depotTransferCode = 105;
    public static int wastageCode = 106;
    public static int packingCode = 107;
    public static int countingCode = 108;
    public static int scanCode = 109;
    public static int labelCode = 110;
    public static int missingLabelCode = 112;
    public static int plannedProductionCode = 113;
    public static int plannedConsumeCode = 114;
    public static int reserved116 = 116;
    public static int plannedWastageCode = 117;
    public static int plannedDepotTransferCode = 118;
    public static int reserved119 = 119;
    public static int reserved120 = 120;
    public static int reserved121 = 121;
    public static int reserved122 = 122;
    /**
     * PlannedProductionFragment shows its operation card on reserved123, and does not check
     * plannedOperationCode (104).
     */
    public static int reserved123 = 123;
    public static int depotTransferControlCode = 124;
    public static int reserved125 = 125;
    public static int reserved126 = 126;
    public static int locationFeedingCode = 127;
    public static int createLabelCode = 128;
    public static int reserved129 = 129;

}
