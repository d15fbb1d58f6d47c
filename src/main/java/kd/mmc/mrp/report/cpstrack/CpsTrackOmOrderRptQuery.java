/*
 * Reuses the production-order report query for outsourcing orders by swapping the entity, the om_
 * column prefix and the selected fields.
 */
package kd.mmc.mrp.report.cpstrack;

/**
 * 齐套跟踪-委外业务的数据查询插件：同生产业务，取委外工单分录，带委外采购单号
 */
public class CpsTrackOmOrderRptQuery extends CpsTrackPomOrderRptQuery {

    @Override
    protected String getEntity() {
        return "om_mftorder";
    }

    @Override
    protected String getPrefix() {
        return "om_";
    }

    @Override
    protected String getSelectFields() {
        // The aliases omid and omentryid must match what the parent derives from the om_ prefix,
        // because the priority join runs on those two columns.
        return "id omid,billentry.id omentryid,'om_mftorder' om_billname,billno om_billno,org om_org,"
                + "billstatus om_billstatus,billentry.material om_material,billentry.qty om_qty,billentry.bom om_bom,"
                + "billentry.bom om_bomid,billentry.pmbillno om_pmbillno,billentry.orderid om_orderid,"
                + "billentry.planbegintime om_planbegintime,billentry.cpstatus om_cpstatus";
    }
}
