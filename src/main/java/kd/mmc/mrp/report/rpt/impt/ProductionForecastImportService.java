/*
 * Imports a production forecast sheet for one plan into the plan's existing report bill.
 * handleExcel sets the required columns on the sheet handler before the base import runs.
 * selectReportData loads the bill for the plan, records its id, and maps each stored entry to an
 * entity. checkBaseData turns codes on new rows into ids and records an error for each unknown
 * code. saveOrUpdateData then uses the parsed rows and the recorded bill id to update existing
 * entries and insert new ones with batched SQL, so it relies on selectReportData having run first.
 */
package kd.mmc.mrp.report.rpt.impt;

import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.rpt.entity.BaseDataEntity;
import kd.mmc.mrp.rpt.entity.ProductionForeCastEntity;

public class ProductionForecastImportService extends ForcastImportService<ProductionForeCastEntity> {

    /**
     * Used as the planid filter value and in the "no forecast data" message.
     */
    private final String planNo;

    /**
     * Names the entity loaded by selectReportData and the one whose database route the SQL uses.
     */
    private static final String ENTITY_NAME = "mrp_rpt_production_datas";

    /**
     * Stays 0 until selectReportData finds a bill; new entries are written with this as fid.
     */
    private long billId;

    /**
     * Case-sensitive set of allowed manufacturing strategies, so "mts" is rejected.
     */
    private static final Set<String> DATADEMANDMODELS = Sets.newHashSet("MTS", "MTO", "ATO", "ETO", "STO");

    private static final Set<String> MUST_INPUT_COLUMNS = Sets.newHashSet("offeringno", "supplyorg");

    public ProductionForecastImportService(AbstractFormPlugin formPlugin, ForecastSheetHandle<ProductionForeCastEntity> sheetHandler, String planNo) {
        super(formPlugin, sheetHandler);
        this.planNo = planNo;
    }


    @Override
    public void handleExcel(InputStream inputStream) throws Exception {
        // Set before delegating so the handler has the required columns while the sheet is read.
        getSheetHandler().setMustInputColumns(MUST_INPUT_COLUMNS);
        super.handleExcel(inputStream);
    }

    @Override
    public Map<ProductionForeCastEntity, ProductionForeCastEntity> selectReportData() {
        QFilter qFilter = new QFilter("planid", "=", planNo);
        StringJoiner selectProperties = new StringJoiner(",");
        selectProperties.add("id");
        selectProperties.add("entryentity.id");
        selectProperties.add("entryentity.offeringno");
        selectProperties.add("entryentity.offeringname");
        selectProperties.add("entryentity.offeringid");
        selectProperties.add("entryentity.supplyorg");
        selectProperties.add("entryentity.operator");
        selectProperties.add("entryentity.demandmodel");


        // Only the listed properties are loaded, so entries expose just these fields.
        DynamicObject reportBill = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                selectProperties.toString(), qFilter.toArray());
        if (reportBill == null) {
            // With no bill for the plan there is nothing to attach rows to, so the import stops
            // here.
            throw new KDBizException(String.format(ResManager.loadKDString("%s：未生成预测数据，不允许导入。", "ProductionForecastImportService_0", "mmc-mrp-report", new Object[0]), planNo));
        }
        billId = reportBill.getLong("id");

        // Keyed by the entity itself; when two entries compare equal, the later one replaces the
        // earlier.
        Map<ProductionForeCastEntity, ProductionForeCastEntity> dbDatas = new HashMap<>(16);

        DynamicObjectCollection entrys = reportBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {

            ProductionForeCastEntity productionForeCastEntity = new ProductionForeCastEntity();
            productionForeCastEntity.setId(entry.getLong("id"));
            productionForeCastEntity.setOfferingNo(entry.getString("offeringno"));
            productionForeCastEntity.setOfferingId(entry.getLong("offeringid"));
            productionForeCastEntity.setOfferingName(entry.getString("offeringname"));
            // A blank stored strategy becomes "", the same value checkBaseData gives blank
            // imported ones, so the two can match.
            productionForeCastEntity.setDemandmodel(StringUtils.isBlank(entry.getString("demandmodel")) ? "" : entry.getString("demandmodel"));
            DynamicObject user = entry.getDynamicObject("operator");
            // Operator and supply organisation are optional; when absent their ids and numbers
            // stay unset.
            if (user != null) {
                productionForeCastEntity.setOperatorId(user.getLong("id"));
                productionForeCastEntity.setOperatorNo(user.getString("number"));
            }
            DynamicObject org = entry.getDynamicObject("supplyorg");
            if (org != null) {
                productionForeCastEntity.setOrgId(org.getLong("id"));
                productionForeCastEntity.setOrgNo(org.getString("number"));
            }
            dbDatas.put(productionForeCastEntity, productionForeCastEntity);
        }


        return dbDatas;
    }

    @Override
    public void checkBaseData(ProductionForeCastEntity data, Map<String, Map<String, BaseDataEntity>> baseDataDetails) {
        // With no lookup results there is nothing to resolve against, so no errors are recorded.
        if (baseDataDetails == null) {
            return;
        }
        //主键id不为空的数据，不需要校验基础数据
        if (data.getId() != null && data.getId() != 0) {
            return;
        }
        String offeringNo = data.getOfferingNo();
        if (StringUtils.isNotEmpty(offeringNo)) {
            // Product summary codes are tried first and material codes second; an error is
            // recorded only when both miss, and a code found only among materials takes the
            // material's id and name.
            Map<String, BaseDataEntity> offerings = baseDataDetails.get("bd_productsummary");
            BaseDataEntity offering = offerings == null ? null : offerings.get(offeringNo);
            if (offering == null) {
                Map<String, BaseDataEntity> materials = baseDataDetails.get("bd_material");
                BaseDataEntity material = materials == null ? null : materials.get(offeringNo);
                if (material == null) {
                    getSheetHandler().fillErrorMsg(data.getRow(), 1,
                            String.format(ResManager.loadKDString("offring编码“%s”不存在或为不可用、非已审核状态。", "ProductionForecastImportService_1", "mmc-mrp-report", new Object[0]), offeringNo));
                } else {
                    data.setOfferingId((Long) material.getId());
                    data.setOfferingName(material.getName());
                }

            } else {
                data.setOfferingId((Long) offering.getId());
                data.setOfferingName(offering.getName());
            }
        }
        String operatorNo = data.getOperatorNo();
        if (StringUtils.isNotEmpty(operatorNo)) {
            Map<String, BaseDataEntity> users = baseDataDetails.get("bos_user");
            BaseDataEntity user = users == null ? null : users.get(operatorNo);
            // An unknown operator code adds one line to the row's error text in slot 1 and leaves
            // the operator id unset.
            if (user == null) {
                getSheetHandler().fillErrorMsg(data.getRow(), 1,
                        String.format(ResManager.loadKDString("生产计划员编码“%s”不存在或为不可用、非已审核状态。", "ProductionForecastImportService_2", "mmc-mrp-report", new Object[0]), operatorNo));
            } else {
                data.setOperatorId((Long) user.getId());
            }
        }

        String orgNo = data.getOrgNo();
        if (StringUtils.isNotEmpty(orgNo)) {
            Map<String, BaseDataEntity> orgs = baseDataDetails.get("bos_org");
            BaseDataEntity org = orgs == null ? null : orgs.get(orgNo);
            // An unknown organisation code is reported the same way and leaves the organisation id
            // unset.
            if (org == null) {
                getSheetHandler().fillErrorMsg(data.getRow(), 1,
                        String.format(ResManager.loadKDString("供应组织编码“%s”不存在或为不可用、非已审核状态。", "ProductionForecastImportService_3", "mmc-mrp-report", new Object[0]), orgNo));
            } else {
                data.setOrgId((Long) org.getId());
            }
        }

        // 制造策略 demandmodel
        String dataDemandmodel = data.getDemandmodel();
        // The raw value is checked before blanks are cleared: "MTO" passes, "XYZ" is an error, and
        // " " is an error that is then set to "".
        if (StringUtils.isNotEmpty(dataDemandmodel) && !DATADEMANDMODELS.contains(dataDemandmodel)) {
            getSheetHandler().fillErrorMsg(data.getRow(), 1, String.format(ResManager.loadKDString("制造策略“%s”错误。", "ProductionForecastImportService_4", "mmc-mrp-report", new Object[0]), dataDemandmodel));
        }
        // 制造策略 为空，给空字符串
        if (StringUtils.isBlank(dataDemandmodel)) {
            data.setDemandmodel("");
        }

    }

    @Override
    public void saveOrUpdateData() {
        List<ProductionForeCastEntity> datas = getSheetHandler().getDatas();
        // Shared batch limit for the entry updates and for both insert passes.
        int batchSize = 100;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
        // Routes all SQL to the database that holds the report entity.
        DBRoute dbRoute = new DBRoute(entityType.getDBRouteKey());
        List<Object[]> addEntrys = new ArrayList<>();
        List<Object[]> addSubEntrys = new ArrayList<>();
        List<Object[]> updateEntrys = new ArrayList<>();
        List<Object[]> updateSubEntrys = new ArrayList<>();
        List<AbstractReportColumn> columns = getSheetHandler().getCloumns();
        // Dynamic columns start right after the fixed ones; each becomes one detail row per entry.
        int firstDynamicIndex = getSheetHandler().getFixCloumnsEndIndex() + 1;

        Iterator<ProductionForeCastEntity> iterator = datas.iterator();
        long userId = RequestContext.get().getCurrUserId();
        // One user and one timestamp are stamped on every row in this save.
        Date time = new Date();
        int updateSize = 0, addSize = 0;
        //预生成新增分录及明细的ID
        int newRowCount = getSheetHandler().getNewRowCount();
        // Reserves one id per new entry plus one per detail cell. For example, with 3 new rows and
        // 12 columns where the first dynamic column is 4, this gives 3 + 3×(12−4) = 27 ids. New
        // entries take ids from the low end, counting down from newRowCount, and details take them
        // from the top, counting down from idSize, so the two ranges do not overlap as long as the
        // count matches.
        int idSize = newRowCount + newRowCount * (columns.size() - firstDynamicIndex);
        long[] ids = ID.genLongIds(idSize);
        while (iterator.hasNext()) {
            ProductionForeCastEntity item = iterator.next();
            Long id = item.getId();
            // A non-zero id means the row came from the database, so it is updated rather than
            // inserted.
            if (id != null && id != 0) {
                updateSize++;
                //更新
                Object[] entryParams = new Object[4];
                // Order matches updateEntry's placeholders: modifier, modify time, remark, then
                // entry id.
                entryParams[0] = userId;
                entryParams[1] = time;
                entryParams[2] = item.getRemark();
                entryParams[3] = id;
                updateEntrys.add(entryParams);
                // One detail update per dynamic column, matched by entry id and field key;
                // dynamicData must hold a value for every dynamic column, e.g. with first dynamic
                // index 4, column 6 reads index 2.
                for (int i = firstDynamicIndex; i < columns.size(); i++) {
                    Object[] subEntryParams = new Object[3];
                    ReportColumn reportColumn = (ReportColumn) columns.get(i);
                    String fieldKey = reportColumn.getFieldKey();
                    List<BigDecimal> dynamicData = item.getDynamicData();
                    int index = i - firstDynamicIndex;
                    BigDecimal value = dynamicData.get(index);
                    subEntryParams[0] = value;
                    subEntryParams[1] = item.getId();
                    subEntryParams[2] = fieldKey;
                    updateSubEntrys.add(subEntryParams);
                }
            } else {
                //新增
                addSize++;
                // Fourteen values in the column order of saveEntry's insert.
                Object[] saveEntryParams = new Object[14];
                // Decrementing before the read keeps the index within 0 to newRowCount−1.
                newRowCount--;
                long entryId = ids[newRowCount];
                saveEntryParams[0] = billId;
                saveEntryParams[1] = entryId;
                saveEntryParams[2] = item.getOfferingNo();
                saveEntryParams[3] = item.getOfferingName();
                saveEntryParams[4] = item.getOfferingId();
                saveEntryParams[5] = item.getOrgId();
                saveEntryParams[6] = item.getDemandmodel();
                saveEntryParams[7] = item.getOperatorId();
                // New entries get fixed starting values for facqstatus, facquser and fqty.
                saveEntryParams[8] = "A";
                saveEntryParams[9] = 0L;
                saveEntryParams[10] = userId;
                saveEntryParams[11] = time;
                saveEntryParams[12] = item.getRemark();
                saveEntryParams[13] = BigDecimal.ZERO;
                addEntrys.add(saveEntryParams);
                for (int i = firstDynamicIndex; i < columns.size(); i++) {
                    ReportColumn reportColumn = (ReportColumn) columns.get(i);
                    String fieldKey = reportColumn.getFieldKey();
                    String fieldName = reportColumn.getCaption().getLocaleValue();
                    List<BigDecimal> dynamicData = item.getDynamicData();
                    int index = i - firstDynamicIndex;
                    BigDecimal value = dynamicData.get(index);
                    Object[] saveSubEntryParams = new Object[6];
                    saveSubEntryParams[0] = entryId;
                    // Decrementing before the read makes the first detail take ids[idSize−1], the
                    // top of the block.
                    idSize--;
                    saveSubEntryParams[1] = ids[idSize];
                    saveSubEntryParams[2] = fieldKey;
                    saveSubEntryParams[3] = fieldName;
                    saveSubEntryParams[4] = value;
                    // The sequence is the 0-based position among the dynamic columns.
                    saveSubEntryParams[5] = index;
                    addSubEntrys.add(saveSubEntryParams);
                }
            }
            // Entry updates grow by one per row, so equality flushes every 100; the last row
            // flushes whatever remains.
            if (updateEntrys.size() == batchSize || !iterator.hasNext()) {
                updateEntry(updateEntrys, dbRoute);
                updateEntrys.clear();
            }
            // Detail updates grow by one per dynamic column per row, so they are flushed once past
            // 100: with 8 columns, 13 rows give 104 and trigger a write.
            if (updateSubEntrys.size() > batchSize || !iterator.hasNext()) {
                updateSubEntry(updateSubEntrys, dbRoute);
                updateSubEntrys.clear();
            }
        }
        int addEntrysSize = addEntrys.size();
        int fromIndex = 0;
        int toIndex;
        if (addEntrysSize > 0) {
            // Inserts run after the loop in slices of at most 100, e.g. 250 rows go as 0–100,
            // 100–200, 200–250.
            while (fromIndex < addEntrysSize) {
                toIndex = fromIndex + batchSize;
                if (toIndex > addEntrysSize) {
                    toIndex = addEntrysSize;
                }
                saveEntry(addEntrys.subList(fromIndex, toIndex), dbRoute);
                fromIndex = toIndex;
            }
        }
        int addSubEntrySize = addSubEntrys.size();
        fromIndex = 0;
        // Details exist only for new entries, so this pass runs only when entries were added, and
        // always after them.
        if (addEntrysSize > 0) {
            while (fromIndex < addSubEntrySize) {
                toIndex = fromIndex + batchSize;
                if (toIndex > addSubEntrySize) {
                    toIndex = addSubEntrySize;
                }
                saveSubEntry(addSubEntrys.subList(fromIndex, toIndex), dbRoute);
                fromIndex = toIndex;
            }
        }
        // Reports how many rows were added and how many updated.
        setCompleted(addSize, updateSize);
    }

    private void updateEntry(List<Object[]> updateEntrys, DBRoute dbRoute) {
        // Updates only the audit fields and remark; codes, organisation and strategy of an
        // existing entry are left as stored.
        String sql = "update t_mrp_production_datafix set fmodifierfield = ?,fmodifytime = ?,fremark = ? where FEntryID = ?";
        executeSql(sql, updateEntrys, dbRoute);
    }

    private void saveEntry(List<Object[]> params, DBRoute dbRoute) {
        String sql = "insert  into t_mrp_production_datafix (fid,fentryid,fofferingno,fofferingname,fofferingid,fsupplyorg,fdemandmodel,foperator,facqstatus,facquser,fmodifierfield,fmodifytime,fremark,fqty) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        executeSql(sql, params, dbRoute);
    }

    private void saveSubEntry(List<Object[]> params, DBRoute dbRoute) {
        String sql = "insert  into t_mrp_production_datasub (fentryid,fdetailid,ffieldkey,ffieldcaption,ffieldvalue,fsequence) values (?,?,?,?,?,?)";
        executeSql(sql, params, dbRoute);
    }

    private void updateSubEntry(List<Object[]> params, DBRoute dbRoute) {
        // Rewrites one value per entry and field key; a key with no stored detail row changes
        // nothing.
        String sql = "update t_mrp_production_datasub set ffieldvalue = ? where FEntryID = ? and ffieldkey = ? ";
        executeSql(sql, params, dbRoute);
    }
}
