/*
 * Serves the pegging report rows for one plan run: for each demand it shows the supply it is
 * matched to, with org, material, quantity, date, plan scope, project and tracking columns. The
 * framework entry `query` always delegates to `query4SQL`. That method looks up the run's header
 * id in `mrp_peginfodata` and then selects the entry rows from `t_mrp_peginfodataentry` with
 * hand-built SQL. `query4Table` reaches the same rows through an ORM query with matching filters,
 * and both paths give the columns the same aliases, so rows have the same shape either way. Each
 * database call runs inside a sharding hint context that is closed once the call returns.
 */
package kd.mmc.mrp.report.plananalysis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class PEGInfoRptQuery extends AbstractReportListDataPlugin {

    /**
     * The report filter panel calls this entry point, and only the SQL path is used here;
     * `query4Table` is not called from this class.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object arg) throws Throwable {
        return query4SQL(queryParam, arg);
    }

    /**
     * Builds one ORM filter from the report filter and queries the `mrp_peginfodata` entity,
     * reading entry fields through the `entryentity.` prefix.
     */
    public DataSet query4Table(ReportQueryParam queryParam, Object arg) {

        // 条件数据集
        FilterInfo filterInfo = queryParam.getFilter();

        // The aliases match the columns of `query4SQL` one for one, so either method fills the
        // same report columns. The header `billno` becomes `planid`, and the entry's `reqbillno`
        // takes the alias `billno`.
        StringBuilder selectStr = new StringBuilder();
        selectStr.append("billno planid,");
        selectStr.append("entryentity.requireorg requireorg,");
        selectStr.append("entryentity.requirebilltpye requirebilltpye,");
        selectStr.append("entryentity.requirematerial requirematerial,");
        selectStr.append("entryentity.demandauxpty demandauxpty,");
        selectStr.append("entryentity.requireoperator requireoperator,");
        selectStr.append("entryentity.requirebillno requirebillno,");
        selectStr.append("entryentity.reqbillno billno,");
        selectStr.append("entryentity.requirebillseq requirebillseq,");
        selectStr.append("entryentity.requireunit requireunit,");
        selectStr.append("entryentity.requireqty requireqty,");
        selectStr.append("entryentity.requiredate requiredate,");
        selectStr.append("entryentity.requirepriority requirepriority,");
        selectStr.append("entryentity.supplybilltpye supplybilltpye,");
        selectStr.append("entryentity.supplybillno supplybillno,");
        selectStr.append("entryentity.supplybillentryseq supplybillentryseq,");
        selectStr.append("entryentity.supplymaterial supplymaterial,");
        selectStr.append("entryentity.supplyauxpty supplyauxpty,");
        selectStr.append("entryentity.supplyoperator supplyoperator,");
        selectStr.append("entryentity.supplyunit supplyunit,");
        selectStr.append("entryentity.supplyqty supplyqty,");
        selectStr.append("entryentity.supplydate supplydate,");
        selectStr.append("entryentity.actualdate actualdate,");
        selectStr.append("entryentity.supplyorg supplyorg,");
        selectStr.append("entryentity.supplydetail supplydetail,");
        selectStr.append("entryentity.demandplanscope demandplanscope,");
        selectStr.append("entryentity.supplyplanscope supplyplanscope,");
        selectStr.append("entryentity.configuredcodedem configuredcodedem,");
        selectStr.append("entryentity.tracknumberdem tracknumberdem,");
        selectStr.append("entryentity.demandproject demandproject,");
        selectStr.append("entryentity.supplyproject supplyproject,");
        selectStr.append("entryentity.configuredcodesup configuredcodesup,");
        selectStr.append("entryentity.tracknumbersup tracknumbersup,");
        selectStr.append("entryentity.materialattr materialattr");


        // The filter field "number" holds the chosen plan run. Without one there is nothing to key
        // the query or the shard hint on, so the method returns null instead of a data set.
        DynamicObject calLog = filterInfo.getDynamicObject("number");
        if (calLog == null) {
            return null;
        }

        // The header bill number must equal the run number. Each optional condition below is ANDed
        // onto this same filter object, so the array later holds just this one filter.
        QFilter filter = new QFilter("billno", QCP.equals, calLog.getString("number"));

        // Text conditions are added only when non-blank, so empty or whitespace-only input leaves
        // that column unfiltered.
        if (StringUtils.isNotBlank(filterInfo.getString("reqsourcebillno"))) {
            filter.and(new QFilter("entryentity.requirebillno", QCP.equals, filterInfo.getString("reqsourcebillno")));
        }

        // Base-data conditions compare the entry's reference column with the primary key of the
        // object chosen in the filter.
        if (filterInfo.getDynamicObject("reqorg") != null) {
            filter.and(new QFilter("entryentity.requireorg", QCP.equals, filterInfo.getDynamicObject("reqorg").getPkValue()));
        }

        if (filterInfo.getDynamicObject("suporg") != null) {
            filter.and(new QFilter("entryentity.supplyorg", QCP.equals, filterInfo.getDynamicObject("suporg").getPkValue()));
        }

        if (filterInfo.getDynamicObject("reqmaterial") != null) {
            filter.and(new QFilter("entryentity.requirematerial", QCP.equals, filterInfo.getDynamicObject("reqmaterial").getPkValue()));
        }

        if (filterInfo.getDynamicObject("supmaterial") != null) {
            filter.and(new QFilter("entryentity.supplymaterial", QCP.equals, filterInfo.getDynamicObject("supmaterial").getPkValue()));
        }


        if (StringUtils.isNotBlank(filterInfo.getString("reqtype"))) {
            filter.and(new QFilter("entryentity.requirebilltpye", QCP.equals, filterInfo.getString("reqtype")));
        }

        if (StringUtils.isNotBlank(filterInfo.getString("reqbillno"))) {
            filter.and(new QFilter("entryentity.reqbillno", QCP.equals, filterInfo.getString("reqbillno")));
        }

        if (StringUtils.isNotBlank(filterInfo.getString("reqbillentryseq"))) {
            filter.and(new QFilter("entryentity.requirebillseq", QCP.equals, filterInfo.getString("reqbillentryseq")));
        }

        if (filterInfo.getDynamicObject("reqoperator") != null) {
            filter.and(new QFilter("entryentity.requireoperator", QCP.equals, filterInfo.getDynamicObject("reqoperator").getPkValue()));
        }

        if (filterInfo.getDynamicObject("supoperator") != null) {
            filter.and(new QFilter("entryentity.supplyoperator", QCP.equals, filterInfo.getDynamicObject("supoperator").getPkValue()));
        }


        if (filterInfo.getDynamicObject("reqplanscope") != null) {
            filter.and(new QFilter("entryentity.demandplanscope", QCP.equals, filterInfo.getDynamicObject("reqplanscope").getPkValue()));
        }

        if (filterInfo.getDynamicObject("supplanscope") != null) {
            filter.and(new QFilter("entryentity.supplyplanscope", QCP.equals, filterInfo.getDynamicObject("supplanscope").getPkValue()));
        }
        QFilter[] filters = new QFilter[]{filter};
        // The hint names the header table and the run number so that the sharded storage can route
        // the query. Try-with-resources closes the hint context when the query call returns.
        try (final ShardingHintContext ctx = ShardingHintContext.createAndSet("t_mrp_peginfodata",
                new HintCondition("billno", FilterType.eq, calLog.getString("number")))) {
            return QueryServiceHelper.queryDataSet("PEGInfoRptQuery", "mrp_peginfodata",
                    selectStr.toString(),
                    filters, null);
        }

    }

    /**
     * Resolves the header id first, then selects the entry rows by `fid` with optional conditions,
     * running native SQL on the `scm` route.
     */
    private DataSet query4SQL(ReportQueryParam queryParam, Object arg) {
        // 条件数据集
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject calLog = filterInfo.getDynamicObject("number");

        // Only the `id` is read; it serves both as the `fid` key of the entry rows and as the
        // shard hint value.
        DynamicObject pegHeader = QueryServiceHelper.queryOne("mrp_peginfodata", "id", new QFilter[]{
                new QFilter("billno", QCP.equals, calLog.getString("number"))
        });

        // A run number with no header row means no pegging results were stored for it. A business
        // exception with a localized message asks the user to pick another run, instead of
        // returning an empty report.
        if (pegHeader == null) {
            throw new KDBizException(ResManager.loadKDString("当前计划运算号不存在执行结果表数据，请切换计划运算号。", "PEGInfoRptQuery_0", "mmc-mrp-report", new Object[0]));
        }

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();


        // The run number is written into the select list as a string literal aliased `planid`, so
        // every row carries it. Single quotes are doubled inside the literal, so a run number
        // `AB'1` becomes `'AB''1'`.
        sql.append("select ");
        sql.append("'");
        sql.append(calLog.getString("number").replace("'", "''"));
        sql.append("' planid,");
        // The physical columns carry an `f` prefix, and those holding references also an `id`
        // suffix. Each is aliased to the ORM field name used in `query4Table`.
        sql.append("frequireorgid requireorg,");
        sql.append("frequirebilltpye requirebilltpye,");
        sql.append("frequirematerialid requirematerial,");
        sql.append("fdemandauxpty demandauxpty,");
        sql.append("frequireoperatorid requireoperator,");
        sql.append("frequirebillno requirebillno,");
        sql.append("freqbillno billno,");
        sql.append("frequirebillseq requirebillseq,");
        sql.append("frequireunitid requireunit,");
        sql.append("frequireqty requireqty,");
        sql.append("frequiredate requiredate,");
        sql.append("frequirepriority requirepriority,");
        sql.append("fsupplybilltpye supplybilltpye,");
        sql.append("fsupplybillno supplybillno,");
        sql.append("fsupplybillentryseq supplybillentryseq,");
        sql.append("fsupplymaterialid supplymaterial,");
        sql.append("fsupplyauxpty supplyauxpty,");
        sql.append("fsupplyoperatorid supplyoperator,");
        sql.append("fsupplyunit supplyunit,");
        sql.append("fsupplyqty supplyqty,");
        sql.append("fsupplydate supplydate,");
        sql.append("factualdate actualdate,");
        sql.append("fsupplyorgid supplyorg,");
        sql.append("fsupplydetail supplydetail,");
        sql.append("fdemandplanscope demandplanscope,");
        sql.append("fsupplyplanscope supplyplanscope,");
        sql.append("fconfiguredcodedem configuredcodedem,");
        sql.append("ftracknumberdem tracknumberdem,");
        sql.append("fdemandproject demandproject,");
        sql.append("fsupplyproject supplyproject,");
        sql.append("fconfiguredcodesup configuredcodesup,");
        sql.append("ftracknumbersup tracknumbersup,");
        sql.append("fmaterialattr materialattr");

        // The header id is a long appended as a number, so the WHERE clause always begins with
        // `fid = <id>` and every later condition can start with `and`.
        sql.append(" from t_mrp_peginfodataentry where fid = ");
        sql.append(pegHeader.getLong("id"));

        // String conditions use `?` placeholders. Their values are added to `params` in the same
        // order as the placeholders appear, so reordering these blocks must keep the two in step.
        if (StringUtils.isNotBlank(filterInfo.getString("reqsourcebillno"))) {
            sql.append(" and frequirebillno = ? ");
            params.add(filterInfo.getString("reqsourcebillno"));
        }

        // Primary-key conditions are appended as text through `StringBuilder.append(Object)`,
        // which uses the key's `toString`, instead of going through `params`.
        if (filterInfo.getDynamicObject("reqorg") != null) {
            sql.append(" and frequireorgid = ");
            sql.append(filterInfo.getDynamicObject("reqorg").getPkValue());

        }

        if (filterInfo.getDynamicObject("suporg") != null) {
            sql.append(" and fsupplyorgid = ");
            sql.append(filterInfo.getDynamicObject("suporg").getPkValue());
        }

        if (filterInfo.getDynamicObject("reqmaterial") != null) {
            sql.append(" and frequirematerialid = ");
            sql.append(filterInfo.getDynamicObject("reqmaterial").getPkValue());
        }

        if (filterInfo.getDynamicObject("supmaterial") != null) {
            sql.append(" and fsupplymaterialid = ");
            sql.append(filterInfo.getDynamicObject("supmaterial").getPkValue());
        }


        if (StringUtils.isNotBlank(filterInfo.getString("reqtype"))) {
            sql.append(" and frequirebilltpye = ? ");
            params.add(filterInfo.getString("reqtype"));
        }

        if (StringUtils.isNotBlank(filterInfo.getString("reqbillno"))) {
            sql.append(" and freqbillno = ? ");
            params.add(filterInfo.getString("reqbillno"));
        }

        if (StringUtils.isNotBlank(filterInfo.getString("reqbillentryseq"))) {
            sql.append(" and frequirebillseq = ? ");
            params.add(filterInfo.getString("reqbillentryseq"));
        }

        if (filterInfo.getDynamicObject("reqoperator") != null) {
            sql.append(" and frequireoperatorid = ");
            sql.append(filterInfo.getDynamicObject("reqoperator").getPkValue());
        }

        if (filterInfo.getDynamicObject("supoperator") != null) {
            sql.append(" and fsupplyoperatorid = ");
            sql.append(filterInfo.getDynamicObject("supoperator").getPkValue());
        }

        if (filterInfo.getDynamicObject("reqplanscope") != null) {
            sql.append(" and fdemandplanscope = ");
            sql.append(filterInfo.getDynamicObject("reqplanscope").getPkValue());
        }

        if (filterInfo.getDynamicObject("supplanscope") != null) {
            sql.append(" and fsupplyplanscope = ");
            sql.append(filterInfo.getDynamicObject("supplanscope").getPkValue());
        }


        // Here the hint is keyed on the header `id` rather than `billno`, because the entry query
        // filters by `fid`.
        try (final ShardingHintContext ctx = ShardingHintContext.createAndSet("t_mrp_peginfodata",
                new HintCondition("id", FilterType.eq, pegHeader.getLong("id")))) {
            return DB.queryDataSet(this.getClass().getName(), DBRoute.of("scm"),
                    sql.toString(), params.toArray());
        }
    }

}
