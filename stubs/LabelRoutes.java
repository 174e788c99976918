package stubs;

/** The ERP stand-in's routes for the label, image, vehicle, resource usage, stop and packet selection dialogs. */
class LabelRoutes {

    static void add(ErpStandIn erp) {
    }
}
