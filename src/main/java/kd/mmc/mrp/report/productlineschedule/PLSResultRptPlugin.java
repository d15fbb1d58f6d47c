/*
 * Backs a report page of production-line schedule results, keyed by a schedule scheme and a
 * schedule operation number. The operation number is filled on create, from a log picker, or from
 * the newest finished log after a scheme is chosen, and the scheme is back-filled from the number.
 * Toolbar operations import, push, delete and track down the selected report rows. Import, push
 * and delete first call isLatestEffectiveResult, so they only run against the newest finished
 * calculation log of the scheme. Selected rows are read from the "reportlistap" grid and mapped to
 * record ids through each row's "id" value.
 */
package kd.mmc.mrp.report.productlineschedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.report.operate.ReportTrackDown;

/**
 * 排程结果报表列表插件
 */
public class PLSResultRptPlugin extends AbstractReportFormPlugin implements AfterF7SelectListener {
    /**
     * Source entity for convert-bill metadata, rule lookups and the track-down operation.
     */
    private String entityId = "mrp_pls_result";//实体名称
    /**
     * Used both as the field key of the operation number and as the close-callback id of the log
     * picker, so closedCallBack and click recognise it by the same string.
     */
    public static final String PLS_LOG_NO = "plsoperationno";//排程运算号
    /**
     * Calculation-log entity; "plangram" holds the scheme id and "number" the operation number.
     */
    public static final String MRP_CACULATE_LOG = "mrp_caculate_log";//MRP计算日志

    /**
     * Wires toolbar items, click listeners on the two number fields, and the after-F7 listener
     * that reacts when a scheme is picked.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addItemClickListeners(new String[] { "toolbarap" });
        // Only PLS_LOG_NO gets handled in click; clicks on "plsplanbillno" reach the superclass
        // only.
        addClickListeners(PLS_LOG_NO, "plsplanbillno");
        BasedataEdit plscheme = this.getControl("pls_scheme");
        // The plugin is its own listener, so afterF7Select receives the scheme picks.
        plscheme.addAfterF7SelectListener(this);
    }

    /**
     * Prefills the page with the newest calculation log whose status is "A" and whose plan type is
     * a schedule scheme, setting both the number and the scheme id from it.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        //默认排程方案和排程运算号
        QFilter logFilter = new QFilter("plangram", "!=", 0);
        logFilter.and("calculatestatus", QCP.equals, "A");
        logFilter.and("plangramentity", QCP.equals, "mrp_pls_scheme");
        // Sorted by start date descending with a limit of 1, so only the most recent matching log
        // is loaded.
        DynamicObject[] logs = BusinessDataServiceHelper.load(MRP_CACULATE_LOG, "id,number,plangram", new QFilter[]{logFilter}, "startdate desc", 1);
        // With no such log the two fields stay empty and verifyQuery will block the first query.
        if(logs == null || logs.length == 0){
            return;
        }
        this.getModel().setValue(PLS_LOG_NO, logs[0].getString("number"));
        this.getModel().setValue("pls_scheme", logs[0].getLong("plangram"));
    }

    /**
     * Dispatches the toolbar operation keys to the dialogs and actions of this page; unknown keys
     * fall through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();//获取传过来的操作标识
        // 判断
        switch (key){
            case "import":
                //导入
                showImportForm();
                break;
            case "push":
                //下推
                push();
                break;
            case "delete":
                //删除
                showDeleteConfirmMsg();
                break;
            case "linkquery":
                //关联查询
                linkQuery();
                break;
            default:
                break;
        }
    }

    /**
     * "selectall" runs after the operation completes, while the other keys are handled before it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals("selectall", operateKey)) {
            selectAll();
        }
    }

    /**
     * 全选
     */
    private void selectAll() {
        ReportList reportList = this.getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();
        int rowCount = reportModel.getRowCount();
        // An empty report has nothing to select, so the grid state is left as is.
        if (rowCount <= 0) {
            return;
        }
        AbstractGrid.GridState entryState = reportList.getEntryState();
        int selectedRowCount = entryState.getSelectedRows().length;
        if (rowCount == selectedRowCount) {
            reportList.clearEntryState();
        } else {
            // Builds indexes 1..rowCount; with 3 rows the array is {1, 2, 3}.
            int[] allSelectRows = new int[rowCount];
            for (int i = 1; i <= rowCount; i++) {
                allSelectRows[i - 1] = i;
            }
            reportList.selectRows(allSelectRows, 1);
        }
    }


    /**
     * 关联查询
     */
    private void linkQuery() {
        ReportList reportlistap = this.getView().getControl("reportlistap");
        int[] selectIndexs = reportlistap.getEntryState().getSelectedRows();
        if(null == selectIndexs || selectIndexs.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要联查的数据。", "PLSResultRptPlugin_0", "mmc-mrp-report", new Object[0]));
            return;
        }

        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        // Each grid index is turned into the row's "id", the primary key that the track-down
        // operation receives.
        for (int i : selectIndexs) {
            DynamicObject selectRow = reportlistap.getReportModel().getRowData(i);;
            Long id = selectRow.getLong("id");
            ListSelectedRow selectedRow = new ListSelectedRow(id);
            selectedRows.add(selectedRow);
        }

        ReportTrackDown operate = new ReportTrackDown();
        // The operation metadata maps "name" to a map holding the "trackdown" key; initialize
        // reads this before the entity, key and view are set.
        Map operateMeta = new HashMap(2);
        Map operateMap = new HashMap(2);
        operateMap.put("trackdown", "trackdown");
        operateMeta.put("name", operateMap);
        operate.initialize(operateMeta);
        operate.setEntityId(entityId);
        operate.setOperateKey("trackdown");
        operate.setPageId(this.getView().getPageId());
        operate.setView(this.getView());
        operate.setListSelectedData(selectedRows);
        // The first selected row becomes the focus row; the empty-selection check above keeps this
        // index valid.
        operate.setListFocusRow(selectedRows.get(0));
        OperateOption operateOption = OperateOption.create();
        operate.setOption(operateOption);
        operate.execute();
    }

    //删除(批量)
    private void showDeleteConfirmMsg() {
        ReportList reportlistap = this.getView().getControl("reportlistap");
        int[] selectIndexs = reportlistap.getEntryState().getSelectedRows();
        if(null == selectIndexs || selectIndexs.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PLSResultRptPlugin_1", "mmc-mrp-report", new Object[0]));
            return;
        }

        // The callback id "delete" is what confirmCallBack matches on; the message shows the
        // number of selected rows.
        this.getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "PLSResultRptPlugin_2", "mmc-mrp-report", new Object[0]), selectIndexs.length), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete"));
    }

    /**
     * Only a Yes answer to the "delete" confirmation triggers deletion; other callbacks and
     * answers are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        String id = e.getCallBackId();
        if (StringUtils.equals("delete", id) && e.getResult().equals(MessageBoxResult.Yes)) {
            deletePLSResult();
        }
    }

    /**
     * 删除排程结果
     */
    private void deletePLSResult(){
        ReportList reportlistap = this.getView().getControl("reportlistap");
        int[] selectIndexs = reportlistap.getEntryState().getSelectedRows();
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        // Only the first selected row's operation number and scheme are checked; the confirmation
        // step guarantees at least one selected row.
        DynamicObject row = reportlistap.getReportModel().getRowData(selectIndexs[0]);
        String plslogno = row.getString("plslogno");
        Long plsschemeid = row.getLong("plsschemeid");
        if(!isLatestEffectiveResult(plslogno, plsschemeid, 2)){
            return;
        }
        List<Long> deleteIds = new ArrayList<>(selectIndexs.length);
        // Maps each record id back to its grid index so refused records can be reported by row.
        Map<Long,Integer> idToRowIndex=new HashMap<>(selectIndexs.length);
        for (int i : selectIndexs) {
            // 获取选中行行数据
            DynamicObject selectRow = reportlistap.getReportModel().getRowData(i);
            // 获取id值
            Long id = selectRow.getLong("id");
            deleteIds.add(id);
            idToRowIndex.put(id,i);
        }
        // 删除数据(状态为已下推的数据不允许删除)
        QFilter qFilter = new QFilter("id", QCP.in, idToRowIndex.keySet());
        QFilter statusFilter=new QFilter("status",QCP.equals,"B");
        // Status "B" records are read before the delete, since the message needs to know which
        // rows were refused.
        DynamicObjectCollection pushedRows = QueryServiceHelper.query("mrp_pls_result", "id,status", new QFilter[]{ qFilter,statusFilter});
        // Adding the status "A" condition to the same id filter limits the delete to those
        // records.
        qFilter.and(new QFilter("status",QCP.equals,"A"));
        int deletedCount = DeleteServiceHelper.delete("mrp_pls_result", qFilter.toArray());
        String tips = null;
        int total = deleteIds.size();
        Set<Integer> errorIndex=new HashSet<>(selectIndexs.length);
        // Example: 5 rows selected, 2 with status "B" gives deletedCount 3, a summary of 5/3/2,
        // and one line per refused row in ascending index order.
        if(deletedCount < total){
            tips = String.format(ResManager.loadKDString("共%1$s条数据，删除成功%2$s条,失败%3$s条。", "PLSResultRptPlugin_3", "mmc-mrp-report", new Object[0]), total,deletedCount,total-deletedCount);
            // Only status "B" rows get a line; the counts still cover every record that was not
            // deleted.
            for (DynamicObject pushedRow : pushedRows) {
                Long id = pushedRow.getLong("id");
                errorIndex.add(idToRowIndex.get(id));
            }
            StringBuilder errorMsg = new StringBuilder();
            List<Integer> errorRows = errorIndex.stream().sorted().collect(Collectors.toList());
            for (Integer i : errorRows) {
                errorMsg.append(String.format(
                        ResManager.loadKDString("第%s行:只能删除未推单的数据。", "PLSResultRptPlugin_4", "mmc-mrp-report", new Object[0]), i));
            }
            this.getView().showMessage(tips, errorMsg.toString(), MessageTypes.Commit);
        }else {
            tips = String.format(ResManager.loadKDString("成功删除%s条数据。", "PLSResultRptPlugin_5", "mmc-mrp-report", new Object[0]), deletedCount);
            this.getView().showTipNotification(tips);
        }
        // The grid is reloaded only when at least one record was actually removed.
        if (deletedCount > 0) {
            reportlistap.refresh();
        }
    }

    /**
     * Only a click on the operation-number field is handled here; it opens the log picker.
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(StringUtils.equals(PLS_LOG_NO, key)){
            showPLSLogListForm();
        }
    }

    /**
     * 打开排程运算日志列表
     */
    private void showPLSLogListForm(){
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("mrp_pls_log", false, 0);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, PLS_LOG_NO));
        listShowParameter.getListFilterParameter().setOrderBy("startdate desc");

        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        //排程方案
        DynamicObject plssheme = (DynamicObject)this.getModel().getValue("pls_scheme");
        filters.add(new QFilter("calculatestatus", QCP.equals, "A"));

        Map<String, Object> params = new LinkedHashMap<>();
        // Passed on to the log list form as a custom parameter named "isResultPage".
        params.put("isResultPage", "1");
        listShowParameter.setCustomParams(params);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 下推单据
     */
    private void push() {
        ReportList reportlistap = this.getView().getControl("reportlistap");
        int[] selectIndexs = reportlistap.getEntryState().getSelectedRows();
        if(null == selectIndexs || selectIndexs.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PLSResultRptPlugin_1", "mmc-mrp-report", new Object[0]));
            return;
        }

        DynamicObject selectRow = reportlistap.getReportModel().getRowData(selectIndexs[0]);
        String plslogno = selectRow.getString("plslogno");
        Long plsschemeid = selectRow.getLong("plsschemeid");
        // Type 1 makes a refusal name the "关联生成" operation in the tip.
        if(!isLatestEffectiveResult(plslogno, plsschemeid, 1)){
            return;
        }

        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (int i : selectIndexs) {
            // 获取选中行行数据
            selectRow = reportlistap.getReportModel().getRowData(i);
            // 获取id值
            Long id = selectRow.getLong("id");
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            selectedRows.add(row);
        }
        ConvertOpParameter opParameter = buildParameter();
        opParameter.setSelectedRows(selectedRows);
        //下推
        showPushForm(opParameter);
    }


    /**
     * Builds the push parameter with the result entity as source, production orders as default
     * target, and the candidate target bills with their enabled rules.
     */
    protected ConvertOpParameter buildParameter() {
        ConvertOpParameter opParameter=new ConvertOpParameter();
        opParameter.setOpType(ConvertOpType.Push);
        opParameter.setEntityNumber("mrp_pls_result");
        // 下推源单其单据
        ConvertBill targetBill=new ConvertBill();
        // Target bills come from loadTargetBills; bills with no usable rule are already dropped
        // there.
        opParameter.getBills().addAll(loadTargetBills());
        targetBill.setEntityName(ResManager.loadKDString("排程结果表", "PLSResultRptPlugin_6", "mmc-mrp-report", new Object[0]));
        opParameter.setAppId("mrp");
        opParameter.setDefSourceBill("mrp_pls_result");
        opParameter.setDefTargetBill("pom_mftorder");
        // Both flags are false in the parameter that goes to the convert form.
        opParameter.setHasRight(false);
        opParameter.setMustSelectRule(false);
        return opParameter;
    }

    /**
     * Loads the push target bills of the result entity and keeps each one that has at least one
     * enabled rule, adding those rules to it.
     */
    private List<ConvertBill> loadTargetBills() {
        List<ConvertBill> targetBills=new ArrayList<>(4);
        List<ConvertBill> bills = ConvertMetaServiceHelper.loadConvertBills(entityId, ConvertOpType.Push);
        for (ConvertBill bill : bills) {
            List<ConvertOpRule> opRules = filterRules(bill);
            // A target bill with no enabled rule is left out, so it cannot be offered as a push
            // target.
            if(opRules.isEmpty()){//无规则
                continue;
            }
            bill.getRules().addAll(opRules);
            targetBills.add(bill);
        }
        return targetBills;
    }

    /**
     * Turns the enabled convert rules between the result entity and the bill's entity into
     * ConvertOpRule entries carrying the rule id, name and visibility.
     */
    private List<ConvertOpRule> filterRules(ConvertBill bill) {
        List<ConvertOpRule> opRules = new ArrayList<>(4);
        List<ConvertRuleElement> rules = loadRules(entityId, bill.getEntityNumber());
        if (rules.isEmpty()) {
            return opRules;
        }
        for (ConvertRuleElement rule : rules) {
            if(!rule.isEnabled()){//过滤掉停用的规则
                continue;
            }
            ConvertOpRule opRule=new ConvertOpRule(rule.getId(),rule.getName().toString());
            opRule.setVisibled(rule.isVisibled());
            opRules.add(opRule);
        }
        return opRules;
    }

    /**
     * Reads the cached convert rules for a source/target entity pair and returns those that are
     * enabled, in cache order.
     */
    private List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules=ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        List<ConvertRuleElement> enableRules = new ArrayList<>();
        // 过滤出启用的规则
        for (ConvertRuleElement rule : rules) {
            if (rule.isEnabled()) {
                enableRules.add(rule);
            }
        }
        return enableRules;
    }

    /**
     * Serialises the parameter to JSON under "opparam" and shows the convert form modally; the
     * push happens in that form.
     */
    private void showPushForm(ConvertOpParameter opParameter) {
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
        FormShowParameter showParameter=new FormShowParameter();
        showParameter.setFormId("botp_convertop");
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "PLSResultRptPlugin_7", "bos-form-business", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * A null return value means the dialog was closed without a result, so neither the refresh nor
     * the field update runs.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "import")) {
            //刷新数据
            this.getView().invokeOperation("refresh");
        }else if(StringUtils.equals(actionId, PLS_LOG_NO)){
            // The log picker returns selected rows; the first row's number becomes the operation
            // number.
            ListSelectedRowCollection selectedLogs = (ListSelectedRowCollection)e.getReturnData();
            String plsoperationno = selectedLogs.get(0).getNumber();
            this.getModel().setValue(PLS_LOG_NO, plsoperationno);
            // The scheme field is then back-filled from the chosen log, or cleared when the log
            // has no scheme.
            checkIsRightOperationno(plsoperationno);
        }
    }

    /**
     * After a scheme is picked, puts the number of its newest finished log into the
     * operation-number field, or clears the field with a tip when the scheme has none.
     */
    private void setPLSSchemeSelectValue(AfterF7SelectEvent e){
        //排程方案字段F7选择时
        DynamicObject plsScheme = (DynamicObject)this.getModel().getValue("pls_scheme");
        if(Objects.nonNull(plsScheme)){
            Long id = plsScheme.getLong("id");
            String number = plsScheme.getString("number");
            //获取最新运算日志
            DynamicObject plslog = getLatestPLSLog(id);
            if(plslog == null){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：该排程方案下无“正常结束”的运算日志，请重新选择。", "PLSResultRptPlugin_8", "mmc-mrp-report", new Object[0]), number));
                this.getModel().setValue(PLS_LOG_NO, null);
                return;
            }
            this.getModel().setValue(PLS_LOG_NO, plslog.get("number"));
        }
    }

    /**
     * Returns the most recent log by start date with status "A" for the scheme, or null when there
     * is none.
     */
    private DynamicObject getLatestPLSLog(Long plsSchemeId){
        QFilter filter = new QFilter("plangram", "=", plsSchemeId);
        QFilter statusFilter = new QFilter("calculatestatus", "=", "A");
        DynamicObject[] logs = BusinessDataServiceHelper.load("mrp_caculate_log", "id,number", new QFilter[]{filter, statusFilter}, "startdate desc", 1);
        if(logs == null || logs.length == 0){
            return null;
        }
        return logs[0];
    }
    /**
     * Opens the import dialog modally, but only when the current operation number is the newest
     * for the scheme; closing it with data triggers a refresh.
     */
    private void showImportForm() {
        Object plsscheme = this.getModel().getValue("pls_scheme");//排程方案
        String plsoperationno = (String)this.getModel().getValue(PLS_LOG_NO);//运算号
        // A null scheme is passed on, which makes isLatestEffectiveResult derive the scheme from
        // the operation number.
        Long plsschemeid = plsscheme == null ? null : ((DynamicObject)plsscheme).getLong("id");
        if(!isLatestEffectiveResult(plsoperationno, plsschemeid, 0)){
            return;
        }
        DynamicObject scheme = (DynamicObject)this.getModel().getValue("pls_scheme");//排程方案
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mrp_pls_result_import");
        para.put("importType","importType");
        // These entries become the show parameters of the import form; the bill form id names the
        // result entity.
        para.put("BillFormId", "mrp_pls_result");// 导入模板时需要此参数
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "import"));
        this.getView().showForm(showParameter);
    }

    /**
     * 校验排程运算号是否为该排程方案最新的排程运算号
     * @param plsoperationno 排程运算号
     * @param plsschemeid 排程方案id，为空时按排程运算号查询
     * @param operationType 操作类型：0导入；1关联生成；2删除
     * @return 是最新的排程运算号时返回true
     */
    private boolean isLatestEffectiveResult(String plsoperationno, Long plsschemeid, int operationType){
        // Types 0, 1 and 2 map to the import, link-generate and delete labels; any other value
        // gives an empty label in the tip.
        String operationName = operationType == 0 ? ResManager.loadKDString("导入", "PLSResultRptPlugin_9", "mmc-mrp-report", new Object[0]) :
                operationType == 1 ? ResManager.loadKDString("关联生成", "PLSResultRptPlugin_10", "mmc-mrp-report", new Object[0]) :
                        operationType == 2 ? ResManager.loadKDString("删除", "PLSResultRptPlugin_11", "mmc-mrp-report", new Object[0]): "";
        if(StringUtils.isBlank(plsoperationno)){
            this.getView().showTipNotification(ResManager.loadKDString("排程运算号未填写。", "PLSResultRptPlugin_12", "mmc-mrp-report", new Object[0]));
            return false;
        }

        // Without a scheme id it is taken from the log found by the number; both null and 0 count
        // as not found.
        if(plsschemeid == null){
            plsschemeid = getPLSScheme(plsoperationno);
            if(plsschemeid == null || plsschemeid == 0){
                this.getView().showTipNotification(ResManager.loadKDString("排程运算号或排程方案编码错误。", "PLSResultRptPlugin_13", "mmc-mrp-report", new Object[0]));
                return false;
            }
        }

        //获取最新排程运算结果信息
        DynamicObject latestLog = getLatestPLSLog(plsschemeid);
        if(latestLog == null){
            this.getView().showTipNotification(ResManager.loadKDString("排程运算号或排程方案编码错误。", "PLSResultRptPlugin_13", "mmc-mrp-report", new Object[0]));
            return false;
        }

        // The number must equal the scheme's newest finished log exactly; any older log is
        // refused.
        if(StringUtils.equals(latestLog.getString("number"), plsoperationno)){
            return true;
        }
        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s:不是该排程方案最新的排程运算号，不支持%2$s。", "PLSResultRptPlugin_14", "mmc-mrp-report", new Object[0]), plsoperationno, operationName));
        return false;
    }

    /**
     * Only the "pls_scheme" field is handled, although the listener is shared.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit source = (BasedataEdit)afterF7SelectEvent.getSource();
        String key = source.getFieldKey();
        if(StringUtils.equals("pls_scheme", key)){
            //排程方案字段F7选择时
            setPLSSchemeSelectValue(afterF7SelectEvent);
        }
    }

    /**
     * Stops the report query with a tip while the operation-number filter is blank; any non-blank
     * number is accepted here.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String errorMsg = null;
        String plsoperationno = filter.getString(PLS_LOG_NO);
        if(StringUtils.isBlank(plsoperationno)){
            errorMsg = ResManager.loadKDString("排程运算号未填写,请完善查询条件。", "PLSResultRptPlugin_15", "mmc-mrp-report", new Object[0]);
        }
        if(StringUtils.isNotBlank(errorMsg)){
            this.getView().showTipNotification(errorMsg);
            return false;
        }
        return true;
    }

    //根据排程运算号回填排程方案，找不到时清空
    private void checkIsRightOperationno(String plsoperationno){
        // Null and 0 both mean the number matched no log or a log with no scheme, so the scheme
        // field is cleared.
        Long plsSchemeId = getPLSScheme(plsoperationno);
        if(plsSchemeId == null || plsSchemeId == 0){
            this.getModel().setValue("pls_scheme", null);
            return;
        }
        this.getModel().setValue("pls_scheme", plsSchemeId);
    }

    /**
     * Looks up calculation logs by number and returns the "plangram" of the first match, or null
     * when no log has that number.
     */
    private Long getPLSScheme(String plsoperationno){
        QFilter qFilter = new QFilter("number", QCP.equals, plsoperationno);
        DynamicObject[] logs = BusinessDataServiceHelper.load(MRP_CACULATE_LOG, "id,plangram", qFilter.toArray());
        if(null == logs || logs.length == 0){
            return null;
        }
        return logs[0].getLong("plangram");
    }

}
