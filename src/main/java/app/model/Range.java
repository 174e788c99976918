package app.model;

/**
 * The order that a scanned fiche number finds, as the server answers it.
 */
public class Range {

    public String ficheNo;
    public String clientName;

    public int result;
    public int orderFicheRef;
    public int branch;
    public int sourceIndex;
    public int stFicheRef;
    public int clientRef;
}
