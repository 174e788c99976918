package stubs;

/** The ERP stand-in's routes for the amount, item, location, packet, unit totals, error and barcode detail dialogs. */
class DialogRoutes {

    static void add(ErpStandIn erp) {
    }
}
