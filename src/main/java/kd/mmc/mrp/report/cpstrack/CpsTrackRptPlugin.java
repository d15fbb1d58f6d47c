/*
 * Drives a kitting-tracking report page made of several linked report lists: a sales demand list,
 * production and outsourcing order lists, a purchase list and a component list, grouped under
 * three top tabs. The selected top tab key lives in the page cache. filterContainerInit,
 * verifyQuery, afterQuery, export and F7 lookups all branch on it, and tabSelected rewrites it and
 * rebinds the filter panel so each tab gets its own org, date and status filters. After a query or
 * a cell click, bizQueryData reads the selected upper-list rows, puts their entry ids into the
 * query's custom parameters and submits tasks for the linked lower lists, or replaces their cached
 * results with empty data sets. Hyperlinks open source bills, a BOM forward search or a priority
 * form, and toolbar operations submit or audit selected orders and export lists to an xlsx
 * download.
 */
package kd.mmc.mrp.report.cpstrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.FilePermissionUtil;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 齐套跟踪报表插件
 */
@SuppressWarnings("restriction")
public class CpsTrackRptPlugin extends AbstractReportFormPlugin implements TabSelectListener, HyperLinkClickListener,
		CellClickListener {

	private static final Log logger = LogFactory.getLog(CpsTrackRptPlugin.class);
	/**
	 * Page cache key for the selected top tab key. beforeBindData sets it to the sales tab and
	 * tabSelected replaces it; filter building, querying and export all read it.
	 */
	public static final String PGCACHE_CURSELTABKEY = "CurSelTabKey";
	/**
	 * Prefix of a page cache key: cellClick appends a list's entry key so each list keeps its own
	 * remembered row index, for example CurSelRowpomreportlistap.
	 */
	public static final String PGCACHE_CURSELROW = "CurSelRow";
	public static final String PGCACHE_TABKEY = "TabKey";
	/**
	 * Joined to a bill prefix to form organization field names such as sm_org or pom_org;
	 * getOrgIdByViewAndPermOrg also uses it as the org field that is checked against permitted
	 * orgs.
	 */
	private static final String USEORG_FILEDNAME = "org";
	private static final String PROP_NAME = "name";
	private static final String PROP_ID = "id";
	/**
	 * Entity numbers used as default form ids and as permission entities; showForm and
	 * showPriorityForm may replace them with the bill named on the row.
	 */
	private static final String BILL_SM_SALORDER = "sm_salorder";
	private static final String BILL_POM_MFTORDER = "pom_mftorder";
	private static final String BILL_PM_OM_PURORDERBILL = "pm_om_purorderbill";
	private static final String BILL_OM_MFTORDER = "om_mftorder";
	/**
	 * Field prefixes returned by getPrefix; they are also matched against operation keys such as
	 * pom_submit and used to build the inner tab keys toggled in tabSelected.
	 */
	private static final String BILL_SM_ = "sm_";
	private static final String BILL_POM_ = "pom_";
	private static final String BILL_OM_ = "om_";
	private static final String BILL_PM_ = "pm_";
	/**
	 * Combo fields of the report entity whose items feed the sales tab's shipment status and
	 * outbound status filters.
	 */
	private static final String SHIPMENTSTATUS = "sm_shipmentstatus";
	private static final String OUTBOUNDSTATUS = "sm_outboundstatus";
	/**
	 * Operation keys handled in afterDoOperation: the three business-query buttons and export.
	 */
	private static final String OP_BIZSMQUERY = "bizsmquery";
	private static final String OP_BIZPOMQUERY = "bizpomquery";
	private static final String OP_BIZOMQUERY = "bizomquery";
	private static final String OP_EXPORT = "export";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// A fresh bind starts on the sales tab whatever tabSelected stored earlier, so code
		// reading the key after binding sees the sales tab.
		getPageCache().put(PGCACHE_CURSELTABKEY, "smtabpageap");
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Columns whose name contains bomversion, auxp, materialattr, materialname or materialmodel
	 * keep whatever sort and filter flags the base class gave them. Every other named column is
	 * made both sortable and filterable, and columns with no name are left alone.
	 */
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		// 排序过滤去掉非排序和过滤字段
		for (SortAndFilterEvent event : allColumns) {
			if (event.getColumnName() != null && !event.getColumnName().contains("bomversion")
					&& !event.getColumnName().contains("auxp") && !event.getColumnName().contains("materialattr")
					&& !event.getColumnName().contains("materialname") && !event.getColumnName().contains("materialmodel")) {
				event.setFilter(true);
				event.setSort(true);
			}
		}
	}

	/**
	 * Both tab controls report to tabSelected, which acts only on the three top tab keys, so
	 * selections in the inner tab tabap1 change nothing there. The three upper lists also get cell
	 * clicks, which drive the linked queries.
	 */
	@Override
	public void registerListener(EventObject e) {
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
		// BizTab标签分页
		Tab biztab = this.getView().getControl("tabap1");
		biztab.addTabSelectListener(this);
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
		reportList.addCellClickListener(this);
		ReportList pomreportList = this.getControl("pomreportlistap");
		pomreportList.addHyperClickListener(this);
		pomreportList.addCellClickListener(this);
		ReportList omreportList = this.getControl("omreportlistap");
		omreportList.addHyperClickListener(this);
		omreportList.addCellClickListener(this);
		
		// The purchase and component lists get hyperlink handling only, so clicking their cells
		// triggers no linked query.
		ReportList pmreportList = this.getControl("pmreportlistap");
		pmreportList.addHyperClickListener(this);
		
		ReportList mftstockreportlist = this.getControl("mftstockreportlistap");
		mftstockreportlist.addHyperClickListener(this);
	}

	/**
	 * Builds the common filters for the current tab: an organization column listing the user's
	 * permitted orgs, then the tab's date and status columns, then scheme filters derived from the
	 * report list columns. Each column's defaults come from the page-cached customfilter map when
	 * it holds values, so a rebuild keeps what the user last searched with.
	 */
	@Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);
		String curSelTabKey = getPageCache().get(PGCACHE_CURSELTABKEY);
		LocaleString orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", "CpsTrackRptPlugin_0",
				"mmc-mrp-report", new Object[0]));

		String entity = "";
		String appId = "";
		Long viewId = 0L;
		String fieldName = "";
		MainEntityType dataEntityType = null;
		// customfilter is a JSON map from filter field name to a list of values; it is written at
		// the end of this method and by filterContainerSearchClick.
		String customfilterStr = getPageCache().get("customfilter");
		Map<String, List<Object>> customfilter = null;
		if (customfilterStr != null) {
			// The cached JSON is read back as a plain map of field name to value list.
			customfilter = (Map<String, List<Object>>) SerializationUtils.fromJsonString(customfilterStr, Map.class);
		}

		// For any tab key other than the ones handled here, entity, app id and field name stay
		// empty and the view id stays 0.
		if ("smtabpageap".equals(curSelTabKey)) {
			orgPropertyName = new LocaleString(ResManager.loadKDString("销售组织", "CpsTrackRptPlugin_1", "mmc-mrp-report",
					new Object[0]));
			entity = BILL_SM_SALORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 3L;
			fieldName = BILL_SM_ + USEORG_FILEDNAME;
		} else if ("pomtabpageap".equals(curSelTabKey) || "omtabpageap".equals(curSelTabKey)) {
			String prefix = getPrefix(curSelTabKey);
			orgPropertyName = new LocaleString(ResManager.loadKDString("生产组织", "CpsTrackRptPlugin_2", "mmc-mrp-report",
					new Object[0]));
			entity = BILL_POM_MFTORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 4L;
			fieldName = prefix + USEORG_FILEDNAME;
		}
		// 增加场景用组织default值
		List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
		CommonFilterColumn orgColumn = new CommonFilterColumn();
		orgColumn.setCaption(orgPropertyName);
		orgColumn.setFieldName(fieldName);
		if (filterColumnList == null) {
			filterColumnList = new ArrayList<>(4);
		}
		// If an equal org column is already present, returning here leaves the list as it is and
		// inserts no second set of org, date and status columns.
		if (null != filterColumnList && filterColumnList.contains(orgColumn)) {
			return;
		}

		// 有权限的组织
		DynamicObjectCollection permOrgs = getGroupOrgSet(entity, appId, viewId);
		String defaultOrg = getDefaultUseOrg(permOrgs);

		// 下拉项
		List<ComboItem> combos = new ArrayList<>(permOrgs.size());
		// Null entries are skipped. Each item shows the org name and carries its id as a string,
		// the same form used for the default value.
		for (DynamicObject org : permOrgs) {
			if (org == null) {
				continue;
			}
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(org.getString(PROP_NAME)));
			item.setValue(String.valueOf(org.get(PROP_ID)));
			combos.add(item);
		}
		orgColumn.setComboItems(combos);
		orgColumn.setType("enum");
		orgColumn.setMulti(true);
		// The default is a single id string; it is null when the user has no permitted org.
		orgColumn.setDefaultValue(defaultOrg);

		// 设置第一个过滤字段为组织
		filterColumnList.add(0, orgColumn);

		// 为组织放入默认值
		getPageCache().put(orgColumn.getFieldName(), defaultOrg);
		// 普通过滤
		setfilterColumns(curSelTabKey, filterColumnList);

		// A column whose cached value list is non-empty takes that list as its defaults; any other
		// column records its current defaults into the map. Example: with nothing cached, the map
		// is created and every column's defaults are stored. On a later rebuild where sm_org maps
		// to ["100","200"], that list becomes the org column's defaults.
		for (FilterColumn filterColumn : filterColumnList) {
			if (customfilter != null) {
				List<Object> value = customfilter.get(filterColumn.getFieldName());
				if ((value != null) && (value.size() > 0)) {
					filterColumn.setDefaultValues(value);
					continue;
				}
			} else {
				// The map is created on the first column when nothing was cached; the put below
				// then records that column's defaults too.
				customfilter = new HashMap<>(filterColumnList.size());
			}
			customfilter.put(filterColumn.getFieldName(), filterColumn.getDefaultValues());
		}

		String customfilterSer = SerializationUtils.toJsonString(customfilter);
		getPageCache().put("customfilter", customfilterSer);

		// Scheme filter columns are appended from the current tab's report list, independent of
		// the common filters above.
		List<FilterColumn> schemeFilterColumns = contInitEvent.getSchemeFilterColumns();
		setSchemefilterColumns(curSelTabKey, schemeFilterColumns);
	}

	/**
	 * Adds advanced-scheme filter columns for each usable column of the current tab's report list,
	 * choosing the filter kind from the column's field type. Properties are resolved against this
	 * report form's own entity, so base-data and combo columns must exist there under the same
	 * keys.
	 */
	private void setSchemefilterColumns(String curSelTabKey, List<FilterColumn> schemeFilterColumns) {

		MainEntityType dataEntityType = this.getModel().getDataEntityType();
		// CpsTrackRptUtil maps the tab key to a list key; a null result means no scheme filters
		// are added.
		String reportListAp = CpsTrackRptUtil.getReportListAp(curSelTabKey);
		if (reportListAp == null) {
			return;
		}
		ReportList reportList = this.getControl(reportListAp);
		List<AbstractReportColumn> columns = reportList.getColumns();
		List<String> excludeFields = getExcludeFields();
		// Type and key come from whichever of the three column classes matches. Other column kinds
		// keep empty strings and are skipped by the blank-type check below.
		for (AbstractReportColumn column : columns) {
			String fieldType = "";
			String fieldKey = "";
			if (column instanceof DecimalReportColumn) {
				DecimalReportColumn decimalColumn = (DecimalReportColumn) column;
				fieldType = decimalColumn.getFieldType();
				fieldKey = decimalColumn.getFieldKey();
			} else if (column instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn) column;
				fieldType = reportColumn.getFieldType();
				fieldKey = reportColumn.getFieldKey();
			} else if (column instanceof ComboReportColumn) {
				ComboReportColumn comboColumn = (ComboReportColumn) column;
				fieldType = comboColumn.getFieldType();
				fieldKey = comboColumn.getFieldKey();
			}

			// Keys ending in owner become base-data filters before the exclusion and type checks,
			// so they are added whatever their field type, and their property must be a
			// BasedataProp. The filter field is the key plus the display property, e.g.
			// sm_owner.name when the display property is name.
			if (fieldKey.endsWith("owner")) {
				SchemeBaseDataFilterColumn basedataColumn = new SchemeBaseDataFilterColumn();
				basedataColumn.setCaption(column.getCaption());
				IDataEntityProperty property = dataEntityType.findProperty(fieldKey);
				String displayProp = ((BasedataProp) property).getDisplayProp();
				basedataColumn.setFieldName(fieldKey + '.' + displayProp);
				schemeFilterColumns.add(basedataColumn);
			} else {
				// Id and link columns from getExcludeFields, and columns without a type, get no
				// scheme filter.
				if (StringUtils.isBlank(fieldType) || excludeFields.contains(fieldKey)) {
					continue;
				}

				// Plain types filter on the raw key; combofield copies the items of the same-named
				// combo property; basedata filters on key.displayProp; flex and unlisted types add
				// nothing.
				switch (fieldType) {
				case "text":
				case "integer":
				case "decimal":
				case "qty":
				case "date":
					SchemeFilterColumn filterColumn = new SchemeFilterColumn();
					filterColumn.setCaption(column.getCaption());
					filterColumn.setFieldName(fieldKey);
					schemeFilterColumns.add(filterColumn);
					break;
				case "combofield":
					SchemeFilterColumn combofilterColumn = new SchemeFilterColumn();
					combofilterColumn.setCaption(column.getCaption());
					combofilterColumn.setFieldName(fieldKey);
					List<ComboItem> comboItems = getComboItems(fieldKey, dataEntityType);
					combofilterColumn.setComboItems(comboItems);
					schemeFilterColumns.add(combofilterColumn);
					break;
				case "basedata":
					SchemeBaseDataFilterColumn basedataColumn = new SchemeBaseDataFilterColumn();
					basedataColumn.setCaption(column.getCaption());
					IDataEntityProperty property = dataEntityType.findProperty(fieldKey);
					String displayProp = ((BasedataProp) property).getDisplayProp();
					basedataColumn.setFieldName(fieldKey + '.' + displayProp);
					schemeFilterColumns.add(basedataColumn);
					break;
				case "flex":
					break;
				}
			}
		}
	}

	/**
	 * Keys of id and link columns. setSchemefilterColumns leaves them out of scheme filters, and
	 * the export drops them from both header and rows. A new list is built on each call.
	 */
	private List<String> getExcludeFields() {
		List<String> excludeFields = new ArrayList<String>(10);
		excludeFields.add("smid");
		excludeFields.add("pomid");
		excludeFields.add("omid");
		excludeFields.add("pmid");
		excludeFields.add("stockid");

		excludeFields.add("smentryid");
		excludeFields.add("pomentryid");
		excludeFields.add("omentryid");
		excludeFields.add("pmentryid");
		excludeFields.add("stockentryid");

		excludeFields.add("om_project");
		excludeFields.add("pom_project");
		excludeFields.add("om_orderid");
		excludeFields.add("om_bomid");
		excludeFields.add("om_bomversionid");

		return excludeFields;
	}

	/**
	 * Routes each hyperlink field to its list, target entity and id column. Bill numbers open the
	 * bill, BOM fields open a BOM forward search, and priority fields open the priority form keyed
	 * by order and entry ids; fields not listed do nothing.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		int rowIndex = e.getRowIndex();
		if ("sm_billno".equals(e.getFieldName())) {
			showForm("reportlistap", BILL_SM_SALORDER, "smid", rowIndex);
		} else if ("pom_billno".equals(e.getFieldName())) {
			showForm("pomreportlistap", BILL_POM_MFTORDER, "pomid", rowIndex);
		} else if ("pom_bomid".equals(e.getFieldName())) {
			showBOMForwardSearch("pomreportlistap", "pdm_bomforwardsearch", "pom_bomid", rowIndex);
		} else if ("om_billno".equals(e.getFieldName())) {
			showForm("omreportlistap", BILL_OM_MFTORDER, "omid", rowIndex);
		} else if ("om_bom".equals(e.getFieldName())) {
			showBOMForwardSearch("omreportlistap", "pdm_bomforwardsearch", "om_bomid", rowIndex);
		} else if ("om_pmbillno".equals(e.getFieldName())) {
			showForm("omreportlistap", "pm_purorderbill", "om_orderid", rowIndex);
		} else if ("pm_billno".equals(e.getFieldName())) {
			showForm("pmreportlistap", "pm_purorderbill", "pmid", rowIndex);
		} else if ("stock_billno".equals(e.getFieldName())) {
			// Component rows name their own bill, so the form id is the number of the row's
			// stock_billname; a missing row stops here.
			ReportList list = this.getControl("mftstockreportlistap");
			DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
			if (rowData == null) {
				return;
			}
			DynamicObject billname = rowData.getDynamicObject("stock_billname");
			showForm("mftstockreportlistap", billname.getString("number"), "stockid", rowIndex);
		}else if ("sm_priority".equals(e.getFieldName())) {
			showPriorityForm("reportlistap", BILL_SM_SALORDER, "smid","smentryid", rowIndex);
		} else if ("pom_priority".equals(e.getFieldName())) {
			showPriorityForm("pomreportlistap", BILL_POM_MFTORDER, "pomid","pomentryid", rowIndex);
		} else if ("om_priority".equals(e.getFieldName())) {
			showPriorityForm("omreportlistap", BILL_OM_MFTORDER, "omid","omentryid", rowIndex);
		} else if ("pm_priority".equals(e.getFieldName())) {
			showPriorityForm("pmreportlistap", "pm_purorderbill", "pmid","pmentryid", rowIndex);
		}
	}

	/**
	 * Opens the priority form modally for one order entry. It opens in edit mode on the existing
	 * priority record for that order, entry and bill entity, or in add mode, and those three
	 * values are passed as custom parameters either way. Closing it with return data refreshes the
	 * originating list through closedCallBack.
	 */
	private void showPriorityForm(String reportlistap, String entityNumber, String idKey,String idEntryKey, int rowIndex) {
		ReportList list = this.getControl(reportlistap);
		DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
		Map<String, Object> para = new HashMap<>(2);
		if (null == rowData) {
			return;
		}
		DynamicObjectType entityType = rowData.getDynamicObjectType();
		// The entity can be replaced by the row's billname field; see getEntityNumber.
		entityNumber = getEntityNumber(reportlistap, rowData, entityNumber, entityType);
		para.put("formId", "mrp_cps_priority");

		Long orderid = 0L;
		Long orderentryid = 0L;
		// Id columns may hold a base-data object or a plain Long; any other value leaves the id at
		// 0.
		Object value = rowData.get(idKey);
		if (value instanceof DynamicObject) {
			orderid = ((DynamicObject) value).getLong("id");
		} else if (value instanceof Long) {
			orderid = (Long) value;
		}
		Object entryvalue = rowData.get(idEntryKey);
		if (entryvalue instanceof DynamicObject) {
			orderentryid = ((DynamicObject) entryvalue).getLong("id");
		} else if (entryvalue instanceof Long) {
			orderentryid = (Long) entryvalue;
		}

		// Only a zero entry id stops here; a zero order id still opens the form.
		if (orderentryid ==0L) {
			return;
		}

		OperationStatus status = OperationStatus.ADDNEW;
		// All three filters must match, and only id is loaded, which is enough to choose between
		// edit and add.
		DynamicObject priority = BusinessDataServiceHelper.loadSingleFromCache("mrp_cps_priority", "id",
				new QFilter[] { new QFilter("orderid", "=", orderid), new QFilter("orderentryid", "=", orderentryid), new QFilter("billentity", "=", entityNumber),
				});


		if (priority != null) {
			para.put("pkId", priority.getPkValue().toString());
			status = OperationStatus.EDIT;
		}
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.setStatus(status);
		showParameter.setCustomParam("orderid", orderid);
		showParameter.setCustomParam("orderentryid", orderentryid);
		showParameter.setCustomParam("billentity", entityNumber);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id carries the list key, e.g. refresh_pomreportlistap, so closedCallBack
		// knows which list to refresh.
		showParameter.setCloseCallBack(new CloseCallBack(this, "refresh_"+reportlistap));
		this.getView().showForm(showParameter);
	}

	/**
	 * Returns the number of the row's prefix-plus-billname object when the row type has that
	 * property and the value is set, otherwise the given entity. The prefix comes from getPrefix
	 * on the list key: pomreportlistap gives pom_billname, omreportlistap gives om_billname and
	 * pmreportlistap gives pm_billname. reportlistap matches no prefix and looks for plain
	 * billname.
	 */
	private String getEntityNumber(String reportlistap, DynamicObject rowData, String entityNumber,
			DynamicObjectType entityType) {
		String prefix = getPrefix(reportlistap);
		DynamicProperty property = entityType.getProperty(prefix + "billname");
		// Checking the row type first keeps rows without such a column on the passed entity.
		if (property == null) {
			return entityNumber;
		}
		DynamicObject billname = rowData.getDynamicObject(prefix + "billname");
		if (billname != null) {
			entityNumber = billname.getString("number");
		}
		return entityNumber;
	}
	
	/**
	 * Only callbacks whose action id starts with refresh_ are handled, and only when the closed
	 * form returned data; the list key is the action id with refresh_ removed.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if(actionId.startsWith("refresh_")) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (null != returnData) {
				String reportlistap = actionId.replace("refresh_", "");
				ReportList list = this.getControl(reportlistap);
				list.refresh();
			}
		}
	}

	/**
	 * Opens the BOM forward search report in a new main tab. It is filtered by the BOM's material
	 * master, creating org, BOM, BOM type and configured code, plus today's date, show type A and
	 * the row quantity as demand count.
	 */
	private void showBOMForwardSearch(String reportlistap, String formId, String idKey, int rowIndex) {

		ReportList list = this.getControl(reportlistap);
		DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
		Long bomid = 0L;
		// The prefix follows the id column, so pom_bomid reads pom_qty and om_bomid reads om_qty
		// for the demand count.
		String prefix = getPrefix(idKey);
		Object value = rowData.get(idKey);
		DynamicObject material = null;
		DynamicObject createorg = null;
		DynamicObject bomtype = null;
		DynamicObject bom = null;
		DynamicObject configcode = null;
		// A base-data value is used directly. A bare Long id is loaded from the manufacturing BOM
		// cache so its material, org, type and configured code can be read.
		if (value instanceof DynamicObject) {
			bom = (DynamicObject) value;
			bomid = ((DynamicObject) value).getLong("id");
		} else if (value instanceof Long) {
			bomid = (Long) value;
			bom = BusinessDataServiceHelper.loadSingleFromCache(bomid, "pdm_mftbom");
		}
		if (bom != null) {
			material = bom.getDynamicObject("material");
			createorg = bom.getDynamicObject("createorg");
			bomtype = bom.getDynamicObject("type");
			configcode = bom.getDynamicObject("configuredcode");
		}
		// A zero BOM id opens nothing.
		if (bomid == 0L) {
			return;
		}
		BigDecimal qty = rowData.getBigDecimal(prefix + "qty");
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryparam = new ReportQueryParam();
		FilterInfo filter = queryparam.getFilter();

		Date date = new Date();
		// The material filter takes the material's masterid, or null when the BOM has no material.
		filter.addFilterItem("materialno", material != null ? material.getDynamicObject("masterid") : null);
		filter.addFilterItem("org", createorg);
		filter.addFilterItem("bomno", bom);
		filter.addFilterItem("bomtype", bomtype);
		filter.addFilterItem("searchdate", date);
		filter.addFilterItem("showtype", "A");
		filter.addFilterItem("demandcount", qty);
		filter.addFilterItem("configcode", configcode);
		showParameter.setFormId(formId);
		showParameter.setQueryParam(queryparam);
		this.getView().showForm(showParameter);

	}

	/**
	 * 打开单据页面
	 * 
	 * @param reportlistap
	 * @param entityNumber
	 * @param idKey
	 * @param rowIndex
	 */
	private void showForm(String reportlistap, String entityNumber, String idKey, int rowIndex) {
		// Opens the bill for the row's id column in view mode in a new main tab; an id that is
		// zero or of another type opens nothing.
		ReportList list = this.getControl(reportlistap);
		DynamicObject rowData = list.getReportModel().getRowData(rowIndex);

		Map<String, Object> para = new HashMap<>(2);
		// Purchase and outsourcing rows name their own bill type, so the form id comes from the
		// row; a row without it fails here. The purchase order of an outsourcing row (om_orderid)
		// keeps the entity passed in.
		if ("pmreportlistap".equals(reportlistap)) {
			DynamicObject billname = rowData.getDynamicObject("pm_billname");
			entityNumber = billname.getString("number");
		} else if ("omreportlistap".equals(reportlistap) && "omid".equals(idKey)) {
			DynamicObject billname = rowData.getDynamicObject("om_billname");
			entityNumber = billname.getString("number");
		}
		// The form id, possibly replaced above, and the order id below are the only parameters
		// passed.
		para.put("formId", entityNumber);

		Long orderid = 0L;
		Object value = rowData.get(idKey);
		if (value instanceof DynamicObject) {
			orderid = ((DynamicObject) value).getLong("id");
		} else if (value instanceof Long) {
			orderid = (Long) value;
		}

		if (orderid == 0L) {
			return;
		}

		para.put("pkId", orderid.toString());
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);

		this.getView().showForm(showParameter);
	}

	/**
	 * 根据标签页设置不同的过滤条件
	 * 
	 * @param curSelTabKey
	 * @param filterColumnList
	 */
	private void setfilterColumns(String curSelTabKey, List<FilterColumn> filterColumnList) {
		// Adds the tab-specific filters after the org column. The sales tab gets delivery date,
		// shipment status and outbound status. The production and outsourcing tabs get planned
		// start date, kitting status and bill status, with field names carrying the pom_ or om_
		// prefix. Status items come from the same-named combo properties of this report's entity;
		// other tab keys add nothing.
		CommonDateFilterColumn dateColumn = null;
		MainEntityType dataEntityType = this.getModel().getDataEntityType();
		switch (curSelTabKey) {
		case "smtabpageap":
			dateColumn = new CommonDateFilterColumn();
			// The default "73" matches the "next week" item and "10" below matches "this week" in
			// setDateComboItems.
			dateColumn.setDefaultValue("73");
			dateColumn.setCaption(new LocaleString(ResManager.loadKDString("发货时间", "CpsTrackRptPlugin_3",
					"mmc-mrp-report", new Object[0])));
			dateColumn.setFieldName("sm_deliverydate");
			dateColumn.setType("date");
			dateColumn.setKey("deliverydate");
			dateColumn.setCustom(true);
			setDateComboItems(dateColumn);

			// Indexes 1, 2 and 3 depend on the org column already sitting at index 0.
			filterColumnList.add(1, dateColumn);

			CommonFilterColumn statusColumn = new CommonFilterColumn();
			statusColumn.setCaption(new LocaleString(ResManager.loadKDString("发货状态", "CpsTrackRptPlugin_4",
					"mmc-mrp-report", new Object[0])));
			statusColumn.setFieldName(SHIPMENTSTATUS);
			statusColumn.setType("enum");
			// Shipment and outbound status start filtered to value 0, while the production and
			// outsourcing status filters start with an empty default.
			statusColumn.setDefaultValue("0");

			List<ComboItem> comboItems = getComboItems(SHIPMENTSTATUS, dataEntityType);
			statusColumn.setComboItems(comboItems);

			filterColumnList.add(2, statusColumn);

			CommonFilterColumn outboundColumn = new CommonFilterColumn();
			outboundColumn.setCaption(new LocaleString(ResManager.loadKDString("出库状态", "CpsTrackRptPlugin_5",
					"mmc-mrp-report", new Object[0])));
			outboundColumn.setFieldName(OUTBOUNDSTATUS);
			outboundColumn.setType("enum");
			outboundColumn.setDefaultValue("0");

			List<ComboItem> outboundItems = getComboItems(OUTBOUNDSTATUS, dataEntityType);
			outboundColumn.setComboItems(outboundItems);
			filterColumnList.add(3, outboundColumn);
			break;
		case "pomtabpageap":
		case "omtabpageap":
			// 计划开工日期
			String prefix = getPrefix(curSelTabKey);
			dateColumn = new CommonDateFilterColumn();
			dateColumn.setDefaultValue("10");
			dateColumn.setType("date");
			dateColumn.setCaption(new LocaleString(ResManager.loadKDString("计划开工时间", "CpsTrackRptPlugin_6",
					"mmc-mrp-report", new Object[0])));
			dateColumn.setFieldName(prefix + "planbegintime");
			dateColumn.setKey("planbegintime");
			dateColumn.setCustom(true);
			setDateComboItems(dateColumn);
			filterColumnList.add(1, dateColumn);

			CommonFilterColumn cpColumn = new CommonFilterColumn();
			cpColumn.setCaption(new LocaleString(ResManager.loadKDString("齐套状态", "CpsTrackRptPlugin_7",
					"mmc-mrp-report", new Object[0])));
			cpColumn.setFieldName(prefix + "cpstatus");
			cpColumn.setType("enum");
			cpColumn.setDefaultValue("");

			List<ComboItem> cpStatusItems = getComboItems(prefix + "cpstatus", dataEntityType);
			cpColumn.setComboItems(cpStatusItems);
			filterColumnList.add(2, cpColumn);

			// 单据状态
			CommonFilterColumn billStatusColumn = new CommonFilterColumn();
			billStatusColumn.setCaption(new LocaleString(ResManager.loadKDString("单据状态", "CpsTrackRptPlugin_8",
					"mmc-mrp-report", new Object[0])));
			billStatusColumn.setFieldName(prefix + "billstatus");
			billStatusColumn.setType("enum");
			billStatusColumn.setDefaultValue("");

			List<ComboItem> billStatusItems = getComboItems(prefix + "billstatus", dataEntityType);
			billStatusColumn.setComboItems(billStatusItems);
			filterColumnList.add(3, billStatusColumn);
			break;
		}

	}

	/**
	 * 设置日期下拉项
	 * 
	 * @param dateColumn
	 */
	private void setDateComboItems(CommonFilterColumn dateColumn) {
		// The date filter offers five fixed choices whose values pair with captions: today 13,
		// this week 10, this month 63, next week 73 and last three months 24. The defaults set in
		// setfilterColumns refer to these values.
		List<ComboItem> combos = new ArrayList<>(5);
		ComboItem item1 = new ComboItem();
		item1.setCaption(new LocaleString(ResManager.loadKDString("今天", "CpsTrackRptPlugin_9", "mmc-mrp-report",
				new Object[0])));
		item1.setValue("13");
		combos.add(item1);
		ComboItem item2 = new ComboItem();
		item2.setCaption(new LocaleString(ResManager.loadKDString("本周", "CpsTrackRptPlugin_10", "mmc-mrp-report",
				new Object[0])));
		item2.setValue("10");
		combos.add(item2);
		ComboItem item3 = new ComboItem();
		item3.setCaption(new LocaleString(ResManager.loadKDString("本月", "CpsTrackRptPlugin_11", "mmc-mrp-report",
				new Object[0])));
		item3.setValue("63");
		combos.add(item3);
		ComboItem item4 = new ComboItem();
		item4.setCaption(new LocaleString(ResManager.loadKDString("下周", "CpsTrackRptPlugin_12", "mmc-mrp-report",
				new Object[0])));
		item4.setValue("73");
		combos.add(item4);
		ComboItem item5 = new ComboItem();
		item5.setCaption(new LocaleString(ResManager.loadKDString("近三月", "CpsTrackRptPlugin_13", "mmc-mrp-report",
				new Object[0])));
		item5.setValue("24");
		combos.add(item5);
		dateColumn.setComboItems(combos);
	}

	/**
	 * 获取下拉项
	 * 
	 * @param fieldKey
	 * @param dataEntityType
	 */
	private List<ComboItem> getComboItems(String fieldKey, MainEntityType dataEntityType) {
		// Converts the items of a combo property on the given entity into filter combo items,
		// keeping their order, name and value; the property must exist and be a ComboProp.
		ComboProp comboProp = (ComboProp) dataEntityType.getProperty(fieldKey);
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		List<ComboItem> combos = new ArrayList<>(comboItems.size());
		for (ValueMapItem comboItem : comboItems) {
			ComboItem item = new ComboItem();
			item.setCaption(comboItem.getName());
			item.setValue(comboItem.getValue());
			combos.add(item);
		}
		return combos;
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
	}

	/**
	 * Gets the organizations the current user is permitted for this entity and app under the fixed
	 * id passed to getAllPermOrgs. It then narrows them to control units of the given view through
	 * getOrgByViewAndPermOrg.
	 */
	private DynamicObjectCollection getGroupOrgSet(String entity, String appId, Long viewId) {
		long userId = RequestContext.get().getCurrUserId();
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity,
				"47150e89000000ac");// 用户具有权限的所有业务单元
		return getOrgByViewAndPermOrg(viewId, result);
	}

	/**
	 * Returns ids of control-unit organizations in the org structure of the given view. When the
	 * user lacks all-org permission, only orgs in the permitted set are kept. Null org values are
	 * skipped, duplicates collapse in the set, and the data set is closed by try-with-resources.
	 */
	public static Set<Long> getOrgIdByViewAndPermOrg(Object pkValue, HasPermOrgResult result) {

		ORM orm = ORM.create();
		QFilter viewFilter = new QFilter("view.id", QCP.equals, pkValue);
		QFilter ctrlUnitFilter = new QFilter("isctrlunit", QCP.equals, Boolean.TRUE);
		QFilter[] qfilters = null;

		if (result.hasAllOrgPerm()) {
			// With all-org permission no id filter is added, so every control unit in the view
			// qualifies.
			qfilters = new QFilter[] { viewFilter, ctrlUnitFilter };
		} else {
			@SuppressWarnings("unchecked")
			QFilter idsFilter = new QFilter(USEORG_FILEDNAME, QCP.in, result.getHasPermOrgs());
			qfilters = new QFilter[] { viewFilter, ctrlUnitFilter, idsFilter };
		}
		Set<Long> orgIds = new HashSet<>();
		try (DataSet ds = orm.queryDataSet(CpsTrackRptPlugin.class.getName(), "bos_org_structure", "org", qfilters);) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (row.getLong("org") != null) {
					orgIds.add(row.getLong("org"));
				}
			}
		}
		return orgIds;
	}

	/**
	 * 根据组织视图获取所选中组织
	 * 
	 * @param pkValue
	 * @param result
	 * @return
	 */
	public static DynamicObjectCollection getOrgByViewAndPermOrg(Object pkValue, HasPermOrgResult result) {
		// Loads id and name of those orgs sorted by number ascending, so getDefaultUseOrg falls
		// back to the lowest-numbered permitted org.
		Set<Long> orgIds = getOrgIdByViewAndPermOrg(pkValue, result);
		return QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {
				new QFilter(PROP_ID, QCP.in, orgIds) }, "number asc");
	}

	/**
	 * Applies default hidden columns to each of the five lists through initColumns.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 独立需求隐藏列
		Set<String> columns = getReportlistapColumns("reportlistap");
		initColumns("reportlistap", columns);
		// 生产业务隐藏列
		Set<String> pomcolumns = getReportlistapColumns("pomreportlistap");
		initColumns("pomreportlistap", pomcolumns);
		// 委外业务隐藏列
		Set<String> omcolumns = getReportlistapColumns("omreportlistap");
		initColumns("omreportlistap", omcolumns);
		// 采购业务隐藏列
		Set<String> pmcolumns = getReportlistapColumns("pmreportlistap");
		initColumns("pmreportlistap", pmcolumns);
		// 组件清单隐藏列
		Set<String> stockcolumns = getReportlistapColumns("mftstockreportlistap");
		initColumns("mftstockreportlistap", stockcolumns);
	}

	/**
	 * Default hidden column keys per list; an unknown list key yields an empty set.
	 */
	private Set<String> getReportlistapColumns(String reportlistap) {
		Set<String> set = new HashSet<>(30);
		if ("reportlistap".equals(reportlistap)) {
			set.add("sm_billtype");
			set.add("sm_biztype");
			set.add("sm_bizdate");
			set.add("sm_org");
			set.add("sm_dept");
			set.add("sm_auxpty");
			set.add("sm_e_stockorg");
			set.add("sm_ownertype");
			set.add("sm_owner");

			set.add("sm_lotnumber");
			set.add("sm_configuredcode");
			set.add("sm_tracknumber");
			set.add("sm_d_plandate");
			set.add("sm_d_plandeliverydate");
			set.add("sm_d_planqty");
		} else if ("pomreportlistap".equals(reportlistap)) {
			set.add("pom_billdate");
			set.add("pom_transactiontype");
			set.add("pom_entrustdept");
			set.add("pom_auxproperty");
			set.add("pom_planqty");
			set.add("pom_bomid");
			set.add("pom_bomversion");
			set.add("pom_pickstatus");
			set.add("pom_batchno");

			set.add("pom_configuredcode");
			set.add("pom_tracknumber");
		} else if ("omreportlistap".equals(reportlistap)) {
			set.add("om_billdate");
			set.add("om_transactiontype");
			set.add("om_transouttypeid");
			set.add("om_auxproperty");
			set.add("om_planqty");
			set.add("om_bom");
			set.add("om_bomversion");
			set.add("om_producedept");
			set.add("om_pickstatus");
			set.add("om_batchno");

			set.add("om_configuredcode");
			set.add("om_tracknumber");
		} else if ("pmreportlistap".equals(reportlistap)) {
			set.add("pm_billtype");
			set.add("pm_biztype");
			set.add("pm_biztime");
			set.add("pm_org");
			set.add("pm_dept");
			set.add("pm_bizuser");
			set.add("pm_supplier");
			set.add("pm_entryreqorg");
			set.add("pm_entryrecorg");
			set.add("pm_ownertype");
			set.add("pm_owner");
			set.add("pm_auxpty");
			set.add("pm_tracknumber");
		} else if ("mftstockreportlistap".equals(reportlistap)) {
			set.add("stock_orderno");
			set.add("stock_childauxpropertyid");
			set.add("stock_useqty");
			set.add("stock_wipqty");
			set.add("stock_batchno");
			set.add("stock_entryconfiguredcode");
			set.add("stock_bomreversion");
			set.add("stock_supplymode");
			set.add("stock_supplierid");

			set.add("stock_supplyorgid");
			set.add("stock_warehouseid");
			set.add("stock_location");
			set.add("stock_isbackflush");
			set.add("stock_iskeypart");
		}
		return set;
	}

	/**
	 * Makes sure the user has a saved grid configuration for the list and applies default hiding.
	 * With no saved configuration, one row per captioned column is built (width 50, default
	 * alignment, visible) and saved. If no row is hidden yet, the listed columns are hidden and
	 * the configuration is saved again. Example: a user who hid sm_dept keeps that layout
	 * untouched, while a user who unhid every column gets the defaults hidden again on the next
	 * bind.
	 */
	protected void initColumns(String reportlistap, Set<String> hidecolumns) {
		GridConfigDAO gridConfigDAO = new GridConfigDAO();
		List<GridConfigurationRow> gridConfig = gridConfigDAO.getGridConfig(getView().getFormShowParameter().getFormId(),
				reportlistap);

		if (gridConfig.isEmpty()) {
			ReportList reportList = this.getControl(reportlistap);
			List<AbstractReportColumn> columns = reportList.getColumns();
			gridConfig = new ArrayList<>(10);
			for (AbstractReportColumn column : columns) {
				// Column groups get a row keyed by the group's field key and are not frozen. Every
				// other column is cast to ReportColumn and keeps its own freeze flag.
				if (column instanceof ReportColumnGroup) {
					ReportColumnGroup columnGroup = (ReportColumnGroup) column;
					LocaleString header = columnGroup.getCaption();
					if (!StringUtils.isBlank(header.getLocaleValue())) {
						GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
						gridConfigurationRow.setFieldKey(columnGroup.getFieldKey());
						gridConfigurationRow.setFieldName(header);
						gridConfigurationRow.setColWidth(50);
						gridConfigurationRow.setFreeze(false);
						gridConfigurationRow.setTextAlign("default");
						gridConfigurationRow.setHide(false);
						gridConfig.add(gridConfigurationRow);
					}
				} else {
					ReportColumn reportColumn = (ReportColumn) column;
					LocaleString header = reportColumn.getCaption();
					if (!StringUtils.isBlank(header.getLocaleValue())) {
						GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
						gridConfigurationRow.setFieldKey(reportColumn.getFieldKey());
						gridConfigurationRow.setFieldName(header);
						gridConfigurationRow.setColWidth(50);
						gridConfigurationRow.setFreeze(reportColumn.isFreeze());
						gridConfigurationRow.setTextAlign("default");
						gridConfigurationRow.setHide(false);
						gridConfig.add(gridConfigurationRow);
					}
				}
			}
			gridConfigDAO.saveGridConfig(getView().getFormShowParameter().getFormId(), reportlistap, gridConfig);
		}
		boolean hasHiddenColumn = false;
		for (GridConfigurationRow row : gridConfig) {
			if (row.isHide()) {
				hasHiddenColumn = true;
				break;
			}
		}
		if (!hasHiddenColumn) {
			for (GridConfigurationRow row : gridConfig) {
				if (hidecolumns.contains(row.getFieldKey())) {
					row.setHide(true);
				}
			}
			gridConfigDAO.saveGridConfig(getView().getFormShowParameter().getFormId(), reportlistap, gridConfig);
		}
	}

	/**
	 * 获取默认使用组织
	 * 
	 * @param orgs
	 * @return
	 */
	private String getDefaultUseOrg(DynamicObjectCollection orgs) {
		// Picks the default org id as a string: the login org when it is among the given orgs,
		// otherwise the first one. Example: orgs with ids 10 and 20 and login org 20 give "20",
		// login org 30 gives "10", and an empty collection gives null.
		String defaultUseOrg = null;
		if (!orgs.isEmpty()) {
			defaultUseOrg = String.valueOf(orgs.get(0).get(PROP_ID));
		}
		long loginOrg = RequestContext.get().getOrgId();
		for (DynamicObject org : orgs) {
			if (loginOrg == org.getLong(PROP_ID)) {
				defaultUseOrg = String.valueOf(loginOrg);
			}
		}
		return defaultUseOrg;
	}

	/**
	 * Copies the values from the search into the cached customfilter, so the next
	 * filterContainerInit uses them as defaults.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		String customfilterStr = getPageCache().get("customfilter");
		Map<String, List<Object>> customfilter = null;
		if (customfilterStr != null) {
			customfilter = (Map<String, List<Object>>) SerializationUtils.fromJsonString(customfilterStr, Map.class);
		}

		if (currentCommonFilter == null) {
			return;
		}
		List<Object> fieldNames = currentCommonFilter.get("FieldName");
		List<Object> value = currentCommonFilter.get("Value");

		// Only the first matching cached key met while iterating is updated, where a match means
		// its name, or its name plus .id, is among the searched field names. That key receives the
		// whole searched value list. Example: cached keys sm_org and sm_deliverydate with searched
		// field sm_org.id update sm_org only.
		if (customfilter != null) {
			for (String key : customfilter.keySet()) {
				if (fieldNames.contains(key) || fieldNames.contains(key + ".id")) {
					customfilter.put(key, value);
					break;
				}
			}
		}
		String customfilterSer = SerializationUtils.toJsonString(customfilter);
		getPageCache().put("customfilter", customfilterSer);
	}

	/**
	 * On the sales tab the normal report query runs. On the production or outsourcing tab, the
	 * list's selection is cleared, its own query task is submitted directly, and false is
	 * returned. Any other tab key runs nothing.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		String curseltabkey = getPageCache().get(PGCACHE_CURSELTABKEY);
		// 第一个需求査询
		if ("smtabpageap".equals(curseltabkey)) {
			return true;
		} else if ("pomtabpageap".equals(curseltabkey)) {
			// 生产业务页签点击查询时，刷新生产业务列表
			ReportList srcRpt = this.getControl("pomreportlistap");
			srcRpt.clearEntryState();
			queryReportList("pomreportlistap", queryParam);
		} else if ("omtabpageap".equals(curseltabkey)) {
			// 委外业务页签点击查询时，刷新委外业务列表
			ReportList srcRpt = this.getControl("omreportlistap");
			srcRpt.clearEntryState();
			queryReportList("omreportlistap", queryParam);
		}
		return false;
	}

	/**
	 * Runs submit or audit on the bills behind the selected production or outsourcing rows and
	 * reports the outcome; other operation keys pass through untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// getPrefix turns pom_audit into pom_ and om_submit into om_. Removing that prefix leaves
		// the operation number run on the order entity, e.g. audit on pom_mftorder.
		String prefix = getPrefix(operateKey);
		if (!checkOperateKey(operateKey)) {
			return;
		}
		String reportListAp = "";
		String entityNumber = "";
		// 提交、审核按钮
		if (operateKey.startsWith(BILL_POM_)) {
			reportListAp = "pomreportlistap";
			entityNumber = BILL_POM_MFTORDER;
		} else if (operateKey.startsWith(BILL_OM_)) {
			reportListAp = "omreportlistap";
			entityNumber = BILL_OM_MFTORDER;
		}

		// Selected row indexes are read from the matching list's grid state; rows without data are
		// skipped.
		ReportList report = this.getControl(reportListAp);
		AbstractGrid.GridState entryState = report.getEntryState();
		int[] selectedRows = entryState.getSelectedRows();
		List<Object> ids = new ArrayList<>(selectedRows.length);

		String idPrefix = getIdPrefix(reportListAp);
		for (int row : selectedRows) {
			DynamicObject rowData = report.getReportModel().getRowData(row);
			if (rowData != null) {
				// The id column is the short prefix plus id, e.g. pomid, read as a Long.
				Object id = rowData.getLong(idPrefix + "id");
				ids.add(id);
			}
		}
		// With no usable selected rows an error is shown and nothing runs.
		if (ids.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "CpsTrackRptPlugin_21",
					"mmc-mrp-report", new Object[0]));
			return;
		}
		OperateOption option = OperateOption.create();
		String operateNumber = operateKey.replace(prefix, "");
		OperationResult result = OperationServiceHelper.executeOperate(operateNumber, entityNumber,
				ids.toArray(new Long[0]), option);

		// On success the message is the operation name followed by the success text and the list
		// reloads; otherwise the full operation result is shown.
		if (result.isSuccess()) {
			this.getView().showSuccessNotification(
					String.format(ResManager.loadKDString("%s成功。", "CpsTrackRptPlugin_23", "mmc-mrp-report",
							new Object[0]), operate.getOperateName().getLocaleValue()));
			report.refresh();
		} else {
			this.getView().showOperationResult(result);
		}
	}

	/**
	 * True only for an exact match with one of the four submit and audit keys.
	 */
	private boolean checkOperateKey(String operateKey) {
		List<String> operateKeys = Stream
				.of(new String[] { "pom_submit", "om_submit", "pom_audit", "om_audit" }).collect(Collectors.toList());
		return operateKeys.stream().anyMatch(key -> StringUtils.equals(operateKey, key));
	}

	/**
	 * The business-query buttons need at least one selected row. They then refresh the linked
	 * lists with every selected id, even several, because isVerifyQueryQuantity is false.
	 * IOException from export is logged and shown as an error notification.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// 业务查询按钮
		if (OP_BIZSMQUERY.equals(operateKey)) {
			String reportListAp = "reportlistap";
			if (!checkChooseData(reportListAp)) {
				return;
			}
			bizQueryData(reportListAp, false);
		} else if (OP_BIZPOMQUERY.equals(operateKey)) {
			String reportListAp = "pomreportlistap";
			if (!checkChooseData(reportListAp)) {
				return;
			}
			bizQueryData(reportListAp, false);
		} else if (OP_BIZOMQUERY.equals(operateKey)) {
			String reportListAp = "omreportlistap";
			if (!checkChooseData(reportListAp)) {
				return;
			}
			bizQueryData(reportListAp, false);
		} else if (OP_EXPORT.equals(operateKey)) {
			try {
				exportExcel();
			} catch (IOException ex) {
				logger.error("导出齐套跟踪数据报错：", ex);
				this.getView().showErrorNotification(ex.getMessage());
			}
		}
	}

	/**
	 * Shows a tip and returns false when the list has no selected rows.
	 */
	private boolean checkChooseData(String reportListAp) {
		ReportList report = this.getControl(reportListAp);
		AbstractGrid.GridState entryState = report.getEntryState();
		int[] selectedRows = entryState.getSelectedRows();
		if (selectedRows.length > 0) {
			return true;
		}
		this.getView().showTipNotification(
				ResManager.loadKDString("请选择数据。", "CpsTrackRptPlugin_21", "mmc-mrp-report", new Object[0]));
		return false;
	}

	/**
	 * 导出excel
	 * @throws IOException
	 */
	private void exportExcel() throws IOException {
		// Writes one sheet per exported list into a streaming workbook, saves it as a temporary
		// file and starts a download; the loading mask is hidden in finally whatever happens.
		this.getView().showLoading(
				new LocaleString(ResManager.loadKDString("数据导出中,请稍等。", "CpsTrackRptPlugin_15", "mmc-mrp-report", new Object[0])));
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		SXSSFWorkbook workbook = null;
		MainEntityType dataEntityType = this.getModel().getDataEntityType();
		// Which lists are exported depends on the current tab; see getExportReportKey.
		List<String> reportKeys = getExportReportKey();
		List<String> excludeFields = getExcludeFields();
		try {
			workbook = new SXSSFWorkbook();
			for (int x = 0; x < reportKeys.size(); x++) {
				String reportKey = reportKeys.get(x);
				ReportList list = this.getControl(reportKey);
				// Sheets are created in list order, so index x names the sheet just created.
				SXSSFSheet sheet = workbook.createSheet();
				String reportName = getReportName(reportKey);
				workbook.setSheetName(x, reportName);
				List<AbstractReportColumn> columns = list.getReportModel().getColumns();
				SXSSFRow headerRow = sheet.createRow(0);
				int n = 0;
				// Header cells use a separate counter n so excluded id columns leave no gaps;
				// writeRow must skip exactly the same keys to keep values under the right header.
				for (int i = 0; i < columns.size(); i++) {
					// Every exported column is cast to ReportColumn.
					ReportColumn reportColumn = (ReportColumn) columns.get(i);
					if (!excludeFields.contains(reportColumn.getFieldKey())) {
						String caption = reportColumn.getCaption().getLocaleValue();
						headerRow.createCell(n).setCellValue(caption);
						n++;
					}
				}

				int rowNum = 1;
				// When any rows are selected, only those are exported; otherwise rows by index
				// from 1 through the row count. Data rows start at sheet row 1 under the header.
				int[] selectedRows = list.getEntryState().getSelectedRows();
				if (selectedRows.length > 0) {
					for (int i : selectedRows) {
						writeRow(i, n, sheet, rowNum, list, columns, excludeFields, dataEntityType);
						rowNum++;
					}
				} else {
					for (int i = 1; i <= list.getReportModel().getRowCount(); i++) {
						writeRow(i, n, sheet, rowNum, list, columns, excludeFields, dataEntityType);
						rowNum++;
					}
				}
			}

			outStream = new ByteArrayOutputStream();
			workbook.write(outStream);
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			// Lifetime value passed to saveAsUrl for the temporary file.
			int timeout = 7200;
			// 输出文件
			String tempUrl = cache
					.saveAsUrl(
							ResManager.loadKDString("齐套跟踪.xlsx", "CpsTrackRptPlugin_14", "mmc-mrp-report", new Object[0]),
							inStream, timeout);

			// Registers the file URL for this app with form mrp_cps_tracks and a fixed id before
			// the download starts.
			FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
					"mrp_cps_tracks", "4730fc9f000004ae");
			this.getView().download(tempUrl);
			outStream.close();
			inStream.close();
			workbook.close();
		} finally {
			if (outStream != null) {
				outStream.close();
			}
			if (inStream != null) {
				inStream.close();
			}
			if (workbook != null) {
				workbook.close();
			}
			this.getView().hideLoading();
		}
	}

	/**
	 * Writes one data row. The incoming n is reset to 0, and the cell index advances only for
	 * columns not in excludeFields, matching the header. Values are formatted by field type:
	 * combos as item names, base data and units by display property, dates through DateUtils, flex
	 * values joined with semicolons, decimals and quantities as numbers.
	 */
	private void writeRow(int rowIndex, int n, SXSSFSheet sheet, int rowNum, ReportList list,
			List<AbstractReportColumn> columns, List<String> excludeFields, MainEntityType dataEntityType) {
		SXSSFRow row;
		DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
		row = sheet.createRow(rowNum);
		n = 0;
		int m = columns.size();
		for (int k = 0; k < m; k++) {
			ReportColumn column = (ReportColumn) columns.get(k);
			String fieldType = column.getFieldType();
			String fieldKey = column.getFieldKey();
			if (excludeFields.contains(fieldKey)) {
				continue;
			}
			// Columns with no field type are resolved through their referenced base data or
			// display property; see dealNofieldTypeData.
			if (fieldType == null) {
				String value = dealNofieldTypeData(column, rowData, fieldKey);
				row.createCell(n).setCellValue(value);
				n++;
				continue;
			}
			switch (fieldType) {
			case "text":
			case "integer":
				row.createCell(n).setCellValue(rowData.getString(fieldKey));
				break;
			case "decimal":
			case "qty":
				// Decimal and quantity values are parsed from their string form into a numeric
				// cell so the spreadsheet can compute with them; an empty value leaves the cell blank.
				if (rowData.get(fieldKey) == null) {
					break;
				}
				Double qty = new Double(rowData.getString(fieldKey));
				row.createCell(n).setCellValue(qty);
				break;
			case "date":
				String val = getDateValue(rowData, fieldKey);
				row.createCell(n).setCellValue(val);
				break;
			case "combofield":
				// The cell holds the name of the combo item whose value matches, or an empty
				// string when none does.
				ComboProp comboProp = (ComboProp) dataEntityType.getProperty(fieldKey);
				List<ValueMapItem> comboItems = comboProp.getComboItems();
				String comboValue = rowData.getString(fieldKey);
				String comboName = "";
				for (ValueMapItem comboItem : comboItems) {
					String value = comboItem.getValue();
					if (value.equals(comboValue)) {
						comboName = comboItem.getName().getLocaleValue();
						break;
					}
				}
				row.createCell(n).setCellValue(comboName);
				break;
			case "basedata":
			case "unit":
				String displayVal = getBaseDataDisplayValue(rowData, fieldKey, dataEntityType);
				row.createCell(n).setCellValue(displayVal);
				break;
			case "flex":
				String value = "";
				FlexValueFormatter flexValueFormat = new FlexValueFormatter();
				FlexProp flex = (FlexProp) column.getFieldProperty();
				Object srcValue = flexValueFormat.getDisplayValueForReport(rowData, flex, flex.getBasePropertyKey());
				// A list display value becomes one string, e.g. ["Red","L"] gives "Red;L".
				if (srcValue instanceof ArrayList) {
					value = String.join(";", (ArrayList<String>) srcValue);
				} else {
					value = srcValue.toString();
				}
				row.createCell(n).setCellValue(value);
				break;
			default:
				row.createCell(n).setCellValue(rowData.getString(fieldKey));
				break;
			}
			// Reached after every switch branch, including the null decimal case, so an empty cell
			// still takes its column slot and later values stay under their headers.
			n++;
		}
	}

	/**
	 * Empty string for a null date, otherwise the text from DateUtils.formatDate.
	 */
	private String getDateValue(DynamicObject rowData, String fieldKey) {
		String val = "";
		Date date = rowData.getDate(fieldKey);
		if (date == null) {
			return val;
		}
		val = DateUtils.formatDate(date);
		return val;
	}

	/**
	 * Localized sheet names per list key; an unknown key gives an empty name.
	 */
	private String getReportName(String reportKey) {
		String reportName = "";
		switch (reportKey) {
		case "reportlistap":
			reportName = ResManager.loadKDString("独立需求", "CpsTrackRptPlugin_16", "mmc-mrp-report",
					new Object[0]);
			break;
		case "pomreportlistap":
			reportName = ResManager.loadKDString("生产业务", "CpsTrackRptPlugin_17", "mmc-mrp-report",
					new Object[0]);
			break;
		case "omreportlistap":
			reportName = ResManager.loadKDString("委外业务", "CpsTrackRptPlugin_18", "mmc-mrp-report",
					new Object[0]);
			break;
		case "pmreportlistap":
			reportName = ResManager.loadKDString("采购业务", "CpsTrackRptPlugin_19", "mmc-mrp-report",
					new Object[0]);
			break;
		case "mftstockreportlistap":
			reportName = ResManager.loadKDString("组件清单", "CpsTrackRptPlugin_20", "mmc-mrp-report",
					new Object[0]);
			break;
		default:
			break;
		}
		return reportName;
	}

	/**
	 * Without a referenced base-data property, the field value is shown by its display property
	 * when it is an object, as is when it is a string, and as null otherwise. With a referenced
	 * property, the display property of that referenced object is used, or an empty string when it
	 * is null.
	 */
	private String dealNofieldTypeData(ReportColumn column, DynamicObject rowData, String fieldKey) {
		String value = null;
		String refBasedataProp = column.getRefBasedataProp();
		String displayProp = column.getDisplayProp();
		if (refBasedataProp == null) {
			Object object = rowData.get(fieldKey);
			if (object instanceof DynamicObject) {
				DynamicObject data = (DynamicObject) object;
				value = getBaseDataDisplayVal(data, displayProp);
			} else if (object instanceof String) {
				value = object.toString();
			}
			return value;
		}
		DynamicObject data = rowData.getDynamicObject(refBasedataProp);
		value = getBaseDataDisplayVal(data, displayProp);
		return value;
	}

	/**
	 * Empty string for a missing object, otherwise the named property as a string.
	 */
	private String getBaseDataDisplayVal(DynamicObject data, String displayProp) {
		String value = "";
		if (data == null) {
			return value;
		}
		value = data.getString(displayProp);
		return value;
	}

	/**
	 * Returns the base data's display property only when the field resolves to a BasedataProp on
	 * the report entity; missing data or other property kinds give an empty string.
	 */
	private String getBaseDataDisplayValue(DynamicObject rowData, String fieldKey, MainEntityType dataEntityType) {
		String displayVal = "";
		DynamicObject baseData = rowData.getDynamicObject(fieldKey);
		if (baseData == null) {
			return displayVal;
		}
		IDataEntityProperty fieldProperty = dataEntityType.findProperty(fieldKey);
		if (fieldProperty instanceof BasedataProp) {
			String displayProp = ((BasedataProp) fieldProperty).getDisplayProp();
			displayVal = baseData.getString(displayProp);
		}
		return displayVal;
	}

	/**
	 * The sales tab exports the sales, production, outsourcing and purchase lists, and the
	 * production or outsourcing tab exports only its own list. The component list is appended in
	 * every case. Example: the outsourcing tab gives omreportlistap then mftstockreportlistap.
	 */
	private List<String> getExportReportKey() {
		List<String> reports = new ArrayList<>(5);
		String curseltabkey = getPageCache().get(PGCACHE_CURSELTABKEY);
		if ("smtabpageap".equals(curseltabkey)) {
			reports.add("reportlistap");
			reports.add("pomreportlistap");
			reports.add("omreportlistap");
			reports.add("pmreportlistap");
		} else if ("pomtabpageap".equals(curseltabkey)) {
			reports.add("pomreportlistap");
		} else if ("omtabpageap".equals(curseltabkey)) {
			reports.add("omreportlistap");
		}
		reports.add("mftstockreportlistap");
		return reports;
	}

	/**
	 * 业务查询刷新列表
	 * 
	 * @param reportListAp
	 * @param isVerifyQueryQuantity
	 *            是否校验选中行数，非单行选中时清空关联列表
	 */
	private void bizQueryData(String reportListAp, boolean isVerifyQueryQuantity) {
		// Fills the lists linked to reportListAp from its selected rows. Each selected row
		// contributes its entry id, and production and outsourcing rows are also grouped by
		// component entity. A linked list gets an empty grid when checking is on and not exactly
		// one row is selected. Otherwise the ids are put into the query's custom parameters and
		// that list's query task is submitted.
		ReportList report = this.getControl(reportListAp);
		String entryKey = report.getEntryKey();
		ReportQueryParam queryParam = this.getQueryParam();
		int[] selectedRows = report.getEntryState().getSelectedRows();
		// The sales list feeds production, outsourcing and purchase; production and outsourcing
		// feed the component list; other keys have no linked lists.
		List<String> reportListaps = getLinkedReport(entryKey);
		String prefix = getIdPrefix(entryKey);

		Map<String, Object> customParam = queryParam.getCustomParam();
		List<Long> ids = new ArrayList<>(selectedRows.length);
		// Map from component entity number to entry ids, e.g. pom_mftstock to [501, 502] for two
		// production rows.
		Map<String, List<Long>> stockEntryIds = new HashMap<>(selectedRows.length);
		for (int row : selectedRows) {
			DynamicObject rowData = report.getReportModel().getRowData(row);
			if (rowData != null) {
				Long id = rowData.getLong(prefix + "entryid");
				ids.add(id);
				if ("omreportlistap".equals(entryKey)) {
					// Outsourcing rows carry their own bill type, so the component entity is
					// chosen per row; a bill number not matched in getStockEntityNumber groups under an
					// empty key.
					DynamicObject billname = rowData.getDynamicObject("om_billname");
					String billNumber = billname.getString("number");
					String stockEntityNumber = getStockEntityNumber(billNumber);
					List<Long> entryIds = stockEntryIds.computeIfAbsent(stockEntityNumber, k -> new ArrayList<>(10));
					entryIds.add(id);
				} else if ("pomreportlistap".equals(entryKey)) {
					String stockEntityNumber = getStockEntityNumber(BILL_POM_MFTORDER);
					List<Long> entryIds = stockEntryIds.computeIfAbsent(stockEntityNumber, k -> new ArrayList<>(10));
					entryIds.add(id);
				}
			}
		}
		// A sales query also empties the component list, whose rows came from an earlier
		// production or outsourcing selection.
		if ("reportlistap".equals(entryKey)) {
			ReportList srcRpt = this.getControl("mftstockreportlistap");
			srcRpt.initEmptyGrid();
			updateReportCache(srcRpt, queryParam);
		}
		for (String reportListap : reportListaps) {
			// Example: after a query with two sales rows selected and checking on, the production,
			// outsourcing and purchase lists are emptied. With one row, smentryid is set to that
			// one id and all three lists are queried.
			if (ids.size() != 1 && isVerifyQueryQuantity) {
				ReportList srcRpt = this.getControl(reportListap);
				srcRpt.initEmptyGrid();
				updateReportCache(srcRpt, queryParam);
				continue;
			}
			customParam.put(prefix + "entryid", ids);
			// For production and outsourcing the key holds the grouped map instead of the id list,
			// and the other source's key is removed so the component query sees only one source.
			if ("pom".equals(prefix)) {
				customParam.remove("omentryid");
				customParam.put(prefix + "entryid", stockEntryIds);
			} else if ("om".equals(prefix)) {
				customParam.remove("pomentryid");
				customParam.put(prefix + "entryid", stockEntryIds);
			}
			queryReportList(reportListap, queryParam);
		}

	}

	/**
	 * Component entity for a bill number; unmatched numbers give an empty string.
	 */
	private String getStockEntityNumber(String billNumber) {
		String stockEntityNumber = "";
		if (BILL_OM_MFTORDER.equals(billNumber)) {
			stockEntityNumber = "om_mftstock";
		} else if (BILL_POM_MFTORDER.equals(billNumber)) {
			stockEntityNumber = "pom_mftstock";
		} else if (BILL_PM_OM_PURORDERBILL.equals(billNumber)) {
			stockEntityNumber = "om_componentlist";
		}
		return stockEntityNumber;
	}

	/**
	 * Swaps the cached query result of the list for an empty data set, so the list shows no rows
	 * from its previous query. Lists with no cached result are left alone, and failures are only
	 * logged.
	 */
	private void updateReportCache(ReportList srcRpt, ReportQueryParam queryParam) {
		IReportCache cache = ReportCacheManager.getInstance().getCache();
		ReportListModel model = (ReportListModel) srcRpt.getReportModel();
		String pageId = model.getPageId();
		String ctrlId = srcRpt.getEntryKey();
		// 用空数据集替换缓存中的查询结果
		ReportTaskResult reportTaskResult = cache.getReportTaskResult(pageId, ctrlId);
		if (reportTaskResult != null) {
			List<AbstractReportColumn> reportColumns = reportTaskResult.getReportColumns();
			try {
				// The empty data set is built from the old cached set's row meta so its columns
				// match the list's.
				CachedDataSet cacheDataSet = Algo.getCacheDataSet(reportTaskResult.getResultId());
				RowMeta rowMeta = cacheDataSet.getRowMeta();
				Algo algo = Algo.create(this.getClass().getName());
				DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
				// 生成新的dataset
				DataSet emptyDataSet = builder.build();
				CachedDataSet emptyCacheDataSet = emptyDataSet.cache(CacheHint.getDefault());

				// The new result keeps the original report columns; only the result id changes.
				ReportTaskResult emptyResult = new ReportTaskResult(emptyCacheDataSet.getCacheId(), reportColumns);
				cache.setReportTaskResult(pageId, ctrlId, emptyResult);
			} catch (Exception ex) {
				logger.error("刷新数据失败", ex);
			}
		}
	}

	/**
	 * Restricts organization and department lookups in the filter panel to permitted orgs of a
	 * view chosen per field. Fields without org, dept or stockorg in their name return early, and
	 * names not matched exactly by the cases below also return.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
		if ((field == null) || ((!field.contains("sm_org")) && (!field.contains("pom_org")) && (!field.contains("om_org"))
				&& (!field.contains("dept")) && (!field.contains("stockorg")))) {
			return;
		}
		String entity = "";
		String appId = "";
		Long viewId = 0L;
		MainEntityType dataEntityType = null;
		// Each field maps to the entity used for permissions and an org view id, and the .id and
		// .name variants share a case, e.g. pom_entrustdept.name uses the production order with
		// view 15.
		switch (field) {
		case BILL_SM_ + USEORG_FILEDNAME + ".id":
		case BILL_SM_ + USEORG_FILEDNAME + ".name":
			entity = BILL_SM_SALORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 3L;
			break;
		case BILL_SM_ + "dept.id":
		case BILL_SM_ + "dept.name":
			entity = BILL_SM_SALORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 1L;
			break;
		case BILL_SM_ + "e_stockorg.id":
		case BILL_SM_ + "e_stockorg.name":
			entity = BILL_SM_SALORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 5L;
			break;
		case BILL_POM_ + USEORG_FILEDNAME + ".id":
		case BILL_POM_ + USEORG_FILEDNAME + ".name":
			entity = BILL_POM_MFTORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 4L;
			break;
		case BILL_POM_ + "entrustdept.id":
		case BILL_POM_ + "entrustdept.name":
			entity = BILL_POM_MFTORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 15L;
			break;
		case BILL_POM_ + "producedept.id":
		case BILL_POM_ + "producedept.name":
			entity = BILL_POM_MFTORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 1L;
			break;
		case BILL_OM_ + USEORG_FILEDNAME + ".id":
		case BILL_OM_ + USEORG_FILEDNAME + ".name":
			entity = BILL_OM_MFTORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 4L;
			break;
		case BILL_OM_ + "producedept.id":
		case BILL_OM_ + "producedept.name":
			entity = BILL_OM_MFTORDER;
			dataEntityType = EntityMetadataCache.getDataEntityType(entity);
			appId = dataEntityType.getAppId();
			viewId = 1L;
			break;
		default:
			return;
		}
		// The lookup is restricted to organizations in the chosen view that the user may use for
		// the bill.
		long userId = RequestContext.get().getCurrUserId();
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity,
				"47150e89000000ac");
		Set<Long> orgIds = getOrgIdByViewAndPermOrg(viewId, result);
		QFilter orgFilter = new QFilter(PROP_ID, QCP.in, orgIds);
		// The view id and the view scheme number are passed to the lookup along with the id
		// filter.
		args.addCustomParam("orgFuncId", viewId.toString());
		Map<String, String> orgViewSchemeNumber = OrgServiceHelper.getViewSchemaInfoByBizId(viewId);
		args.addCustomParam("orgViewSchemeNumber", orgViewSchemeNumber.get("number"));
		args.addCustomQFilter(orgFilter);
	}

	/**
	 * After the main query, the tab's upper list drives its linked lists with checking on, so they
	 * are emptied unless exactly one upper row is selected.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		String curseltabkey = getPageCache().get(PGCACHE_CURSELTABKEY);
		if ("smtabpageap".equals(curseltabkey)) {
			bizQueryData("reportlistap", true);
		} else if ("pomtabpageap".equals(curseltabkey)) {
			bizQueryData("pomreportlistap", true);
		} else if ("omtabpageap".equals(curseltabkey)) {
			bizQueryData("omreportlistap", true);
		}
	}

	/**
	 * Only the three top tabs act here. Production or outsourcing hides the advanced panel and the
	 * other inner tabs, shows and activates its own inner tab and expands the flex panel. The
	 * sales tab collapses the panel and shows all three inner tabs and the advanced panel.
	 */
	@Override
	public void tabSelected(TabSelectEvent args) {
		String tabKey = args.getTabKey();
		List<String> tabKeys = getTabKeys();
		Tab bizTab = this.getControl("tabap1");
		Container flexPanel = this.getControl("flexpanelap");
		if (tabKeys.contains(tabKey)) {
			if ("pomtabpageap".equals(tabKey)) {
				// Inner tab keys are built from the prefixes, e.g. pom_mftordertab.
				this.getView().setVisible(false, "advconap", BILL_OM_ + "mftordertab", BILL_PM_ + "purorderbilltab");
				this.getView().setVisible(true, BILL_POM_ + "mftordertab");
				bizTab.activeTab(BILL_POM_ + "mftordertab");
				flexPanel.setCollapse(false);
			} else if ("omtabpageap".equals(tabKey)) {
				this.getView().setVisible(false, "advconap", BILL_POM_ + "mftordertab", BILL_PM_ + "purorderbilltab");
				this.getView().setVisible(true, BILL_OM_ + "mftordertab");
				bizTab.activeTab(BILL_OM_ + "mftordertab");
				flexPanel.setCollapse(false);
			} else {
				flexPanel.setCollapse(true);
				this.getView().setVisible(true, "advconap", BILL_POM_ + "mftordertab", BILL_OM_ + "mftordertab",
						BILL_PM_ + "purorderbilltab");
			}
			// Storing the new key and clearing the cached filter values before rebinding makes the
			// rebuilt panel start from this tab's own defaults.
			getPageCache().put(PGCACHE_CURSELTABKEY, tabKey);
			FilterContainer filterContainer = this.getControl("filtercontainerap");
			FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
			filterContainer.setCachedFilterValues(cachedFilterValues);
			// 每切换一个新tab牵引出不同的过滤字段，刷新一次过滤条件
			BindingContext bindingContext = new BindingContext(this.getModel().getDataEntityType());
			filterContainer.bindData(bindingContext);
		}

	}

	/**
	 * The top tab keys that tabSelected acts on.
	 */
	private List<String> getTabKeys() {
		List<String> tabKeys = new ArrayList<>(3);
		tabKeys.add("smtabpageap");
		tabKeys.add("pomtabpageap");
		tabKeys.add("omtabpageap");
		return tabKeys;
	}

	/**
	 * Re-runs the linked queries for the clicked list with checking on, behind a loading mask that
	 * is hidden in finally.
	 */
	@Override
	public void cellClick(CellClickEvent e) {
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据处理中，请稍等。",
				"CpsTrackRptPlugin_24", "mmc-mrp-report", new Object[0])));

		ReportList report = (ReportList) e.getSource();
		String fieldKey = e.getFieldKey();
		String entryKey = report.getEntryKey();
		
		// The remembered row is kept per list under the prefix plus the list's entry key.
		String curSelRow = getPageCache().get(PGCACHE_CURSELROW+entryKey);
		List<String> allowMulSelList = getAllowMulSelected();

		String prefix = getIdPrefix(entryKey);
		// The field key is normalized by removing the id prefix and underscores, e.g. pom_billno
		// becomes billno and sm_priority becomes priority, so it can be compared with
		// getAllowMulSelected.
		fieldKey = fieldKey.replace(prefix, "");
		fieldKey = fieldKey.replace("_", "");

		boolean isUpdate = false;
		// Clicking a cell outside those columns while the remembered row is among the selected
		// rows calls selectRows with the focused row and marks the remembered row for update.
		if (!allowMulSelList.contains(fieldKey) && StringUtils.isNotBlank(curSelRow)) {
			AbstractGrid.GridState entryState = report.getEntryState();
			int[] selectedRows = entryState.getSelectedRows();
			// 判断再次选中时，行选中
			for (int selectedRow : selectedRows) {
				if (Integer.parseInt(curSelRow) == selectedRow) {
					isUpdate = true;
					report.selectRows(entryState.getFocusRow());
				}
			}
		}

		// The clicked row is remembered when none was stored yet or after such an update.
		if (StringUtils.isBlank(curSelRow) || isUpdate) {
			getPageCache().put(PGCACHE_CURSELROW+entryKey, Integer.toString(e.getRow()));
		}
		try {
			bizQueryData(entryKey, true);
		} catch (Exception ex) {
			throw ex;
		} finally {
			this.getView().hideLoading();
		}

	}

	/**
	 * Normalized field keys whose clicks skip the reselection in cellClick.
	 */
	private List<String> getAllowMulSelected() {
		List<String> allowMulSelList = new ArrayList<>();
		allowMulSelList.add("0");
		allowMulSelList.add("fseq");
		allowMulSelList.add("billno");
		allowMulSelList.add("priority");
		allowMulSelList.add("bomid");
		allowMulSelList.add("pmbillno");
		return allowMulSelList;
	}

	/**
	 * Short prefixes for id columns such as smentryid or pomid; other list keys give an empty
	 * prefix.
	 */
	private String getIdPrefix(String entryKey) {
		String prefix = "";
		if ("reportlistap".equals(entryKey)) {
			prefix = "sm";
		} else if ("pomreportlistap".equals(entryKey)) {
			prefix = "pom";
		} else if ("omreportlistap".equals(entryKey)) {
			prefix = "om";
		}
		return prefix;
	}

	/**
	 * Field prefix from the leading letters of any key: pomreportlistap gives pom_ and omtabpageap
	 * gives om_. Keys such as reportlistap or mftstockreportlistap match none and give an empty
	 * prefix.
	 */
	private String getPrefix(String key) {
		String prefix = "";
		if (key.startsWith("sm")) {
			prefix = BILL_SM_;
		} else if (key.startsWith("pom")) {
			prefix = BILL_POM_;
		} else if (key.startsWith("om")) {
			prefix = BILL_OM_;
		} else if (key.startsWith("pm")) {
			prefix = BILL_PM_;
		}
		return prefix;
	}

	/**
	 * Lists refreshed from a given upper list; any other key yields an empty list.
	 */
	private List<String> getLinkedReport(String entryKey) {
		List<String> reportListap = new ArrayList<>(3);
		if ("reportlistap".equals(entryKey)) {
			reportListap.add("pomreportlistap");
			reportListap.add("omreportlistap");
			reportListap.add("pmreportlistap");
		} else if ("pomreportlistap".equals(entryKey) || "omreportlistap".equals(entryKey)) {
			reportListap.add("mftstockreportlistap");
		}
		return reportListap;
	}

	/**
	 * 提交报表查询任务
	 * 
	 * @param reportListap
	 * @param queryParam
	 */
	private void queryReportList(String reportListap, ReportQueryParam queryParam) {
		// Records a task parameter for the list in the report cache, with its plugin class, data
		// sources and the query parameter, then submits the query task. The cache entry is keyed
		// by the list model's page id and the list key, and it is written before the task is
		// submitted.
		IReportCache cache = ReportCacheManager.getInstance().getCache();
		ReportList srcRpt = this.getControl(reportListap);
		ReportListModel model = (ReportListModel) srcRpt.getReportModel();
		String pageId = model.getPageId();
		String ctrlId = reportListap;

		ReportTaskParam taskParam = new ReportTaskParam();
		taskParam.setPluginClassName(srcRpt.getReportPluginClassName());
		taskParam.setDataSource(srcRpt.getDataSource());
		taskParam.setQueryDataSource(srcRpt.getDataSourceId());

		taskParam.setOtherParam(queryParam);
		cache.setReportTaskParam(pageId, ctrlId, taskParam);

		srcRpt.submitTask(queryParam, null);

	}

	/**
	 * Required by CellClickListener; double clicks do nothing.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent e) {

	}
}
