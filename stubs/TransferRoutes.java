package stubs;

/** The ERP stand-in's routes for location transfer, packing and price information. */
class TransferRoutes {

    static void add(ErpStandIn erp) {
    }
}
