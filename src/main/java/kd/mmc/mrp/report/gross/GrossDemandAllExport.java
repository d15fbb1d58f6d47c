/*
 * Exports the gross-demand parent summary of one peg-info record to an .xlsx download while a
 * progress dialog polls this plugin. afterBindData marks the task pending and starts the bar. The
 * first onProgress tick then runs getAllDatas inside that same call; it loads and joins the
 * record's supply entries and passes them to dealData. dealData writes one sheet row per supply
 * material, configuration, auxiliary property and parent material, with quantities bucketed into
 * week or month columns. The progress count, the total and the task state live in the page cache
 * as strings, and later ticks read them to update the label and close the dialog once the task is
 * marked finished.
 */
package kd.mmc.mrp.report.gross;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.entity.gross.MaterialInfo;
import kd.mmc.mrp.common.entity.gross.RequireTypeSummaryEntity2;
import kd.mmc.mrp.common.util.FilePermissionUtil;
import kd.mmc.mrp.report.util.ReportUtil;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 毛需求查询  父项需求类型汇总（包含所有），周，月度数据导出
 *
 */
public class GrossDemandAllExport extends AbstractFormPlugin implements ProgresssListener {

  private static final Log logger = LogFactory.getLog(GrossDemandAllExport.class);

  /**
   * Control key of the progress bar, used to attach this listener and to start and stop the bar.
   */
  private static final String PROGRESSBARAP = "progressbarap";

  private String targetEntity;

  public String getTargetEntity() {
    return targetEntity;
  }

  public void setTargetEntity(String targetEntity) {
    this.targetEntity = targetEntity;
  }

  /**
   * Page-cache key for progress units done so far; SUM is the key for the total, which is five
   * units per supply material.
   */
  private static final String COUNT = "count";

  private static final String SUM = "sum";

  /**
   * Shows units rather than materials, so ten materials read as "40/50" just before the download.
   */
  private String getTip() {
    return String.format(ResManager.loadKDString("正在投放%1$d/%2$d条",
        "GrossDemandAllExport_0", "mmc-mrp-report", new Object[0]), getCount(), getSum());
  }

  /**
   * Integer percent, truncated: for example 37 of 50 units gives 3700 / 50 = 74. A total of 0
   * returns 0, which also avoids dividing by zero before the total is set.
   */
  private int getProgress() {
    int count = StringUtils.isBlank(getCount()) ? 0 : getCount();
    int sum = StringUtils.isBlank(getSum()) ? 0 : getSum();
    if (sum == 0) {
      return 0;
    }
    return (count) * 100 / sum;
  }

  /**
   * Read-modify-write on the cached string; a missing value counts as 0.
   */
  private synchronized void addCount(int increment) {
    int cachedCount = getCount();
    int oldcount = StringUtils.isBlank(cachedCount) ? 0 : cachedCount;
    getPageCache().put(COUNT, String.valueOf(oldcount + increment));
  }

  private synchronized int getCount() {
    return StringUtils.isBlank(getPageCache().get(COUNT)) ? 0
        : Integer.parseInt(getPageCache().get(COUNT));
  }

  private void setSum(int sum) {
    getPageCache().put(SUM, String.valueOf(sum));
  }

  private int getSum() {
    return StringUtils.isBlank(getPageCache().get(SUM)) ? 0
        : Integer.parseInt(getPageCache().get(SUM));
  }

  /**
   * Task states: "-1" means the export is pending, "-2" means it has started, and "0" means it is
   * finished (success, failure or nothing to export), which makes the next tick close the dialog.
   */
  private void settaskid(String taskid) {
    getPageCache().put("taskid", taskid);
  }

  private String gettaskid() {
    return getPageCache().get("taskid");
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    ProgressBar progressBar = this.getControl(PROGRESSBARAP);
    if (progressBar != null) {
      progressBar.addProgressListener(this);
    }
  }

  /**
   * The state is set to "-1" before the bar starts, so the first tick launches the export.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    ProgressBar progressBar = this.getControl(PROGRESSBARAP);
    this.settaskid("-1");
    progressBar.start();
  }

  @Override
  public void onProgress(ProgressEvent progressEvent) {

    // A progress of 0 means nothing has been counted yet, so a preparing message is shown instead
    // of the unit tip.
    int progress = this.getProgress();
    if (progress == 0) {
      Label lblTip = this.getControl("labelap");
      lblTip.setText(
          ResManager.loadKDString("准备导出...", "GrossDemandAllExport_1", "mmc-mrp-report", new Object[0]));
      progressEvent.setProgress(0);
      logger.info("毛需求父项导出");
    } else {
      Label lblTip = this.getControl("labelap");
      lblTip.setText(getTip());
      progressEvent.setProgress(this.getProgress());
    }

    // 执行完成，关闭弹窗，异常返回
    if ("0".equals(gettaskid())) {
      ProgressBar progressBar = this.getControl(PROGRESSBARAP);
      progressBar.stop();
      this.getView().close();
      return;
    }

    // 执行导出操作
    if ("-1".equals(gettaskid())) {
      try {
        // Moved to "-2" before the work runs, so no later tick starts a second export.
        this.settaskid("-2");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // id is the peg-info record key; type is the period choice, where "1" selects weeks in
        // dealData.
        Object id = formShowParameter.getCustomParam("id");
        Object type = formShowParameter.getCustomParam("radiogroupfield");

        this.getAllDatas(id, type);
      } catch (Exception ex) {
        logger.error("导出数据异常：", ex);
        this.getView().showErrorNotification(
            ResManager.loadKDString("导出数据失败。", "GrossDemandAllExport_2", "mmc-mrp-report", new Object[0]));
        this.settaskid("0");
        return;
      }
    }

    // 正常执行完成关闭
    int count = getCount();
    int sum = getSum();
    if (count == 0 || sum == 0) {
      return;
    }
    // The count reaches the total only after dealData's last addCount, which runs after the
    // download. sum / 5 recovers the number of materials, for example 50 / 5 = 10.
    if (count == sum) {
      Label lblTip = this.getControl("labelap");
      lblTip.setText(
          String.format(ResManager.loadKDString("导出数量为：%s", "GrossDemandAllExport_3", "mmc-mrp-report",
              new Object[0]), sum / 5));
      this.getView().showSuccessNotification(
          ResManager.loadKDString("导出成功", "GrossDemandAllExport_4", "mmc-mrp-report", new Object[0]));
      // Marks the task finished, so the next tick stops the bar and closes the view.
      this.settaskid("0");
      return;
    }
  }

  /**
   * Loads the supply entries of record id with their lookup names, sets the progress total, and
   * either runs dealData or shows a tip and marks the task finished.
   */
  private void getAllDatas(Object id, Object type) {
    Set<Long> materialSet = new HashSet<>();
    // Reads the distinct supply materials straight from the entry table. The set size fixes the
    // progress total, and the set drives dealData's per-material loop.
    try (DataSet dataSet = DB.queryDataSet(
        this.getClass().getName(),
        DBRoute.of("scm"),
        "select distinct fsupplymaterialid from t_mrp_peginfodataentry where fid = ?",
        new Object[]{id})) {
      for (Row row : dataSet) {
        materialSet.add(row.getLong("fsupplymaterialid"));
      }
    }
    // Each material counts five units: four after its rows are written and one after the download.
    // For example, 10 materials give a total of 50.
    this.setSum(materialSet.size() * 5);

    // These aliases match the report column field keys (cmaterial_2, pmaterial_2 and so on), which
    // dealData uses to place values in cells.
    StringBuilder sql = new StringBuilder();
    sql.append("entryentity.supplymaterial cmaterial_2,");
    sql.append("entryentity.supplyauxpty auxproperty_2,");
    sql.append("entryentity.configuredcodesup configuredcode_2,");
    sql.append("entryentity.requirematerial pmaterial_2,");
    sql.append("entryentity.demandauxpty pauxproperty_2,");
    sql.append("entryentity.configuredcodedem pconfiguredcode_2,");
    sql.append("entryentity.requireorg requireorg_2,");
    sql.append("entryentity.requireoperator demuser_2,");
    sql.append("entryentity.supplyoperator supuser_2,");
    sql.append("entryentity.supplyqty supplyqty,");
    sql.append("entryentity.supplydate supplydate");

    QFilter billFilter = new QFilter("id", "=", id);
    QFilter datedFilter = new QFilter("entryentity.supplydate", "is not null", "");

    // These lookup tables are read whole, without a filter. The user and configured-code tables
    // are read twice under different aliases, so each can be joined once without field-name
    // clashes.
    DataSet materialRows = ORM.create()
        .queryDataSet(this.getClass().getName(), "bd_material", "id,number,name", null);
    DataSet demuserRows = ORM.create()
        .queryDataSet(this.getClass().getName(), "bos_user", "id demuserid,name demusername", null);
    DataSet supuserRows = ORM.create()
        .queryDataSet(this.getClass().getName(), "bos_user", "id supuserid,name supusername", null);
    DataSet configuredcodeRows = ORM.create()
        .queryDataSet(this.getClass().getName(), "bd_configuredcode",
            "id configuredcodeid,number configuredcodenumber", null);
    DataSet pconfiguredcodeRows = ORM.create()
        .queryDataSet(this.getClass().getName(), "bd_configuredcode",
            "id pconfiguredcodeid,number pconfiguredcodenumber", null);

    // Grouping by all eleven selected fields, supplyqty included, folds entries that are identical
    // in every field into one row, and total_2 sums their quantities. For example, two identical
    // entries of 5 become one row with total_2 = 10.
    DataSet supplyRows = QueryServiceHelper.queryDataSet(
        this.getClass().getName(),
        "mrp_peginfodata",
        sql.toString(),
        new QFilter[]{billFilter, datedFilter},
        null
    ).groupBy(new String[]{"cmaterial_2", "pmaterial_2", "requireorg_2",
        "demuser_2", "supuser_2", "supplyqty", "supplydate", "configuredcode_2", "pconfiguredcode_2",
        "auxproperty_2", "pauxproperty_2"}
    ).sum("supplyqty", "total_2").finish();

    // Left joins keep supply rows whose lookup is missing and leave the added fields null. This
    // first join adds the parent material's number and name, which dealData reads.
    DataSet withParentMaterial = supplyRows.join(materialRows,
        JoinType.LEFT).on("pmaterial_2", "id")
        .select(supplyRows.getRowMeta().getFieldNames(), materialRows.getRowMeta()
            .getFieldNames()).finish();
    DataSet withDemandUser = withParentMaterial.join(demuserRows,
        JoinType.LEFT).on("demuser_2", "demuserid")
        .select(withParentMaterial.getRowMeta().getFieldNames(), demuserRows.getRowMeta()
            .getFieldNames()).finish();
    DataSet withSupplyUser = withDemandUser.join(supuserRows,
        JoinType.LEFT).on("supuser_2", "supuserid")
        .select(withDemandUser.getRowMeta().getFieldNames(), supuserRows.getRowMeta()
            .getFieldNames()).finish();
    DataSet withConfiguredCode = withSupplyUser.join(configuredcodeRows,
        JoinType.LEFT).on("configuredcode_2", "configuredcodeid")
        .select(withSupplyUser.getRowMeta().getFieldNames(), configuredcodeRows.getRowMeta()
            .getFieldNames()).finish();
    DataSet joinedRows = withConfiguredCode.join(pconfiguredcodeRows,
        JoinType.LEFT).on("pconfiguredcode_2", "pconfiguredcodeid")
        .select(withConfiguredCode.getRowMeta().getFieldNames(), pconfiguredcodeRows.getRowMeta()
            .getFieldNames()).finish();

    // dealData runs only when at least one joined row exists. Otherwise a tip is shown and the
    // task is marked finished, so the next tick closes the dialog; a failed write does the same.
    try (DataSet ds = joinedRows) {
      if (ds.hasNext()) {
        try {
          dealData(materialSet, joinedRows, id, type);
        } catch (IOException e) {
          logger.error("导出毛需求数据报错：", e);
          this.getView().showErrorNotification(
              ResManager.loadKDString("导出数据失败。", "GrossDemandAllExport_2", "mmc-mrp-report", new Object[0]));
          this.settaskid("0");
        }
      } else {
        this.getView().showTipNotification(
            ResManager.loadKDString("无数据可导出。", "GrossDemandAllExport_5", "mmc-mrp-report", new Object[0]));
        this.settaskid("0");
      }
    }

  }

  /**
   * 处理导出数据
   *
   * @param materialIdSet 物料id集合
   * @param dataSet       数据集
   * @param id            隐藏主键
   * @param type          周期类型
   * @throws IOException 写出工作簿失败
   */
  private void dealData(Set<Long> materialIdSet, DataSet dataSet, Object id, Object type)
      throws IOException {
    // Any value other than "1", including null, selects month buckets.
    boolean isWeek = "1".equals(type);

    Calendar periodStart = Calendar.getInstance();

    // 获取物料编码
    Map<Long, String> numberMap = new HashMap<>(materialIdSet.size());
    try (DataSet numberRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
        "id,number", new QFilter[]{new QFilter("id", "in", materialIdSet)}, null)) {
      for (Row row : numberRows) {
        numberMap.put(row.getLong("id"), row.getString("number"));
      }
    }

    // Headers and cell order follow the report columns of the parent view's list, so the parent
    // view must still be open.
    ReportList list = this.getView().getParentView().getControl("reportparentlistap");
    List<AbstractReportColumn> columns = list.getReportModel().getColumns();
    // Only the earliest supply date is fetched, because it sets the start of the period columns;
    // undated entries are left out, since nulls may sort first. The record is assumed to exist,
    // since get(0) fails on an empty result.
    DynamicObjectCollection firstSupply = QueryServiceHelper.query("mrp_peginfodata",
        "id,createtime,entryentity.supplydate",
        new QFilter[]{new QFilter("id", "=", id), new QFilter("entryentity.supplydate", "is not null", "")},
        "entryentity.supplydate asc", 1);
    Date createTime = firstSupply.get(0).getDate("createtime");
    Date supplydate = firstSupply.get(0).getDate("entryentity.supplydate");

    if (supplydate == null) {
      return;
    }

    ByteArrayOutputStream outStream = null;
    ByteArrayInputStream inStream = null;
    SXSSFWorkbook workbook = null;
    try {
      workbook = new SXSSFWorkbook();
      SXSSFSheet sheet = workbook.createSheet();
      SXSSFRow firstrow = sheet.createRow(0);
      int columnOffset = 0;
      int n = columns.size();
      for (int i = 0; i < n; i++) {
        AbstractReportColumn abstractReportColumn = columns.get(i);
        // columnOffset stays 0, so the sheet columns line up one to one with the report columns of
        // the parent list.
        SXSSFCell cell = firstrow.createCell((i - columnOffset), CellType.STRING);
        cell.setCellValue(abstractReportColumn.getCaption().toString());
      }
      int rowNum = 1;

      // Both values are read as strings from the parent model; Integer.valueOf throws if either is
      // blank or not numeric.
      Integer starttime = Integer.valueOf((String) this.getView().getParentView().getModel().getValue("starttime"));
      Integer endtime = Integer.valueOf((String) this.getView().getParentView().getModel().getValue("endtime"));

      // The period base is the earlier of the record's creation time and its earliest supply date.
      if (createTime != null && supplydate != null && createTime.compareTo(supplydate) < 0) {
        periodStart.setTime(createTime);
      } else {
        periodStart.setTime(supplydate);
      }
      //加上起始周
      periodStart.add(Calendar.WEEK_OF_YEAR, starttime - 1);
      for (Long materialId : materialIdSet) {
        Map<MaterialInfo, BigDecimal> qtyMap = new HashMap<>();

        // The shared joined dataset is copied before filtering so it can be filtered again for the
        // next material; each copy is closed after its rows are read.
        DataSet rowsOfMaterial = dataSet.copy().filter("cmaterial_2 = " + materialId);

        // Groups the rows first by supply material, configuration and auxiliary property, then by
        // parent material, with one summary entity per parent.
        Map<MaterialInfo, Map<Long, RequireTypeSummaryEntity2>> materialMap = new HashMap<>(32);
        for (Row row : rowsOfMaterial) {
          Long parentMaterialId = row.getLong("pmaterial_2");
          Long configuredcode = row.getLong("configuredcode_2");
          Long pconfiguredcode = row.getLong("pconfiguredcode_2");
          Long auxproperty = row.getLong("auxproperty_2");
          Long pauxproperty = row.getLong("pauxproperty_2");
          MaterialInfo materialInfo = new MaterialInfo(materialId, configuredcode, auxproperty);
          Map<Long, RequireTypeSummaryEntity2> materialInfoMap = materialMap
              .computeIfAbsent(materialInfo, k -> new HashMap<>());
          // Each entity is created with isWeek, endtime - (starttime - 1) and the shifted period
          // start. For example, a start of 3 and an end of 10 pass 8.
          RequireTypeSummaryEntity2 sumEntity = materialInfoMap.computeIfAbsent(parentMaterialId,
              k -> new RequireTypeSummaryEntity2(isWeek, (endtime - (starttime - 1)),
                  periodStart.getTime(), materialId, configuredcode, parentMaterialId,
                  pconfiguredcode, null, null, pauxproperty));
          // Running quantity total per MaterialInfo, used later as the denominator of pct_1.
          BigDecimal qtysum = qtyMap.computeIfAbsent(materialInfo, k -> BigDecimal.ZERO);

          String demuser = row.getString("demusername");
          String supuser = row.getString("supusername");

          String parentMaterialNumber = row.getString("number");
          String parentMaterialName = row.getString("name");
          sumEntity.setParentMaterialNumber(parentMaterialNumber);
          sumEntity.setParentMaterialName(parentMaterialName);

          BigDecimal qty = row.getBigDecimal("total_2");
          Date date = row.getDate("supplydate");
          // Names and numbers are set only when non-blank, so a later row with a missing lookup
          // keeps an earlier value.
          if (StringUtils.isNotBlank(demuser)) {
            sumEntity.setDemuser(demuser);
          }

          if (StringUtils.isNotBlank(supuser)) {
            sumEntity.setSupuser(supuser);
          }
          String configuredcodeNumber = row.getString("configuredcodenumber");
          String pconfiguredcodeNumber = row.getString("pconfiguredcodenumber");
          if (StringUtils.isNotBlank(configuredcodeNumber)) {
            sumEntity.setConfiguredcodeNumber(configuredcodeNumber);
          }
          if (StringUtils.isNotBlank(pconfiguredcodeNumber)) {
            sumEntity.setPconfiguredcodeNumber(pconfiguredcodeNumber);
          }
          Calendar cal = Calendar.getInstance();
          cal.setTime(date);
          // Shifts the date back to Monday, with Sunday treated as day 8. A Wednesday (4) moves 2
          // - 4 = -2 days, and a Sunday moves 2 - 8 = -6 days to the Monday before it. The key is
          // year/month/day with no zero padding.
          if (isWeek) {
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            int day = cal.get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SUNDAY) {
              day = 8;
            }
            cal.add(Calendar.DAY_OF_MONTH, cal.getFirstDayOfWeek() - day);
            String dateString = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
                + cal.get(Calendar.DAY_OF_MONTH);
            // Only keys already present in the entity's map are counted. A quantity without a
            // matching key is left out of the period cell, total_1 and the material total alike.
            if (sumEntity.getQtyMap().containsKey(dateString)) {
              qtyMap.put(materialInfo, qtysum.add(qty));
              sumEntity.getQtyMap()
                  .put(dateString, qty.add(sumEntity.getQtyMap().get(dateString)));
              sumEntity.getQtyMap()
                  .put("total_1", qty.add(sumEntity.getQtyMap().get("total_1")));
            }
          } else {
            // The month key is year/month with a 1-based month that is not padded.
            String monthOfYear = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1);
            if (sumEntity.getQtyMap().containsKey(monthOfYear)) {
              qtyMap.put(materialInfo, qtysum.add(qty));
              sumEntity.getQtyMap()
                  .put(monthOfYear, qty.add(sumEntity.getQtyMap().get(monthOfYear)));
              sumEntity.getQtyMap()
                  .put("total_1", qty.add(sumEntity.getQtyMap().get("total_1")));
            }
          }
          materialInfoMap.put(parentMaterialId, sumEntity);

          materialMap.put(materialInfo, materialInfoMap);
        }
        rowsOfMaterial.close();

        // A new, empty entry row, used only as the context that ReportUtil needs to render
        // auxiliary-property display values.
        DynamicObject peginfodata = BusinessDataServiceHelper.newDynamicObject("mrp_peginfodata");
        DynamicObjectCollection entryentitys = peginfodata.getDynamicObjectCollection("entryentity");
        for (Map.Entry<MaterialInfo, Map<Long, RequireTypeSummaryEntity2>> materialInfoEntry : materialMap
            .entrySet()) {
          Map<Long, RequireTypeSummaryEntity2> sumEntityByParent = materialInfoEntry.getValue();
          MaterialInfo materialInfo = materialInfoEntry.getKey();
          DynamicObject entryentity = new DynamicObject(entryentitys.getDynamicObjectType());
          for (Map.Entry<Long, RequireTypeSummaryEntity2> entry : sumEntityByParent.entrySet()) {
            RequireTypeSummaryEntity2 sumEntity = entry.getValue();
            // One sheet row per parent material under each MaterialInfo. rowNum keeps counting
            // across materials, so rows follow the header without gaps.
            SXSSFRow row = sheet.createRow(rowNum);
            columnOffset = 0;

            int m = columns.size();
            for (int k = 0; k < m; k++) {
              ReportColumn column = (ReportColumn) columns.get(k);
              if ("cmaterial_2".equals(column.getFieldKey())) {
                row.createCell(k - columnOffset).setCellValue(numberMap.get(materialId));
              } else if ("auxproperty_2".equals(column.getFieldKey())) {
                Long auxproperty = materialInfo.getAuxproperty();
                String auxpropertyStr = ReportUtil.getDisplayValueForReport(entryentity,
                    "supplymaterial", "supplyauxpty", materialId, auxproperty);
                row.createCell(k - columnOffset).setCellValue(auxpropertyStr);
              } else if ("configuredcode_2".equals(column.getFieldKey())) {
                row.createCell(k - columnOffset).setCellValue(sumEntity.getConfiguredcodeNumber());
              } else if ("pmaterial_2".equals(column.getFieldKey())) {
                row.createCell(k - columnOffset).setCellValue(sumEntity.getParentMaterialNumber());
              } else if ("pauxproperty_2".equals(column.getFieldKey())) {
                Long pauxproperty = sumEntity.getPauxproperty();
                String auxpropertyStr = ReportUtil.getDisplayValueForReport(entryentity,
                    "requirematerial", "demandauxpty", entry.getKey(), pauxproperty);
                row.createCell(k - columnOffset).setCellValue(auxpropertyStr);
              } else if ("pconfiguredcode_2".equals(column.getFieldKey())) {
                row.createCell(k - columnOffset).setCellValue(sumEntity.getPconfiguredcodeNumber());
              } else if ("pmaterialname_2".equals(column.getFieldKey())) {
                row.createCell(k - columnOffset).setCellValue(sumEntity.getParentMaterialName());
              } else if ("demuser_2".equals(column.getFieldKey())) {
                row.createCell(k - columnOffset).setCellValue(sumEntity.getDemuser());
              } else if ("supuser_2".equals(column.getFieldKey())) {
                row.createCell(k - columnOffset).setCellValue(sumEntity.getSupuser());
              } else if ("fseq".equals(column.getFieldKey())) {
                // The sequence equals the sheet row index, so it starts at 1 under the header.
                row.createCell(k - columnOffset).setCellValue(rowNum);
              } else if ("pct_1".equals(column.getFieldKey())) {
                // A missing or zero material total writes "0%" instead of dividing.
                if (qtyMap.get(materialInfo) == null
                    || qtyMap.get(materialInfo).compareTo(BigDecimal.ZERO) == 0) {
                  row.createCell(k - columnOffset).setCellValue("0%");
                } else {
                  // For example, total_1 = 30 against a material total of 90 gives 3000 / 90 =
                  // 33.33 (two places, HALF_UP), written as "33.33%"; 50 / 100 gives 50.00, which
                  // is stripped to "50%".
                  row.createCell(k - columnOffset)
                      .setCellValue(sumEntity.getQtyMap().get("total_1")
                          .multiply(new BigDecimal(100))
                          .divide(qtyMap.get(materialInfo), 2, RoundingMode.HALF_UP)
                          .stripTrailingZeros()
                          .toPlainString() + "%");
                }
              } else {
                // Every other field key is treated as a period or total key in the entity's
                // quantity map and written as a numeric cell.
                row.createCell(k - columnOffset).setCellValue(
                    new Double(sumEntity.getQtyMap()
                        .get(column.getFieldKey()).toString()).doubleValue());
              }
            }
            rowNum++;
          }
        }
        // This adds 4 of the 5 progress units per material. The remaining unit comes from the
        // final addCount.
        this.addCount(4);
      }
      // The whole workbook is serialized in memory and then handed to the temp-file cache.
      outStream = new ByteArrayOutputStream();
      workbook.write(outStream);
      inStream = new ByteArrayInputStream(outStream.toByteArray());
      TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
      // Lifetime value passed to saveAsUrl for the cached file.
      int timeout = 7200;
      String tempUrl = cache.saveAsUrl(ResManager.loadKDString("毛需求查询-父项需求类型汇总-批量导出.xlsx",
          "GrossDemandAllExport_6", "mmc-mrp-report", new Object[0]), inStream, timeout);
      // Grants access to the cached file for the gross-query form under the current service app
      // before the browser is told to download it.
      FilePermissionUtil.addFilePermission(tempUrl,
          this.getView().getFormShowParameter().getServiceAppId(), "mrp_grossquery",
          "4730fc9f000004ae");
      this.getView().download(tempUrl);
      // Adds the last unit per material, bringing the count to the total so the next tick reports
      // success.
      this.addCount(materialIdSet.size());
    } finally {
      // Streams and workbook are closed on every path, including when the write or the upload
      // throws.
      if (outStream != null) {
        outStream.close();
      }
      if (inStream != null) {
        inStream.close();
      }
      if (workbook != null) {
        workbook.close();
      }
    }
  }
}
