package stubs;

/** The ERP stand-in's routes for the buying and general order details. */
class BuyingGeneralRoutes {

    static void add(ErpStandIn erp) {
    }
}
