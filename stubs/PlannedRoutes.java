package stubs;

/** The ERP stand-in's routes for the planned production module. */
class PlannedRoutes {

    static void add(ErpStandIn erp) {
    }
}
