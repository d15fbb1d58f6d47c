/*
 * Imports stock forecast rows from an Excel sheet into the existing stock forecast report bill of
 * one plan, adding new entries and updating existing ones. handleExcel sets the required columns
 * and hands parsing to the base class. selectReportData loads the bill's current entries and
 * remembers the bill id. checkBaseData and checkBusinessData fill material, organization, demand
 * model, service-use flag and quantities on new rows. saveOrUpdateData then writes everything with
 * batched SQL into a main entry table and a per-dynamic-column sub table, using the bill id
 * captured earlier.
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

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.enmus.RptTypeEnum;
import kd.mmc.mrp.rpt.entity.BaseDataEntity;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.rpt.entity.StockForeCastEntity;
import kd.mmc.mrp.rpt.util.CalcProductionForecastUtils;
import kd.mmc.mrp.rpt.util.CalcStockForecastUtils;
import kd.mmc.mrp.rpt.util.RptUtils;

public class StockForecastImportService extends ForcastImportService<StockForeCastEntity> {
    /**
     * Plan number: the planid filter when loading the bill, and the billno filter for weekly and
     * monthly release quantities.
     */
    private final String planNo;
    /**
     * Plan id used to look up the report scheme and the plan's warehouse and location sets.
     */
    private final long planId;
    private static final String ENTITY_NAME = "mrp_rpt_stock_datas";
    /**
     * Header id of the loaded report bill, written as fid of every inserted entry row; 0 until
     * selectReportData has run.
     */
    private long billId;


    /**
     * Columns the sheet handler must find filled in each imported row.
     */
    private static final Set<String> MUST_INPUT_COLUMNS = Sets.newHashSet("material", "supplyorgno");

    public StockForecastImportService(AbstractFormPlugin formPlugin, ForecastSheetHandle<StockForeCastEntity> sheetHandler, String planNo, long planId) {
        super(formPlugin, sheetHandler);
        this.planNo = planNo;
        this.planId = planId;
    }


    @Override
    public void handleExcel(InputStream inputStream) throws Exception {
        // Registered before delegating to the base class, because the handler gets the required
        // columns only here.
        getSheetHandler().setMustInputColumns(MUST_INPUT_COLUMNS);
        super.handleExcel(inputStream);
    }

    /**
     * 获取报表数据
     *
     * @return 报表数据
     */
    @Override
    public Map<StockForeCastEntity, StockForeCastEntity> selectReportData() {
        QFilter qFilter = new QFilter("planid", "=", this.planNo);
        StringJoiner selectProperties = new StringJoiner(",");
        selectProperties.add("id");
        selectProperties.add("entryentity.id");
        selectProperties.add("entryentity.material");
        selectProperties.add("entryentity.supplyorg");
        // Only the header id and the entries' id, material and supply organization are loaded,
        // since those are all the import needs from the bill.
        DynamicObject reportBill = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, selectProperties.toString(), qFilter.toArray());
        // With no bill for the plan there is nothing to attach entries to, so the whole import
        // stops with an error.
        if (reportBill == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：未生成预测数据，不允许导入。", "StockForecastImportService_0", "mmc-mrp-report", new Object[0]), this.planNo));
        }

        this.billId = reportBill.getLong("id");

        // Each entity is both key and value, so lookups in this map go through
        // StockForeCastEntity's equals and hashCode.
        Map<StockForeCastEntity, StockForeCastEntity> dbDatas = new HashMap<>(16);
        DynamicObjectCollection entrys = reportBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            StockForeCastEntity entity = new StockForeCastEntity();
            entity.setId(entry.getLong("id"));
            DynamicObject material = entry.getDynamicObject("material");
            // An entry with no material or organization keeps those fields unset on the entity and
            // is still added to the map.
            if (material != null) {
                entity.setMaterialId(material.getLong("id"));
                entity.setMaterialNo(material.getString("number"));
            }
            DynamicObject org = entry.getDynamicObject("supplyorg");
            if (org != null) {
                entity.setOrgId(org.getLong("id"));
                entity.setOrgNo(org.getString("number"));
            }
            dbDatas.put(entity, entity);
        }
        return dbDatas;
    }

    /**
     * 校验基础资料
     *
     * @param data 导入数据
     * @param baseDataDetails 基础资料
     */
    @Override
    public void checkBaseData(StockForeCastEntity data, Map<String, Map<String, BaseDataEntity>> baseDataDetails) {
        // A null map turns every base-data check off for this row.
        if (baseDataDetails == null) {
            return;
        }

        if (data.getId() != null && data.getId() != 0) {
            //修改不需要校验基础资料
            return;
        }

        String materialNo = data.getMaterialNo();
        if (StringUtils.isNotEmpty(materialNo)) {

            // Base data is grouped by type key, then by number; a missing "bd_material" group is
            // treated the same as an unknown number.
            Map<String, BaseDataEntity> materials = baseDataDetails.get("bd_material");
            BaseDataEntity material = materials == null ? null : materials.get(materialNo);
            if (material == null) {
                // The error is recorded against the row at column 1 and checking goes on, so one
                // row can report both a material and an organization error.
                getSheetHandler().fillErrorMsg(data.getRow(), 1, String.format(ResManager.loadKDString("物料编码“%s”不存在或为不可用、非已审核状态。", "StockForecastImportService_1", "mmc-mrp-report", new Object[0]), materialNo));
            } else {
                // On a match the id comes from the base data, and the material number field is
                // replaced by the base data's name.
                data.setMaterialId((Long) material.getId());
                data.setMaterialNo(material.getName());
            }
        }

        String orgNo = data.getOrgNo();
        if (StringUtils.isNotEmpty(orgNo)) {
            Map<String, BaseDataEntity> orgs = baseDataDetails.get("bos_org");
            BaseDataEntity org = orgs == null ? null : orgs.get(orgNo);
            if (org == null) {
                getSheetHandler().fillErrorMsg(data.getRow(), 1, String.format(ResManager.loadKDString("供应组织编码“%s”不存在或为不可用、非已审核状态。", "StockForecastImportService_2", "mmc-mrp-report", new Object[0]), orgNo));
            } else {
                // Only the organization id is copied; the number typed in the sheet stays.
                data.setOrgId((Long) org.getId());
            }
        }
    }

    /**
     * 校验业务数据
     *
     * @param data 导入数据
     */
    @Override
    public void checkBusinessData(StockForeCastEntity data) {
        /*根据 物料id+需求组织 去[物料计划]中取 制造策略组
        根据 制造策略组 去[制造策略组]中取 制造策略。
         取对应的系统便签或分配属性【需求模型】*/
        if (data.getId() != null && data.getId() != 0) {
            //修改不需要校验业务数据
            return;
        }
        Long materialId = data.getMaterialId();
        Long orgId = data.getOrgId();
        // If either id is missing, from an empty cell or a failed lookup, no business check runs
        // and demand model, service-use flag and quantities stay unset.
        if (materialId != null && orgId != null) {
            QFilter materialFilter = new QFilter("masterid", "=", materialId);
            QFilter orgFilter = new QFilter("createorg", "=", orgId);
            // The material plan is matched by master id and creating organization, and only its
            // manufacturing strategy group is read.
            DynamicObject materialplan = QueryServiceHelper.queryOne("mpdm_materialplan", "manufacturegroup", new QFilter[]{materialFilter, orgFilter});
            // Without a material plan the row gets an error and no quantities are computed.
            if (materialplan == null) {
                getSheetHandler().fillErrorMsg(data.getRow(), 1, ResManager.loadKDString("物料编码和供应组织编码组合不存在物料计划信息。", "StockForecastImportService_3", "mmc-mrp-report", new Object[0]));
                return;
            }
            //制造策略组
            long manufacturegroupId = materialplan.getLong("manufacturegroup");
            QFilter groupFilter = new QFilter("id", "=", manufacturegroupId);
            // Sorting by priority descending puts the highest-priority strategy of the group
            // first, and only that one is used.
            DynamicObjectCollection strategies = QueryServiceHelper.query("mpdm_manustrategy_group", "entryentity.strategynumber", groupFilter.toArray(), "entryentity.priority desc");
            if (strategies == null || strategies.isEmpty()) {
                // An empty demand model is neither MTS nor STO, so such rows later take the
                // product-family branch.
                data.setDemandmodel("");
            } else {
                DynamicObject topStrategy = strategies.get(0);
                QFilter strategyFilter = new QFilter("id", "=", topStrategy.get("entryentity.strategynumber"));
                DynamicObject manustrategy = QueryServiceHelper.queryOne("mpdm_manustrategy", "demandmodel", strategyFilter.toArray());
                data.setDemandmodel(manustrategy.getString("demandmodel"));
            }

            //封装物料是否服务用料
            QFilter materialIdFilter = new QFilter("id", "=", data.getMaterialId());
            DynamicObject material = QueryServiceHelper.queryOne("bd_material", "materialtype", materialIdFilter.toArray());
            String materialtype = material.getString("materialtype");
            // Material type "9" gives service-use "Y"; any other type, including null, gives "N".
            if ("9".equals(materialtype)) {
                data.setServiceuse("Y");
            } else {
                data.setServiceuse("N");
            }

            //查询物料库存数据
            RptSchemeInfo rptSchemeInfo = RptUtils.getRptSchemeInfo(planId, RptTypeEnum.STOCK_FORECAST.getValue());
            // The plan's "warehouse" and "location" sets narrow the inventory query below.
            Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(null, planId);

            // Sets start with just the imported material and organization; the material set may be
            // replaced by product-family items.
            Set<Long> materialIds = Sets.newHashSet(materialId);
            Set<Long> storageOrgs = Sets.newHashSet(orgId);

            DataSet familyItems = null;

            try {
                String algoKey = StockForecastImportService.class.getName();
                // A one-row dataset of the imported material and organization is the left side of
                // every join, so the row survives even when no inventory or order matches, and
                // unmatched quantities come back as null.
                RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"materialId", "orgId"}, new DataType[]{DataType.LongType, DataType.LongType});
                Algo algo = Algo.create(algoKey);
                DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
                dataSetBuilder.append(new Object[]{materialId, orgId});
                DataSet dataSet = dataSetBuilder.build();

                // For any demand model other than MTS and STO, the material is treated as a
                // product-family head and the quantities are gathered for its family items.
                if (!StringUtils.equals("MTS", data.getDemandmodel()) && !StringUtils.equals("STO", data.getDemandmodel())) {
                    familyItems = this.getPbomItem(materialId);
                    // A copy is iterated so that familyItems stays unread for the join below.
                    DataSet familyItemsCopy = familyItems.copy();
                    // When the family has items, the quantity queries use the items instead of the
                    // head; with no items, familyItems is reset to null and the head material is
                    // used as is.
                    if (familyItemsCopy.hasNext()) {
                        materialIds.clear();
                        while (familyItemsCopy.hasNext()) {
                            Row row = familyItemsCopy.next();
                            materialIds.add(row.getLong("materielitem"));
                        }
                    } else {
                        familyItems = null;
                    }
                }

                String[] selectFields = {"materialId"};
                String joinMaterialField = "materialId";
                if (familyItems != null) {
                    // In the family case the join key becomes materielitem, so every later join
                    // matches inventory and orders by item, giving one row per item.
                    selectFields = (String[]) ArrayUtils.add(selectFields, "materielitem");
                    joinMaterialField = "materielitem";
                    dataSet = dataSet.leftJoin(familyItems).on("materialId", "materielpbom").select(selectFields).finish();
                }

                // All three quantity sources are limited to the same material set, and inventory
                // also to the supply organization and the plan's warehouses and locations.
                DataSet inventoryDataSet = CalcStockForecastUtils.queryMaterialInventory(algoKey, materialIds, storageOrgs, planInfo.get("warehouse"), planInfo.get("location"), rptSchemeInfo);
                DataSet weekQtyDataSet = this.queryWeekQty(algoKey, planNo, materialIds);
                DataSet monthQtyDataSet = this.queryMonthQty(algoKey, planNo, materialIds);

                // Each join appends one column to selectFields, so columns from earlier joins
                // carry through to the final row.
                selectFields = (String[]) ArrayUtils.add(selectFields, "threeqty");
                dataSet = dataSet.leftJoin(inventoryDataSet).on(joinMaterialField, "material").select(selectFields).finish();

                selectFields = (String[]) ArrayUtils.add(selectFields, "weekqty");
                dataSet = dataSet.leftJoin(weekQtyDataSet).on(joinMaterialField, "entryentity.material").select(selectFields).finish();

                selectFields = (String[]) ArrayUtils.add(selectFields, "monthqty");
                dataSet = dataSet.leftJoin(monthQtyDataSet).on(joinMaterialField, "entryentity.material").select(selectFields).finish();

                // Only the first joined row is read; with several family items, the quantities
                // come from whichever item row is first.
                Row row = dataSet.next();
                // Null from an unmatched left join is stored as zero, so the saved quantities are
                // never null for checked rows.
                data.setThreeqty(row.getBigDecimal("threeqty") == null ? BigDecimal.ZERO : row.getBigDecimal("threeqty"));
                data.setWeekqty(row.getBigDecimal("weekqty") == null ? BigDecimal.ZERO : row.getBigDecimal("weekqty"));
                data.setMonthqty(row.getBigDecimal("monthqty") == null ? BigDecimal.ZERO : row.getBigDecimal("monthqty"));
            } finally {
                // All datasets, including any from the queries above, are closed even when a query
                // or join throws.
                Algo.closeAllDataSet();
            }
        }

    }

    /**
     * Returns one row per product-family item whose head (materielpbom) is the given material; the
     * head column is kept as the join key.
     */
    public DataSet getPbomItem(Long materialId) {
        QFilter qFilter = new QFilter("materielpbom", "=", materialId);
        String selectStr = "materielitem,materielpbom";
        return QueryServiceHelper.queryDataSet(StockForecastImportService.class.getName(), "mds_productfamily", selectStr, qFilter.toArray(), null);
    }

    /**
     * Weekly release-order lines of the plan for the given materials, with qty renamed weekqty and
     * the material column kept as the join key.
     */
    public DataSet queryWeekQty(String algoKey, String planNo, Set<Long> materialIds) {
        return QueryServiceHelper.queryDataSet(algoKey,
                "mrp_weeksendorder",
                "id,entryentity.material,entryentity.qty weekqty",
                new QFilter[]{new QFilter("billno", "=", planNo), new QFilter("entryentity.material", "in", materialIds)},
                null);
    }

    /**
     * Monthly counterpart of queryWeekQty, reading monthly release orders and renaming qty to
     * monthqty.
     */
    public DataSet queryMonthQty(String algoKey, String planNo, Set<Long> materialIds) {
        return QueryServiceHelper.queryDataSet(algoKey,
                "mrp_monthsendorder",
                "id,entryentity.material,entryentity.qty monthqty",
                new QFilter[]{new QFilter("billno", "=", planNo), new QFilter("entryentity.material", "in", materialIds)},
                null);
    }

    /**
     * 保存或修改
     */
    @Override
    public void saveOrUpdateData() {
        // Rows with a nonzero id update existing entries; all others are inserted.
        List<StockForeCastEntity> datas = getSheetHandler().getDatas();

        //批量执行sql
        final int batchSize = 100;
        // The route comes from the entity's metadata so the raw SQL runs against the same database
        // as the report entity.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
        DBRoute dbRoute = new DBRoute(entityType.getDBRouteKey());

        // 主表数据
        List<Object[]> addEntrys = new ArrayList<>();

        // 子表数据
        List<Object[]> addSubEntrys = new ArrayList<>();
        List<Object[]> updateEntrys = new ArrayList<>();
        List<Object[]> updateSubEntrys = new ArrayList<>();


        // Fixed columns come first; every column from firstDynamicIndex to the end yields one
        // sub-table value per row.
        List<AbstractReportColumn> columns = getSheetHandler().getCloumns();
        //第一个动态列的index
        int firstDynamicIndex = getSheetHandler().getFixCloumnsEndIndex() + 1;


        Iterator<StockForeCastEntity> iterator = datas.iterator();
        // Every row written in this call shares this user and timestamp as modifier and modify
        // time.
        long userId = RequestContext.get().getCurrUserId();
        Date time = new Date();

        //统计修改和新增的数量
        int updateSize = 0;
        int addSize = 0;

        // The id array is sized from this count, so it has to equal the number of rows without an
        // id.
        int newRowCount = getSheetHandler().getNewRowCount();
        //单据体id个数 = 单据体数据量 + 单据体数据量 * 动态列数量
        int idSize = newRowCount + newRowCount * (columns.size() - firstDynamicIndex);

        // All ids for one import are fetched in one call. New main rows take ids counting down
        // from newRowCount - 1, and their sub rows take ids counting down from the top of the array.
        // For example, with newRowCount 2 and 3 dynamic columns, idSize is 2 + 2 * 3 = 8: main rows
        // use ids[1] and ids[0], and sub rows use ids[7] down to ids[2].
        long[] ids = ID.genLongIds(idSize);

        while (iterator.hasNext()) {

            StockForeCastEntity item = iterator.next();
            //主表数据
            Long id = item.getId();
            //修改数据
            if (id != null && id != 0) {
                updateSize++;
                // Parameter order matches updateEntry: modifier, modify time, remark, then the
                // entry id for the where clause.
                Object[] entryParams = new Object[]{
                        userId,
                        time,
                        item.getRemark(),
                        id
                };
                updateEntrys.add(entryParams);

                //修改子表
                for (int i = firstDynamicIndex; i < columns.size(); i++) {
                    // Order matches updateSubEntry: new value, then entry id and field key to
                    // locate the sub row.
                    Object[] subEntryParams = new Object[3];
                    ReportColumn reportColumn = (ReportColumn) columns.get(i);
                    String fieldKey = reportColumn.getFieldKey();
                    List<BigDecimal> dynamicData = item.getDynamicData();
                    // Dynamic values are stored in column order starting at the first dynamic
                    // column, so column i maps to dynamicData index i - firstDynamicIndex.
                    int index = i - firstDynamicIndex;
                    BigDecimal value = dynamicData.get(index);
                    subEntryParams[0] = value;
                    subEntryParams[1] = item.getId();
                    subEntryParams[2] = fieldKey;
                    updateSubEntrys.add(subEntryParams);
                }
            } else {//新增数据
                addSize++;
                // The 18 values follow the column order of the insert in saveEntry. Releaser and
                // first releaser start as 0, the release status as "A".
                Object[] saveEntryParams = new Object[18];
                // Decrementing before indexing keeps main row ids inside 0..newRowCount-1, below the
                // range that sub rows take from the top.
                newRowCount--;
                long entryId = ids[newRowCount];
                // billId is set only by selectReportData, so that method must run before saving,
                // or new rows get fid 0.
                saveEntryParams[0] = billId;
                saveEntryParams[1] = entryId;
                saveEntryParams[2] = item.getMaterialId();
                saveEntryParams[3] = item.getServiceuse();
                saveEntryParams[4] = item.getOrgId();
                saveEntryParams[5] = item.getDemandmodel();
                saveEntryParams[6] = item.getOperatorId();
                saveEntryParams[7] = 0L;
                saveEntryParams[8] = "A";
                saveEntryParams[9] = 0L;
                saveEntryParams[10] = userId;
                saveEntryParams[11] = time;
                saveEntryParams[12] = item.getRemark();
                //fweekqty 周下达量
                saveEntryParams[13] = item.getWeekqty();
                //finvqty  库存可用量
                saveEntryParams[14] = BigDecimal.ZERO;
                //fmonthqty  月下达量
                saveEntryParams[15] = item.getMonthqty();
                //fthreeqty
                saveEntryParams[16] = item.getThreeqty();
                //fdullqty  滞销量
                saveEntryParams[17] = BigDecimal.ZERO;
                addEntrys.add(saveEntryParams);
                //新增子表数据
                for (int i = firstDynamicIndex; i < columns.size(); i++) {

                    ReportColumn reportColumn = (ReportColumn) columns.get(i);
                    String fieldKey = reportColumn.getFieldKey();
                    // The localized caption is stored with each sub row, and the dynamic index is
                    // saved as its sequence.
                    String fieldName = reportColumn.getCaption().getLocaleValue();
                    List<BigDecimal> dynamicData = item.getDynamicData();
                    int index = i - firstDynamicIndex;
                    BigDecimal value = dynamicData.get(index);

                    // Sub rows point to their main row through entryId, the id just taken for the
                    // new entry.
                    Object[] saveSubEntryParams = new Object[]{
                            entryId,
                            ids[--idSize],
                            fieldKey,
                            fieldName,
                            value,
                            index
                    };
                    addSubEntrys.add(saveSubEntryParams);
                }
            }


            // Main-row updates are flushed every 100 rows and once more at the last sheet row,
            // whatever the list size then.
            if (updateEntrys.size() == batchSize || !iterator.hasNext()) {
                //执行修改数据
                this.updateEntry(updateEntrys, dbRoute);
                updateEntrys.clear();
            }

            // Sub-row updates are flushed once the list passes 100 or at the last sheet row; each
            // row adds one entry per dynamic column, so a flush can hold more than 100.
            if (updateSubEntrys.size() > batchSize || !iterator.hasNext()) {
                //执行子表修改
                this.updateSubEntry(updateSubEntrys, dbRoute);
                updateSubEntrys.clear();
            }
        }


        // Inserts wait until every row is read and then go in slices of 100; for 250 new rows that
        // is 100, 100 and 50.
        int addEntrysSize = addEntrys.size();
        if (addEntrysSize > 0) {
            for (int fromIndex = 0; fromIndex < addEntrysSize; ) {
                int toIndex = fromIndex + batchSize;
                if (toIndex > addEntrysSize) {
                    toIndex = addEntrysSize;
                }
                //执行新增
                this.saveEntry(addEntrys.subList(fromIndex, toIndex), dbRoute);
                fromIndex = toIndex;
            }

        }

        int addSubEntrySize = addSubEntrys.size();
        // Sub rows are only added for new main rows, so the main count alone decides; 250 new rows
        // with 3 dynamic columns give 750 sub rows in 8 slices, seven of 100 and one of 50.
        if (addEntrysSize > 0) {
            for (int fromIndex = 0; fromIndex < addSubEntrySize; ) {
                int toIndex = fromIndex + batchSize;
                if (toIndex > addSubEntrySize) {
                    toIndex = addSubEntrySize;
                }
                //执行子表新增
                this.saveSubEntry(addSubEntrys.subList(fromIndex, toIndex), dbRoute);
                fromIndex = toIndex;
            }
        }

        // Reports how many rows were added and how many updated.
        setCompleted(addSize, updateSize);

    }

    /**
     * 修改单据体数据
     *
     * @param updateEntrys 修改数据
     * @param dbRoute      dbRoute
     */
    private void updateEntry(List<Object[]> updateEntrys, DBRoute dbRoute) {
        // Only modifier, modify time and remark change; quantities, material and organization of
        // an existing entry stay.
        String sql = "update t_mrp_stock_datafix set fmodifierfield = ?,fmodifytime = ?,fremark = ? where FEntryID = ?";
        this.executeSql(sql, updateEntrys, dbRoute);
    }

    /**
     * 新增单据体数据
     *
     * @param params 参数
     * @param dbRoute dbRoute
     */
    private void saveEntry(List<Object[]> params, DBRoute dbRoute) {
        // The 18 placeholders match the 18 slots of saveEntryParams, in the same order.
        String sql = "insert  into t_mrp_stock_datafix (fid,fentryid,fmaterial,fisserviceuse,fsupplyorg,fdemandmodel,foperator,freleaser,freleasestatus,ffirstreleaser,fmodifierfield,fmodifytime,fremark,fweekqty,finvqty,fmonthqty,fthreeqty,fdullqty) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        this.executeSql(sql, params, dbRoute);
    }


    /**
     * 新增子表数据
     *
     * @param params 参数
     * @param dbRoute dbRoute
     */
    private void saveSubEntry(List<Object[]> params, DBRoute dbRoute) {
        // One row per dynamic column per new entry, each with its own detail id.
        String sql = "insert  into t_mrp_stock_datasub (fentryid,fdetailid,ffieldkey,ffieldcaption,ffieldvalue,fsequence) values (?,?,?,?,?,?)";
        this.executeSql(sql, params, dbRoute);
    }


    /**
     * 修改子表数据
     *
     * @param params 参数
     * @param dbRoute dbRoute
     */
    private void updateSubEntry(List<Object[]> params, DBRoute dbRoute) {
        // Matched by entry id and field key and only the value changes; a field key with no
        // existing sub row updates nothing.
        String sql = "update t_mrp_stock_datasub set ffieldvalue = ? where FEntryID = ? and ffieldkey = ? ";
        this.executeSql(sql, params, dbRoute);
    }


}
