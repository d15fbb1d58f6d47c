/*
 * Report form plugin for an MRP summary list. It checks the query filter before the report runs
 * and narrows the F7 selection lists for material groups, the calculation log, the organization
 * and the operator. It keeps each range "end" field in step with its multi-valued "begin" field,
 * and a click on a material cell opens a detail report. When calshowtotal is set, it replaces the
 * platform's Excel export with a workbook built by SummaryListExporter and sent as a temporary
 * download. checkShowkeycols is used by both query verification and property-change handling, and
 * registerListener must run before beforeF7Select or hyperLinkClick can receive any events.
 */
package kd.mmc.mrp.report.plananalysis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.proxy.ReportListProxy;
import kd.mmc.mrp.business.helper.PlanOperatorGroupHelper;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;
import kd.mmc.mrp.common.util.ControlUtil;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.FilePermissionUtil;
import kd.mmc.mrp.common.util.ShowTipsUtil;
import kd.mmc.mrp.report.util.SummaryListExporter;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Adds F7 and hyperlink handling to the report lifecycle hooks inherited from
 * AbstractMRPRptPlugin.
 */
public class SummaryListRptPlugin extends AbstractMRPRptPlugin
    implements AfterF7SelectListener, HyperLinkClickListener {
  private static final Log logger = LogFactory.getLog(SummaryListRptPlugin.class);
  private static final String MATERIALSTANDAR = "materialstandar";
  private static final String M_MATERIALGROUPBEGIN = "materialgroupbegins";
  private static final String M_MATERIALGROUPEND = "materialgroupend";
  private static final String M_MATERIALBEGIN = "materialbegins";
  private static final String SHOWKEYCOLS = "showkeycols";
  private static final String M_MATERIALEND = "materialend";

  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    return verifyData(queryParam);
  }

  /**
   * Each failed check shows one tip and returns false, so only the first failure is reported; for
   * example, with no calclogno and showkeycols "material,org", only the dimension tip appears and
   * the missing calculation log tip never does.
   */
  private boolean verifyData(ReportQueryParam queryParam) {
    FilterInfo filter = queryParam.getFilter();
    List<String> missingFields = new ArrayList<>(1);
    if (filter.getValue("calclogno") == null) {
      missingFields.add(ResManager.loadKDString("计划运算号", "SummaryListRptPlugin_0", "mmc-mrp-report"));
    }
    String colsStr = filter.getString("showkeycols");
    if (!checkShowkeycols(colsStr)) {
      getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "请至少选择物料、业务组织、物料属性、计划范围四个汇总维度。",
                  "SummaryListRptPlugin_4",
                  "mmc-mrp-report"));
      return false;
    }
    if (!missingFields.isEmpty()) {
      getView().showTipNotification(ShowTipsUtil.appendShowTips(missingFields.toArray(new String[0])));
      return false;
    }
    // Rejects the query when all four material attribute flags are unchecked; any single checked
    // flag lets the query pass.
    if ((filter.getBoolean("fabricatedpart") == false)
        && (filter.getBoolean("externalprocessinpart") == false)
        && (filter.getBoolean("purchasedpart") == false)
        && (filter.getBoolean("storagepart") == false)) {
      getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "请至少勾选一个物料属性。", "SummaryListRptPlugin_1", "mmc-mrp-report"));
      return false;
    }
    return true;
  }

  /**
   * Splits the comma-separated keys into a set and requires org, materialattr, material and
   * planscope; extra keys, any order and duplicates still pass. For example,
   * "planscope,org,material,materialattr,warehouse" passes but "material,org,planscope" fails.
   * Parts are not trimmed, so "org, material" yields " material" and fails.
   */
  private boolean checkShowkeycols(String colsStr) {
    if (StringUtils.isEmpty(colsStr)) {
      return false;
    }
    String[] colsStrs = colsStr.split(",");
    Set<String> colsStrSet = new HashSet<>(Arrays.asList(colsStrs));
    if (!colsStrSet.contains("org")) {
      return false;
    }
    if (!colsStrSet.contains("materialattr")) {
      return false;
    }
    if (!colsStrSet.contains("material")) {
      return false;
    }
    if (!colsStrSet.contains("planscope")) {
      return false;
    }
    return true;
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Both material group controls are cast and used without a null check, so they must exist on
    // the form; calclogno is only hooked when the control is present.
    BasedataEdit base = (BasedataEdit) getControl("materialgroupbegins");
    base.addBeforeF7SelectListener(this);
    base = (BasedataEdit) getControl("materialgroupend");
    base.addBeforeF7SelectListener(this);
    base = (BasedataEdit) getControl("calclogno");
    if (base != null) {
      base.addBeforeF7SelectListener(this);
    }
    // Without this listener, clicks on report cells never reach hyperLinkClick.
    ReportList reportList = (ReportList) getControl("reportlistap");
    reportList.addHyperClickListener(this);
    BasedataEdit org = (BasedataEdit) getView().getControl("filter_org");
    org.addBeforeF7SelectListener(this);
    BasedataEdit operator = (BasedataEdit) getControl("filter_operator");
    operator.addBeforeF7SelectListener(this);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    super.beforeF7Select(e);
    BasedataEdit base = (BasedataEdit) e.getSource();
    // Both material group fields depend on the classification standard: with none chosen, the
    // selection is cancelled; otherwise the list is filtered to groups of that standard, and the
    // standard's key is passed as the groupStandard custom parameter.
    if (("materialgroupbegins".equals(base.getFieldKey()))
        || ("materialgroupend".equals(base.getFieldKey()))) {
      if (getModel().getValue("materialstandar") == null) {
        getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "请先选择物料分类标准。", "SummaryListRptPlugin_3", "mmc-mrp-report"));
        e.setCancel(true);
      } else {
        DynamicObject standard = (DynamicObject) getModel().getValue("materialstandar");
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter filter = new QFilter("standard.id", "=", standard.getPkValue());
        formShowParameter.setCustomParam("groupStandard", standard.getPkValue());
        formShowParameter.getListFilterParameter().getQFilters().add(filter);
      }
    } else if ("calclogno".equals(base.getFieldKey())) {
      ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
      // The calculation log list hides records whose clearstatus is 'B' and records run in the
      // mrp_simulation mode.
      QFilter filter = new QFilter("clearstatus", "!=", Character.valueOf('B'));
      formShowParameter.getListFilterParameter().getQFilters().add(filter);
      formShowParameter
          .getListFilterParameter()
          .getQFilters()
          .add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
    } else if ("filter_org".equals(base.getFieldKey())) {
      ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
      ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
      // Limits the organization list to the ids returned by PlanViewOrgHelper and asks the list to
      // include all sub-organizations.
      formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
      QFilter idFilter =
          new QFilter("id", "in", PlanViewOrgHelper.getOrgIdsByPlanView());
      filterParameter.getQFilters().add(idFilter);
    } else if ("filter_operator".equals(base.getFieldKey())) {
      // Limits the operator list to the user ids gathered from operator groups.
      Set<Long> operatorIds = PlanOperatorGroupHelper.getOperatorUserByGroup();
      ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
      QFilter filter = new QFilter("id", "in", operatorIds);
      formShowParameter.getListFilterParameter().getQFilters().add(filter);
    }
  }

  public void afterF7Select(AfterF7SelectEvent e) {}

  /**
   * Mirrors a begin field into its end field. An empty or null selection clears the end and
   * enables it, and exactly one value copies that value's fbasedataid into the end and enables it.
   * With two or more values, for example groups A and B, the end is cleared and locked.
   */
  private void setSameValue(IDataModel model, String name, DynamicObjectCollection value) {
    if ((value == null) || (value.isEmpty())) {
      model.setValue(name, null);
      getView().setEnable(Boolean.TRUE, new String[] {name});
    } else if (value.size() == 1) {
      model.setValue(name, value.get(0).get("fbasedataid"));
      getView().setEnable(Boolean.TRUE, new String[] {name});
    } else {
      model.setValue(name, null);
      getView().setEnable(Boolean.FALSE, new String[] {name});
    }
  }

  /**
   * Reacts only to the material column. It opens mrp_detailedlist_rpt in a new main tab with the
   * plan organization, the calculation log, the row's material key and its material attribute.
   */
  public void hyperLinkClick(HyperLinkClickEvent e) {
    if ("material".equals(e.getFieldName())) {
      DynamicObject data = e.getRowData();
      Map<String, Object> para = new HashMap<>();
      para.put("formId", "mrp_detailedlist_rpt");
      DynamicObject org = (DynamicObject) getModel().getValue("planorg");
      // An unset plan organization or calculation log is passed as 0 rather than null.
      Long planOrg = (org == null) ? 0L : org.getLong("id");
      DynamicObject calcLog = (DynamicObject) getModel().getValue("calclogno");
      Long logId = (calcLog == null) ? 0L : calcLog.getLong("id");
      para.put("planorg", planOrg);
      para.put("calclogno", logId);
      para.put(
          "materialnumber",
          data.getDynamicObject("material").getPkValue());
      para.put("materialattr", data.getString("materialattr"));
      FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
      showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      getView().showForm(showParameter);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String key = e.getProperty().getName();
    ChangeData[] changeDatas = e.getChangeSet();
    switch (key) {
      // Clears both group fields because the groups on offer are filtered by the standard in
      // beforeF7Select, so earlier picks may not belong to the new standard.
      case "materialstandar":
        getModel().setValue("materialgroupbegins", null);
        getModel().setValue("materialgroupend", null);
        break;
      case "materialgroupbegins":
        setSameValue(
            getModel(),
            "materialgroupend",
            (DynamicObjectCollection) getModel().getValue("materialgroupbegins"));
        break;
      case "materialbegins":
        setSameValue(
            getModel(),
            "materialend",
            (DynamicObjectCollection) getModel().getValue("materialbegins"));
        break;
      case "showkeycols":
        // Each change entry is handled separately: a null value restores the default four
        // dimensions, and a value missing a mandatory key is reverted to its previous value.
        for (ChangeData changeData : changeDatas) {
          DynamicObject changedEntity = changeData.getDataEntity();
          Object newValue = changeData.getNewValue();
          Object oldValue = changeData.getOldValue();
          if (newValue == null) {
            getView()
                .showTipNotification(
                    ResManager.loadKDString(
                        "请至少选择物料、业务组织、物料属性、计划范围四个汇总维度。",
                        "SummaryListRptPlugin_4",
                        "mmc-mrp-report"));
            // Restore the four mandatory summary dimensions without firing change events
            getModel().beginInit();
            if (changedEntity != null) {
              changedEntity.beginInit();
              changedEntity.set("showkeycols", "material,materialattr,org,planscope");
              changedEntity.endInit();
            }
            getModel().endInit();
            // Refreshes the control so the client shows the restored value.
            getView().updateView("showkeycols");
          } else if (!checkShowkeycols(newValue.toString())) {
            getView()
                .showTipNotification(
                    ResManager.loadKDString(
                        "请至少选择物料、业务组织、物料属性、计划范围四个汇总维度。",
                        "SummaryListRptPlugin_4",
                        "mmc-mrp-report"));

            // ControlUtil puts the old value back on the changed entity, so an invalid edit does
            // not stick.
            ControlUtil.setOldValue(
                getView(), getModel(), changedEntity, "showkeycols", oldValue);
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Only exportexcel is intercepted, and only when calshowtotal is true; in that case the
    // standard export is cancelled. An IOException is logged and shown to the user, and other
    // exceptions propagate.
    String operateKey = ((FormOperate) args.getSource()).getOperateKey();
    if ("exportexcel".equals(operateKey)) {
      Boolean calshowtotal = (Boolean) getModel().getValue("calshowtotal");
      if (calshowtotal.booleanValue()) {
        args.setCancel(Boolean.TRUE);
        ReportList list = (ReportList) getControl("reportlistap");
        try {
          exportList(list);
        } catch (IOException e) {
          logger.error("导出MRP汇总清单报错：", e);
          getView().showErrorNotification(e.getMessage());
        }
      }
    }
  }

  /**
   * Shows a loading mask, which the finally block always hides, even when an error occurs. The
   * exporter fills a streaming workbook, which is written fully into an in-memory byte array. That
   * array is saved to the temporary file cache with a timeout of 7200, under a name built from the
   * formatted date and the user name. Download permission is then granted on the URL, and the
   * download starts.
   */
  private void exportList(ReportList reportList) throws IOException {
    getView()
        .showLoading(
            new LocaleString(
                ResManager.loadKDString(
                    "数据导出中，请稍等。", "GrossDemandRptPlugin_2", "mmc-mrp-report")));
    ReportListProxy reportListProxy = reportList.getReportListProxy();
    ByteArrayOutputStream outStream = null;
    ByteArrayInputStream inStream = null;
    SXSSFWorkbook workbook = null;
    try {
      workbook = new SXSSFWorkbook();
      SXSSFSheet sheet = workbook.createSheet();
      SummaryListExporter summaryListExporter = new SummaryListExporter();
      // SummaryListExporter writes the sheet from the report list, its proxy and the page cache.
      summaryListExporter.export(
          workbook, sheet, reportList, reportListProxy, getPageCache());
      outStream = new ByteArrayOutputStream();
      workbook.write(outStream);
      inStream = new ByteArrayInputStream(outStream.toByteArray());
      TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
      int timeout = 7200;
      Date now = new Date();
      String nowStr = DateUtils.formatExportDate(now);
      String userName = RequestContext.get().getUserName();
      String tempUrl =
          cache.saveAsUrl(
              String.format(
                  ResManager.loadKDString(
                      "MRP汇总清单-%1$s-%2$s.xlsx", "SummaryListRptPlugin_5", "mmc-mrp-report"),
                  new Object[] {nowStr, userName}),
              inStream,
              timeout);
      // Grants permission on the temporary URL for this app and report entity, using a fixed
      // permission item id, before the download is requested.
      FilePermissionUtil.addFilePermission(
          tempUrl,
          getView().getFormShowParameter().getServiceAppId(),
          getModel().getDataEntityType().getName(),
          "4730fc9f000004ae");
      getView().download(tempUrl);
      outStream.close();
      inStream.close();
      workbook.close();
    } finally {
      getView().hideLoading();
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

  /**
   * Applies the lock rule of setSameValue to values loaded from a scheme: a begin field holding
   * more than one value disables its end field. It does not clear end values or re-enable fields.
   */
  public void afterSetModelValue(DynamicObject scheme) {
    if (scheme != null) {
      DynamicObject dataEntity = getModel().getDataEntity();
      DynamicObjectCollection materialGrpFrom =
          dataEntity.getDynamicObjectCollection("materialgroupbegins");
      if (materialGrpFrom.size() > 1) {
        getView().setEnable(Boolean.FALSE, new String[] {"materialgroupend"});
      }
      DynamicObjectCollection materialFrom =
          dataEntity.getDynamicObjectCollection("materialbegins");
      if (materialFrom.size() > 1) {
        getView().setEnable(Boolean.FALSE, new String[] {"materialend"});
      }
    }
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    handleResetButtonEvent();
  }

  /**
   * Re-enables both end fields, so a freshly created form starts with no range field locked.
   */
  protected void handleResetButtonEvent() {
    getView().setEnable(Boolean.TRUE, new String[] {"materialgroupend", "materialend"});
  }
}
