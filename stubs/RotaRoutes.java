package stubs;

/** The ERP stand-in's routes for the order rota, multi barcode and ERP transfer extension dialogs. */
class RotaRoutes {

    static void add(ErpStandIn erp) {
    }
}
