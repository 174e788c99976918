package stubs;

/** The ERP stand-in's routes for the order lists and the new-order wizard. */
class ListRoutes {

    static void add(ErpStandIn erp) {
    }
}
