package stubs;

/** The ERP stand-in's routes for the sales modules. */
class SalesRoutes {

    static void add(ErpStandIn erp) {
    }
}
