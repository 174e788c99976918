package stubs;

/** The ERP stand-in's routes for the production module. */
class ProductionRoutes {

    static void add(ErpStandIn erp) {
    }
}
