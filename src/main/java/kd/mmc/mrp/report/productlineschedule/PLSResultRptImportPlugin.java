/*
 * Imports a spreadsheet of production-line scheduling results into mrp_pls_result for the
 * scheduling run open in the parent report view. The OK button resets page-cache flags and starts
 * the progress bar. The bar's first tick hands dealImport to a fixed pool of six threads, and
 * later ticks poll the page-cache keys ("progress", "tip", "error", "complete") that the worker
 * writes. dealImport parses the rows and checks them against orgs, work centres, materials, shifts
 * and order types, which it caches in instance maps. It then matches rows to stored results,
 * writes batched SQL inserts and updates, and recomputes remaining order quantities. Errors
 * collect per row and are either thrown as one message or written to a downloadable workbook.
 */
package kd.mmc.mrp.report.productlineschedule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.pls.model.OrderMaterialMananger;
import kd.mmc.mrp.pls.model.PLSOrder;
import kd.mmc.mrp.pls.model.WorkCenter;
import kd.mmc.mrp.pls.model.WorkCenterManager;
import kd.mmc.mrp.rpt.entity.PlsResultEntity;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description: 生产排程结果表单导入的插件
 */
public class PLSResultRptImportPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(PLSResultRptImportPlugin.class);
    // 标识
    private static final String algoKey = "PLSResultRptImportPlugin";
    /**
     * Width of the single column in the exported error workbook, passed to POI setColumnWidth,
     * which counts in 1/256ths of a character width.
     */
    private static final int MAX_COLWIDTH = 11665 - 2;
    /**
     * Lazily filled base-data caches keyed by the number column of each row. Once a getter has
     * run, the field holds a map (possibly empty), so every later row reuses it without another
     * query.
     */
    private Map<Object, Map<String, Object>> materials;
    private Map<Object, Map<String, Object>> workcenters;
    private Map<Object, Map<String, Object>> orderTypes;
    private Map<Object, Map<String, Object>> orgs;
    /**
     * Rows of [config id, field mapping id, source bill entity] for the scheme's order model,
     * loaded once by getDataSourceConfigs and then reused for every new row.
     */
    private List<List<Object>> dataSourceConfigs;
    /**
     * Entity keys passed to ORM queries and base-data filters by the lookup helpers below.
     */
    private String materialEntityName = "bd_material";
    private String workcentreEntityName = "mpdm_workcentre";
    private String entityobjectEntityName = "bos_entityobject";
    private String orgEntityName = "bos_org";
    /**
     * Scheme settings written by getPlsScheme; getWorkShifts and checkNewData read them, so
     * getPlsScheme has to run first.
     */
    private long createorg;
    private boolean isClassSystem;
    private long classSystemId, workShiftId, orderModelId;
    private String schemeNumber;
    /**
     * Field mapping entries keyed by mapping id, plus the derived "source alias" select string
     * built from them; getSelectField reads only fieldMappings, so getFieldMappingEntrys must fill
     * it first.
     */
    private Map<Object, List<Map<String, Object>>> fieldMappings = new HashMap<>(4);
    private Map<Object, String> selectFieldMappings = new HashMap<>(4);
    /**
     * Source orders keyed by order type + bill number + mapping id, so repeated rows of one order
     * share a single query.
     */
    private Map<String, PLSOrder> plsOrderMap = new HashMap<>(16);
    /**
     * Work-centre/material answers keyed by the two ids joined with no separator, e.g. work centre
     * 12 and material 345 give "12345".
     */
    private Map<String, Boolean> workcenterContainMaterielMap = new HashMap<>(16);
    /**
     * Material manufacturing-info query results keyed by material id followed by org id, filled by
     * getMaterialInfo4Org.
     */
    private Map<String, DynamicObjectCollection> materialInfoMap = new HashMap<>(16);
    // 业务 算法线程池
    private static ThreadPool importThreadPool = ThreadPools.newFixedThreadPool("PLSResultImport", 6);

    @Override
    public void registerListener(EventObject e) {
        // btnok starts an import and btndetail downloads the error workbook; click does not handle
        // btndownload.
        addClickListeners("btnok", "btndetail", "btndownload");
        // upload按钮的点击监听
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // Registering here makes the panel's upload events reach this plugin as its
        // UploadListener.
        attachmentPanel.addUploadListener(this);
        // 进度条
        ProgressBar progressBar = this.getControl("progressbarap");
        // Each progress tick calls onProgress, which both starts the worker and polls its state.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The detail button stays hidden until an error message that points to the detail file has
        // been shown.
        getView().setVisible(Boolean.FALSE, "btndetail", "progressbarap");
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // A progress of 0 means no import is running yet, because reset sets it to 0 before the
        // bar starts.
        final int progress = getProgress();
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        if (progress == 0) {
            // Moving progress off 0 before submitting keeps later ticks on the polling branch
            // instead of starting a second import; dealImport later raises it to 20, 50 and 80.
            setProgress(1);

            setTip(ResManager.loadKDString("正在解析...", "PLSResultRptImportPlugin_0", "mmc-mrp-report", new Object[0]));
            //使用线程池执行导入
            importThreadPool.execute(() -> dealImport());
            return;
        }

        // Error is tested before completed, so a failure reported by setError stops the bar even
        // if a completion flag were also present.
        final boolean completed = isCompleted();
        final boolean error = isError();
        // Nothing in this class writes "errorMsgs"; reset removes it before each import, and the
        // branch below shows it only when some other writer has filled it.
        final String errorMsgs = getPageCache().get("errorMsgs");
        if (error) {
            progressBar.stop();
            // setError stores the exception message from dealImport here.
            String errorMsg = getErrorMsg();
            getView().hideLoading();
            if (StringUtils.isNotBlank(errorMsg)) {
                getView().showErrorNotification(errorMsg);
                // throwErrorMsg's multi-row message contains this localized word, and it is only
                // thrown after the detail workbook has been exported, so the button then has a
                // file to download.
                if (errorMsg.contains(ResManager.loadKDString("详情", "PLSResultRptImportPlugin_1", "mmc-mrp-report", new Object[0]))) {
                    getView().setVisible(Boolean.TRUE, "btndetail");
                }
            }
            if (StringUtils.isNotBlank(errorMsgs)) {
                getView().showMessage(ResManager.loadKDString("导入异常", "PLSResultRptImportPlugin_2", "mmc-mrp-report", new Object[0]),
                        errorMsgs, null);
            }
        } else if (completed) {
            progressBar.stop();

            getView().hideLoading();
            // 关闭窗口，回调排程报表分析窗口
            getView().returnDataToParent("success");
            // setCompleted built this text from the insert and update counts.
            String msg = getPageCache().get("completeMsg");
            getView().showMessage(msg, MessageTypes.Default, new ConfirmCallBackListener("completed"));
        } else {
            // The tip is set to the parsing text when the worker starts and is not changed
            // afterwards.
            String tip = getTip();
            getView().showProgressLoading(new LocaleString(tip), progress);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the box opened after a completed import uses the "completed" callback id; on a
        // Cancel result the parent's report list is refreshed and this form is closed.
        String callbackid = event.getCallBackId();
        if (StringUtils.equals("completed", callbackid)) {
            if (event.getResult().equals(MessageBoxResult.Cancel)) {
                final ReportList reportlistap = this.getView().getParentView().getControl("reportlistap");
                reportlistap.refresh();
                this.getView().close();
            }
        }
    }

    /**
     * 导入完成
     */
    private void setCompleted(int addSize, int updateSize) {
        // Completion is signalled through the page cache because the import runs on a pool thread
        // while onProgress reads the state on later ticks.
        getPageCache().put("complete", String.valueOf(true));
        // Example: 3 inserts and 0 updates give the success prefix plus only the "新增3条数据。" part;
        // both parts are omitted when both counts are 0.
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("导入成功：", "PLSResultRptImportPlugin_3", "mmc-mrp-report", new Object[0]));
        if (addSize > 0) {
            msg.append(String.format(ResManager.loadKDString("新增%s条数据。", "PLSResultRptImportPlugin_4", "mmc-mrp-report", new Object[0]), addSize));
        }
        if (updateSize > 0) {
            msg.append(String.format(ResManager.loadKDString("更新%s条数据。", "PLSResultRptImportPlugin_5", "mmc-mrp-report", new Object[0]), updateSize));
        }
        getPageCache().put("completeMsg", msg.toString());
    }

    private String getTip() {
        return getPageCache().get("tip");
    }

    private String getErrorMsg() {
        return this.getPageCache().get("errorMsg");
    }

    private boolean isCompleted() {
        String finish = this.getPageCache().get("complete");
        // A missing or blank value counts as not completed; only the text "true" counts as
        // completed.
        return !StringUtils.isBlank(finish) && Boolean.parseBoolean(finish);
    }

    private boolean isError() {
        String error = this.getPageCache().get("error");
        // Same parsing rule as isCompleted, applied to the error flag written by setError.
        return !StringUtils.isBlank(error) && Boolean.parseBoolean(error);
    }

    /**
     * Runs on importThreadPool. Every failure, whether a validation KDBizException or an
     * unexpected exception, ends in the catch block, which records the message for onProgress.
     */
    private void dealImport() {
        // 解析Excle数据
        try (InputStream inputStream = getInputStream()) {
            ExcelReader excelReader = new ExcelReader();
            PLSResultSheetHandle handle = new PLSResultSheetHandle();
            excelReader.read(inputStream, handle);
            List<PlsResultEntity> resultList = handle.getResult();
            // A null result from the sheet handler is treated the same as an empty sheet.
            resultList = resultList == null ? new ArrayList<>(0) : resultList;
            // 记录错误信息   key为第几行，valued值为错误信息[message,错误条数]
            Map<Integer, Object[]> errorMsgs = handle.getErrorMsgs();
            // The import is rejected only when the sheet gave neither rows nor parse errors; parse
            // errors alone reach throwErrorMsg below.
            if (resultList.isEmpty() && errorMsgs.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("未解析到数据。", "PLSResultRptImportPlugin_6", "mmc-mrp-report", new Object[0]));
            }
            // Files with more than 50,000 parsed rows are rejected before any base-data query
            // runs.
            if (resultList.size() > 50_000) {
                throw new KDBizException(ResManager.loadKDString("数据条数必须小于50000条。", "PLSResultRptImportPlugin_7", "mmc-mrp-report", new Object[0]));
            }
            // 验证基础资料
            // 获取排程方案
            long plsSchemeId = getPlsScheme();

            // 01.获取所有班次
            DynamicObjectCollection workshifts = getWorkShifts();
            // 根据排程方案获取班次信息
            Set<String> workShiftNumbers = workshifts.stream().map(x -> x.getString("number")).collect(Collectors.toSet());

            // getPlsScheme and getWorkShifts ran above in that order because the shift query needs
            // the scheme's class system, shift and org. Each row is then checked against the base
            // data, which also copies resolved ids onto the entity, including the shift id that
            // checkWorkTime picks.
            for (PlsResultEntity entity : resultList) {
                int index = entity.getRowNum();
                checkBaseData(entity, errorMsgs, index, workshifts, workShiftNumbers, handle);
            }
            // 报错退出
            throwErrorMsg(errorMsgs);

            // Base-data errors have been thrown by now, so the rows reaching this point passed
            // those checks.
            setProgress(20);
            // 02 获取用户xlxs中存在的重复的数据 ,并加入到对应的错误信息中
            // 校验不推单时候，当前excel数据中的重复时间段
            checkImportDataRepeat(resultList, errorMsgs);

            // 若excel中 的 “工作中心+计划生产日期+班次开始时间+班次结束时间+推单状态-未推单” 组合存在重复数据，则提示[文件第n,m行，数据重复]
            // 若excel中的 “生产顺序+工作中心+计划生产日期+班次编码”组合存在重复数据，则提示[文件第n,m行，数据重复]
            throwErrorMsg(errorMsgs);

            // 该场景必须验证了所有数据，无基础资料的错误信息才能执行
            setProgress(50);
            // 填充数据
            List<PlsResultEntity> sysResultList = new ArrayList<>();
            // Each entry holds the positional parameters for the insert or update SQL, built in
            // the same column order as that statement.
            List<Object[]> updateDatas = new LinkedList<>();
            List<Object[]> addDatas = new LinkedList<>();
            // The scheduling run number identifies the stored results to match and is written into
            // each new row.
            String plsLogNo = (String) getView().getParentView().getModel().getValue("plsoperationno");
            int resultSize = resultList.size();
            ORM orm = ORM.create();
            // Used only to format the date inside the duplicate-order error text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            for (int i = 0; i < resultSize; i++) {
                //错误信息超过100条时，直接跳出循环
                PlsResultEntity entity = resultList.get(i);
                int index = entity.getRowNum();
                // Once more than 100 rows carry errors, the loop stops at the first row that has
                // no error of its own; rows already in the map keep being processed.
                if (ignoreError(errorMsgs, index)) {
                    break;
                }
                Long materielid = entity.getMaterielId();
                // Null source fields become "" so the blank checks and later comparisons work on
                // strings.
                String sourceorderbillno = entity.getSourceOrderBillNo() == null ? "" : entity.getSourceOrderBillNo();
                String sourceordertype = entity.getSourceOrderType() == null ? "" : entity.getSourceOrderType();
                Long workcentre = entity.getWorkcentreId();
                Date plsDate = entity.getPlsdate();
                Long worktimeid = entity.getWorkShiftId();
                Integer order = entity.getProductionOrder();
                // 关键字段为空时跳过该行
                if (workcentre == null || plsDate == null || worktimeid == null || materielid == null || order == null) {
                    // A row missing a resolved id, date, shift or order is skipped without an
                    // error of its own; for example, checkWorkTime leaves the shift id unset when
                    // no shift fits.
                    continue;
                }
                // Exactly one of bill number and order type being filled is rejected, so
                // checkNewData later sees either both or neither.
                if (StringUtils.isBlank(sourceorderbillno) && StringUtils.isNotBlank(sourceordertype)
                        || StringUtils.isNotBlank(sourceorderbillno) && StringUtils.isBlank(sourceordertype)) {
                    fillErrorMsg(errorMsgs, index, ResManager.loadKDString("源订单编号和来源订单类型编码应为空或同时有值。", "PLSResultRptImportPlugin_9", "mmc-mrp-report", new Object[0]));
                    continue;
                }
                //判断是否存在数据,获取该排程运算日志下的数据（在最外层内存查询，可提高性能）
                getAllResultByLogNo(sysResultList);
                // sysResultList was filled by the call above the first time a row got this far;
                // getAllResultByLogNo returns at once when the list already has entries, but an
                // empty list is re-queried for each row.
                if (!CollectionUtils.isEmpty(sysResultList)) {
                    int plsLength = sysResultList.size();
                    for (int j = 0; j < plsLength; j++) {
                        //sysEntity系统导入数据
                        //entity.导入数据
                        PlsResultEntity sysEntity = sysResultList.get(j);
                        String sysStatus = sysEntity.getStatus();
                        final boolean isSameData;
                        // Stored rows with status "B" are never treated as the same record, so an
                        // imported row cannot take over their id.
                        if (StringUtils.equals("B", sysStatus)) {
                            //当前循环项是已推单状态数据，则不进行判断相同
                            isSameData = false;
                        } else {
                            //唯一值判断协同时间也需判断：比较工作中心、源订单及类型、物料编码、计划生产日期、生产顺序、班次开始时间、班次结束时间
                            isSameData = entity.equals(sysEntity);
                        }
                        //比较重复数据
                        final boolean isSameOrderData = entity.equalsOrder(sysEntity);
                        // A stored row that clashes on order but is not the record being updated
                        // adds one error per such stored row.
                        if (!isSameData && isSameOrderData) {
                            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("工作中心编码：%1$s、计划生产日期：%2$s、开始时间：%3$s、结束时间：%4$s组合在系统数据中存在重复生产顺序。", "PLSResultRptImportPlugin_12", "mmc-mrp-report", new Object[0])
                                    , sysEntity.getWorkcentre(), sdf.format(plsDate), secondToTime(sysEntity.getWorkStartTime()), secondToTime(sysEntity.getWorkEndTime())));
                        }
                        if (isSameData) {
                            //工作中心、源订单及类型、物料编码、班次开始时间、班次结束时间
                            //生产顺序可自定义
                            entity.setId(sysEntity.getId());
                            // The first identical stored row supplies the id that turns this row
                            // into an update; later stored rows are not compared.
                            break;
                        }
                    }
                }
                // 1.非空验证，之前已验证过了
                if (entity.getId() == null) {
                    // Only new rows get the costlier checks on work centre capability,
                    // manufacturing info and source order.
                    boolean rightData = checkNewData(entity, index, errorMsgs);
                    // The row is added only if checkNewData passed and no error was recorded for
                    // this index, including errors added earlier in this loop.
                    if (rightData && errorMsgs.get(index) == null) {
                        Object[] addData = createAddData(entity, plsSchemeId, plsLogNo, orm);
                        addDatas.add(addData);
                    }
                } else if (errorMsgs.get(index) == null) {
                    // 2.已存在的数据进行更新
                    Object[] updateData = createUpdateData(entity);
                    // Existing rows update only quantity, production order and the modifier
                    // fields.
                    updateDatas.add(updateData);
                }
            }
            // Nothing has been written to the database yet, so an error here leaves the stored
            // results unchanged.
            throwErrorMsg(errorMsgs);
            // setProgress(80) is called again inside saveToDB after the inserts.
            setProgress(80);
            // 更新数据库
            saveToDB(addDatas, updateDatas);
            // 03-2 更新后判断是否有变更订剩，进行修改剩余订单
            // 获取所导入的订单编号和剩余订单数量对应关系map
            updateOrderRemainQty(plsLogNo, plsSchemeId);
            // The counts reflect rows queued for writing, not rows the database reported as
            // changed.
            setCompleted(addDatas.size(), updateDatas.size());
            logger.info("prase the import excel finish");
        } catch (Exception e) {
            // The message stored by setError is what the user sees in the error notification.
            logger.error("导入失败" + e);
            setError(e.getMessage());
        }
    }

    /**
     * 校验不推单时候，当前excel数据中的重复时间段
     *
     * @param resultList
     * @param errorMsgs
     */
    private void checkImportDataRepeat(List<PlsResultEntity> resultList, Map<Integer, Object[]> errorMsgs) {
        // Both builders stay null unless a duplicate group is found, so no error entry is created
        // for a clean file.
        StringBuilder sameDataErrorMsg = null;
        StringBuilder sameOrderErrorMsg = null;
        //两个检验的dataSet各自聚合的结果不等的话，则遍历将由错误的信息加入
        Map<String, List<PlsResultEntity>> sameDataGroups = resultList.stream().collect(Collectors.groupingBy(x -> x.getSourceOrderBillNo() + x.getSourceOrderType() + x.getMaterielId() + x.getWorkcentreId() + x.getPlsdate() + x.getWorkStartTime() + x.getWorkEndTime()));
        // A group count equal to the row count means every key is distinct, so the loop is
        // skipped.
        if (sameDataGroups.size() != resultList.size()) {
            for (List<PlsResultEntity> value : sameDataGroups.values()) {
                //集合内元素大于1的，说明重复
                if (value.size() > 1) {
                    if (sameDataErrorMsg == null) {
                        sameDataErrorMsg = new StringBuilder(ResManager.loadKDString("文件中“来源单据编码+来源单据类型编码+物料编码+工作中心编码+计划生产日期+班次开始时间+班次结束时间+推单状态-未推单”组合存在重复数据,行号为", "PLSResultRptImportPlugin_43", "mmc-mrp-report", new Object[0]));
                    }
                    // Row numbers shown are getRowNum() + 1; e.g. rows with rowNum 3 and 6 append
                    // "4,7" followed by a newline.
                    List<Integer> repeatRowNum = value.stream().map(x -> x.getRowNum() + 1).collect(Collectors.toList());
                    sameDataErrorMsg.append(org.apache.commons.lang3.StringUtils.join(repeatRowNum, ",")).append('\n');
                }
            }
        }

        // The second key adds production order and shift id but omits source bill, order type and
        // material.
        Map<String, List<PlsResultEntity>> sameOrderGroups = resultList.stream().collect(Collectors.groupingBy(x -> Integer.toString(x.getProductionOrder()) + x.getWorkcentreId() + x.getPlsdate() + x.getWorkShiftId() + x.getWorkStartTime() + x.getWorkEndTime()));
        if (sameOrderGroups.size() != resultList.size()) {
            for (List<PlsResultEntity> value : sameOrderGroups.values()) {
                //集合内元素大于1的，说明重复
                if (value.size() > 1) {
                    if (sameOrderErrorMsg == null) {
                        sameOrderErrorMsg = new StringBuilder(ResManager.loadKDString("文件中“来源单据编码+来源单据类型编码+物料编码+工作中心编码+计划生产日期+班次开始时间+班次结束时间+推单状态-未推单”组合存在重复数据,行号为", "PLSResultRptImportPlugin_43", "mmc-mrp-report", new Object[0]));
                    }
                    List<Integer> repeatRowNum = value.stream().map(x -> x.getRowNum() + 1).collect(Collectors.toList());
                    sameOrderErrorMsg.append(org.apache.commons.lang3.StringUtils.join(repeatRowNum, ",")).append('\n');
                }
            }
        }

        if (sameDataErrorMsg != null) {
            // The two summaries go into the error map under keys 2 and 3; fillRepeatErrorMsg
            // appends to whatever entry already sits at that key, and throwErrorMsg sorts these
            // keys together with the row keys.
            fillRepeatErrorMsg(errorMsgs, 2, sameDataErrorMsg);
        }
        if (sameOrderErrorMsg != null) {
            fillRepeatErrorMsg(errorMsgs, 3, sameOrderErrorMsg);
        }
    }

    /**
     * 获取所有班次
     */
    private DynamicObjectCollection getWorkShifts() {
        // Shift ids come from the class system's entries when the scheme has one (non-zero id),
        // otherwise from the scheme's single shift.
        List<Long> workShiftIdList = new ArrayList<>();
        if (classSystemId != 0L) {
            String selectFields = "entryentity.workshift";
            // Only audited (status C), enabled class systems visible to the scheme's create org
            // contribute shift ids.
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", classSystemId),
                    new QFilter("status", QCP.equals, "C"), new QFilter("enable", QCP.equals, "1"),
                    BaseDataServiceHelper.getBaseDataFilter("mpdm_classsystem", createorg)};
            try (DataSet dataSet = ORM.create().queryDataSet("queryWorkShift", "mpdm_classsystem",
                    selectFields, filters)) {
                for (Row row : dataSet) {
                    workShiftIdList.add(row.getLong(0));
                }
            }
        } else {
            // A scheme without a class system yields a one-element id list holding its workshift
            // id.
            workShiftIdList.add(workShiftId);
        }
        // 根据排程方案获取班次信息
        String selectFields = "id, number, entryentity.workstarttime workstarttime, entryentity.workendtime workendtime";
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", workShiftIdList),
                new QFilter("status", QCP.equals, "C"), new QFilter("enable", QCP.equals, "1"),
                BaseDataServiceHelper.getBaseDataFilter("mpdm_workshifts", createorg)};
        // Sorting by start time matters because checkWorkTime assigns the first shift whose range
        // contains the row's times.
        String orderBy = "entryentity.workstarttime asc";
        // 根据排程方案获取班次信息
        return QueryServiceHelper.query("mpdm_workshifts", selectFields, filters, orderBy);
    }

    /**
     * 更新订单剩余数量
     *
     * @param plsLogNo
     * @param plsSchemeId
     */
    private void updateOrderRemainQty(String plsLogNo, long plsSchemeId) {
        // step1: 获取所导入的订单初始数量（按照来源单据+类型）
        Map<String, BigDecimal> sourceNoToQtyMap = new HashMap<>();
        // The detail records of this scheduling run supply each source order's initial quantity.
        QFilter detailQFilter = new QFilter("pls_operationno", "=", plsLogNo);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_pls_detail", "mrp_pls_detail",
                "entryentity.source_order_billno, entryentity.source_order_type, entryentity.order_initial_qty", detailQFilter.toArray(), null)) {
            for (Row row : dataSet) {
                // The key is bill number + "_" + order type; computeIfAbsent keeps the first
                // quantity seen when a key occurs more than once.
                sourceNoToQtyMap.computeIfAbsent(row.getString(0) + "_" + row.getString(1), key -> row.getBigDecimal(2));
            }
        }
        // step2 获取所导入的订单所有排程结果，注意是该批次所有，不仅仅是所导入的
        QFilter resultQFilter = new QFilter("pls_operationno", "=", plsLogNo);
        // 注意排序 多工作中心多班次
        String orderBy = "pls_date, workstarttime";
        // The load covers every result in the run, not just the imported rows, ordered by date
        // then start time, so each order's results start in time order.
        DynamicObject[] plsResults = BusinessDataServiceHelper.load("mrp_pls_result",
                "work_pls_qty, source_order_billno, source_order_type, order_initial_qty, order_remaining_qty, materiel_code, workcentre, production_org, pls_date, workstarttime, id",
                resultQFilter.toArray(), orderBy);

        // Grouped by bill number and order type so each source order's results can be re-sequenced
        // and recalculated together.
        Map<String, List<DynamicObject>> billNoToResultList = Arrays.stream(plsResults).collect(Collectors
                .groupingBy(plsResult -> plsResult.getString("source_order_billno") + "_" + plsResult.getString("source_order_type")));

        WorkCenterManager workCenterManager = new WorkCenterManager();
        // Registers one WorkCenter per work centre of the scheme; OrderMaterialMananger.init below
        // receives this manager.
        initWorkCenterCalcResult(plsSchemeId, workCenterManager);

        OrderMaterialMananger orderMaterialMananger = new OrderMaterialMananger();
        // 查询物料分类对应的工作中心及优先级
        String selectFields = "matcategoryentry.category category, matcategoryentry.materialgroup materialgroup_id, matcategoryentry.material material_id, matcategoryentry.material.masterid masterid, matcategoryentry.createorg_1 createorg_1_id, matcategoryentry.workcentersubentry.workcenter workcenter_id, matcategoryentry.workcentersubentry.priority priority";
        // The descending priority order decides the order in which material rows reach the
        // managers.
        orderBy = "matcategoryentry.workcentersubentry.priority desc";
        Set<Long> groupIdSet = new HashSet<>();
        StringBuilder keyBuilder = new StringBuilder(50);
        // 根据物料和工作中心的优先级进行排序
        QFilter schemeQFilter = new QFilter("id", "=", plsSchemeId);
        try (DataSet dataSet = ORM.create().queryDataSet("import_getMidAndWorkCenter", "mrp_pls_scheme", selectFields, schemeQFilter.toArray(),
                orderBy)) {
            for (Row row : dataSet) {
                orderMaterialMananger.init(row, workCenterManager);
                workCenterManager.initMaterial(groupIdSet, row, keyBuilder);
            }
        }
        // Material groups collected while reading the rows are resolved after the loop.
        workCenterManager.initMaterialGroup(groupIdSet);

        // 更新顺序，根据物料、生产工厂确定工作中心顺序
        for (Map.Entry<String, List<DynamicObject>> billNoToResultEntry : billNoToResultList.entrySet()) {
            final List<DynamicObject> resultList = billNoToResultEntry.getValue();
            // 若一个订单排在同一个工作中心下，不需要进行重新排序
            long workcentreNum = resultList.stream().map(x -> x.getLong("workcentre_id")).distinct().count();
            if (workcentreNum == 1) {
                continue;
            }
            Map<Long, List<DynamicObject>> workcentreToResultMap = resultList.stream()
                    .collect(Collectors.groupingBy(x -> x.getLong("workcentre_id")));
            final DynamicObject firstResult = resultList.get(0);
            // 获取指定物料
            String midAndProdOrgId = Long.toString(firstResult.getLong("materiel_code_id")).concat("_")
                    .concat(Long.toString(firstResult.getLong("production_org_id")));
            // 获取物料的优先工作中心列表 -> 需要按照顺序进行
            final Long orderModelKey = orderMaterialMananger.getOrderModelKey(workCenterManager, midAndProdOrgId,
                    firstResult.getLong("materiel_code_id"));
            final List<WorkCenter> workCenters = orderMaterialMananger.get(orderModelKey);
            final List<DynamicObject> resultListSort = new ArrayList<>(resultList.size());
            // 按照工作中心顺序重新进行排序
            for (WorkCenter workCenter : workCenters) {
                List<DynamicObject> workCenterResultList = workcentreToResultMap.get(workCenter.getId());
                if (!CollectionUtils.isEmpty(workCenterResultList)) {
                    resultListSort.addAll(workCenterResultList);
                }
            }
            billNoToResultList.put(billNoToResultEntry.getKey(), resultListSort);
        }

        // step3: 重新计算每个来源单据的剩余订单数量
        List<DynamicObject> updatePlsResultList = new ArrayList<>(plsResults.length);
        for (Map.Entry<String, List<DynamicObject>> billNoToResultEntry : billNoToResultList.entrySet()) {
            List<DynamicObject> resultList = billNoToResultEntry.getValue();
            // Example: initial quantity 100 and scheduled quantities 30 then 50 give remaining
            // quantities 70 and 20; a result may go negative if scheduling exceeds the order.
            BigDecimal remainQty = BigDecimal.ZERO;
            for (int i = 0; i < resultList.size(); i++) {
                DynamicObject plsResult = resultList.get(i);
                // 若来源单据编号为空，则该行跳过不进行更新
                if (StringUtils.isBlank(plsResult.getString("source_order_billno")) || StringUtils.isBlank(plsResult.getString("source_order_type_id")))
                    continue;
                // This key uses the order type id field, while the grouping above used
                // source_order_type.
                final String billNoAndTypeString = plsResult.getString("source_order_billno") + "_" + plsResult.getString("source_order_type_id");
                final BigDecimal orderQty = sourceNoToQtyMap.get(billNoAndTypeString);
                // A missing initial quantity skips this bill; the other bills are still written.
                if (orderQty == null) {
                    logger.info("未获取到" + billNoAndTypeString + "的初始数量");
                    break;
                }
                // 先设置订单初始数量
                plsResult.set("order_initial_qty", orderQty);
                // 排程数量排序，计算剩余订单数量
                if (i == 0) {
                    // 判断当前是否是表中第一个，若是第一个则直接用订单初始数量减去该行排程数量
                    remainQty = orderQty.subtract(plsResult.getBigDecimal("work_pls_qty"));
                } else {
                    // 非第一个，则用上一个剩余数量减去当前排程数量
                    remainQty = remainQty.subtract(plsResult.getBigDecimal("work_pls_qty"));
                }

                plsResult.set("order_remaining_qty", remainQty);
                updatePlsResultList.add(plsResult);
            }
        }

        // Only results that got new quantities are saved; an empty list still reaches the call.
        SaveServiceHelper.update(updatePlsResultList.toArray(new DynamicObject[updatePlsResultList.size()]));

    }

    /**
     * 初始化工作中心，用于排程结果更新优先级用
     *
     * @param plsSchemeId
     * @param workCenterManager
     */
    private void initWorkCenterCalcResult(long plsSchemeId, WorkCenterManager workCenterManager) {
        // 查询匹配工作中心以及工作类型
        String selectFields = "workcenterentry.workcenter_number workcenter_number_id, workcenterentry.workcenter_number.workshop workshop, workcenterentry.calcresultsubentry.ispartincalc_1 ispartincalc_1, workcenterentry.calcresultsubentry.materialgroup_2 materialgroup_2_id, workcenterentry.calcresultsubentry.material_2 material_2_id, workcenterentry.calcresultsubentry.workstype workstype, workcenterentry.calcresultsubentry.workunits workunits, workcenterentry.calcresultsubentry.precision precision, workcenterentry.calcresultsubentry.completeresult completeresult, workcenterentry.calcresultsubentry.category_2 category_2";
        // One row is read per calculation-result entry of each work centre in the scheme.
        QFilter schemeQFilter = new QFilter("id", "=", plsSchemeId);
        try (DataSet dataSet = ORM.create().queryDataSet("import_getCalcResult", "mrp_pls_scheme",
                selectFields, schemeQFilter.toArray(), null)) {
            for (Row row : dataSet) {
                long workCenterId = row.getLong("workcenter_number_id");
                long workShopId = row.getLong("workshop");
                // computeIfAbsent keeps the first workshop seen for a work centre and ignores
                // repeats.
                workCenterManager.computeIfAbsent(workCenterId,
                        key -> new WorkCenter(workCenterId, workShopId));
            }
        }

    }

    /**
     * 判断是否忽略错误，即放弃对该行的错误校验
     *  errorMsgs key：该行索引  valued值：错误信息[message,错误条数]
     * @return true: 忽略  false:不忽略
     */
    private boolean ignoreError(Map<Integer, Object[]> errorMsgs, int index) {
        // Example: with 101 rows already in the map, a row that has an error returns false and is
        // still processed, while a row without one returns true and ends the loop in dealImport.
        if (errorMsgs == null)
            return false;
        else if (errorMsgs.containsKey(index))
            return false;
        else if (errorMsgs.size() > 100)
            return true;
        return false;
    }

    /**
     * 检验基础资料,若导入的信息不是基本信息或不存在的，将抛出错误
     *
     * @param entity
     * @param errorMsgs
     * @param index
     * @param workshifts
     * @param workShiftNumbers
     * @param handle
     */
    private void checkBaseData(PlsResultEntity entity, Map<Integer, Object[]> errorMsgs, int index,
                               DynamicObjectCollection workshifts, Set<String> workShiftNumbers, PLSResultSheetHandle handle) {
        // 2-1.生产组织是否存在
        checkExistOrg(entity, errorMsgs, index, handle.getOrgNumbers());
        // 2-2.班次是否勾选班次系统
        if (isClassSystem) {
            // 若勾选了班次系统，则其班次编号需从班次系统中取，排程方案则不维护班次
            checkWorkShift(entity, errorMsgs, index, workShiftNumbers);
        }
        // 2-3.判断 工作开始时间和结束时间是否在班次范围内;
        //满足方案的班次即新增，不满足则返回该行错误信息
        checkWorkTime(entity, workshifts, errorMsgs, index);
        // 2-4.物料是否存在
        checkExistMateriel(entity, errorMsgs, index, handle);
        // 2-5.源单据类型是否存在
        checkExistOrderType(entity, errorMsgs, index, handle.getSourceOrderTypeNumbers());

        // 2-6.工作中心是否存在
        checkExistWorkcenter(entity, errorMsgs, index, handle);
    }

    /**
     * 判断班次是否在排程方案的班次中
     *
     * @param entity
     * @param errorMsgs
     * @param index
     * @param workShiftNumbers
     */
    private void checkWorkShift(PlsResultEntity entity, Map<Integer, Object[]> errorMsgs, int index, Set<String> workShiftNumbers) {
        // Runs only for schemes using a class system; the shift number must be among the audited,
        // enabled shifts that getWorkShifts returned.
        String workshift = entity.getWorkShift();
        if (!workShiftNumbers.contains(workshift)) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("班次编码“%s”未在排程方案中维护或为不可用、非已审核状态。", "PLSResultRptImportPlugin_44", "mmc-mrp-report", new Object[0]), workshift));
        }
    }

    /**
     * 转化秒为时间格式 HH：mm：ss
     *
     * @param second
     */
    private String secondToTime(int second) {
        // Negative input gives all zeros. Otherwise 3725 gives "01:02:05"; hours are not wrapped,
        // so 90000 gives "25:00:00".
        if (second < 0) {
            return "00:00:00";
        }
        String hour = String.format("%02d", second / 60 / 60);
        String minute = String.format("%02d", second / 60 % 60);
        String remainingSeconds = String.format("%02d", second % 60);
        return hour + ":" + minute + ":" + remainingSeconds;
    }

    /**
     * 没有错误，执行更新和插入sql
     *
     * @param addDatas
     * @param updateDatas
     */
    private void saveToDB(List<Object[]> addDatas, List<Object[]> updateDatas) {
        // 批量执行
        DBRoute dbRoute = DBRoute.of(EntityMetadataCache.getDataEntityType("mrp_pls_result").getDBRouteKey());
        // Rows are written in batches of 100 with one batch SQL call each; e.g. 250 inserts run as
        // 0–100, 100–200 and 200–250.
        int addSize = addDatas.size();
        int updateSize = updateDatas.size();
        BigDecimal append = new BigDecimal(addSize + updateSize);
        int batchSize = 100;
        int loopTimes = addSize / batchSize;
        // Rounds the batch count up so a partial last batch is still written.
        if (loopTimes * batchSize < addSize) {
            loopTimes++;
        }

        List<Object[]> batchList = null;
        for (int i = 0; i < loopTimes; i++) {
            int fromIndex = i * batchSize;
            int toIndex = Math.min((i + 1) * batchSize, addSize);
            // When the whole list fits in one batch it is passed as is instead of through a
            // subList view.
            if (fromIndex == 0 && toIndex == addSize) {
                batchList = addDatas;
            } else {
                batchList = addDatas.subList(fromIndex, toIndex);
            }

            // Inserts run before updates; there is no shared transaction here, so a failure
            // partway leaves the earlier batches written.
            insertNewDatas(batchList, dbRoute);
        }
        loopTimes = updateSize / batchSize;
        if (loopTimes * batchSize < updateSize) {
            loopTimes++;
        }
        // Progress stays at 80 through the whole write phase.
        setProgress(80);

        for (int i = 0; i < loopTimes; i++) {
            int fromIndex = i * batchSize;
            int toIndex = Math.min((i + 1) * batchSize, updateSize);
            if (fromIndex == 0 && toIndex == updateSize) {
                batchList = updateDatas;
            } else {
                batchList = updateDatas.subList(fromIndex, toIndex);
            }

            updateDatas(batchList, dbRoute);
        }
    }

    /**
     * 没有错误，则组装参数
     *
     * @param entity
     */
    private Object[] createUpdateData(PlsResultEntity entity) {
        // The positions match the placeholders of the update statement: quantity, order, modifier,
        // modify date, then the id in the where clause.
        Object[] updateData = new Object[5];
        updateData[0] = entity.getWorkPlsQty();
        updateData[1] = entity.getProductionOrder();
        updateData[2] = RequestContext.get().getCurrUserId(); // modifier
        updateData[3] = new Date();// modifiedate
        updateData[4] = entity.getId();
        return updateData;

    }

    /**
     * 获取工作时间Id
     *
     * @param workshifts
     * @param workstarttime
     * @param workendtime
     */
    private Long getWorktimeId(DynamicObjectCollection workshifts, int workstarttime, int workendtime) {
        // 工作时间如果跨天了，加一天的秒数即可
        Long id = null;
        // Returns the id of the first shift whose start/end range contains the given times, or
        // null when none does, using the same cross-midnight rule as checkWorkTime.
        boolean rightTime = false;
        for (DynamicObject workTime : workshifts) {
            int starttime = workTime.getInt("workstarttime");
            int endtime = workTime.getInt("workendtime");
            // A range ending before it starts crosses midnight, so one day of seconds (86400) is
            // added to its end; e.g. 22:00 (79200) to 02:00 (7200) becomes 79200 to 93600.
            if (workendtime < workstarttime) {
                workendtime = 24 * 60 * 60 + workendtime;
            }
            if (endtime < starttime) {
                endtime = 24 * 60 * 60 + endtime;
            }
            if (workstarttime >= starttime && workendtime <= endtime) {
                rightTime = true;
                id = workTime.getLong("id");
                break;
            }
        }
        return id;
    }

    /**
     * 检查时间是否合格，就是判断是否在合理区间
     *
     * @param entity
     * @param workshifts
     * @param errorMsgs
     * @param index
     */
    private boolean checkWorkTime(PlsResultEntity entity, DynamicObjectCollection workshifts, Map<Integer, Object[]> errorMsgs,
                                  int index) {
        // Missing times fail without an error message of their own.
        if (entity.getWorkStartTime() == null || entity.getWorkEndTime() == null) {
            return false;
        }
        Integer workstarttime = entity.getWorkStartTime();
        Integer workendtime = entity.getWorkEndTime();
        // 工作时间如果跨天了，加一天的秒数即可
        if (workendtime < workstarttime) {
            workendtime = 24 * 60 * 60 + workendtime;
        }
        // An empty shift list adds one error for the row; this can happen when the scheme's shifts
        // are not audited or not enabled.
        if (workshifts == null || workshifts.isEmpty()) {
            fillErrorMsg(errorMsgs, index, ResManager.loadKDString("排程方案班次无班次时间。", "PLSResultRptImportPlugin_13", "mmc-mrp-report", new Object[0]));
            return false;
        }
        boolean rightTime = false;
        for (DynamicObject workTime : workshifts) {
            int starttime = workTime.getInt("workstarttime");
            int endtime = workTime.getInt("workendtime");
            if (endtime < starttime) {
                endtime = 24 * 60 * 60 + endtime;
            }
            // Containment is inclusive at both ends; the first matching shift in start-time order
            // supplies the row's shift id.
            if (workstarttime >= starttime && workendtime <= endtime) {
                rightTime = true;
                entity.setWorkShiftId(workTime.getLong("id"));
                break;
            }
        }
        if (!rightTime) {
            fillErrorMsg(errorMsgs, index, ResManager.loadKDString("开始时间结束时间不在班次时间范围内。", "PLSResultRptImportPlugin_14", "mmc-mrp-report", new Object[0]));
        }
        return rightTime;
    }

    /**
     * 判断生产组织是否存在
     *
     * @param entity
     * @param errorMsgs
     * @param index
     */
    private boolean checkExistOrg(PlsResultEntity entity, Map<Integer, Object[]> errorMsgs, int index, Set<String> orgNumbers) {
        // A blank org adds no error here and leaves the org id unset.
        String orgNumber = entity.getProductionOrg();
        if (StringUtils.isBlank(orgNumber)) {
            return false;
        }
        // The first call loads all org numbers in the sheet at once; every later row reads the
        // cached map.
        final Map<Object, Map<String, Object>> orgs = getOrgsByNumbers(orgNumbers);
        if (orgs == null) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("生产组织编码“%s”不存在或为不可用状态。", "PLSResultRptImportPlugin_15", "mmc-mrp-report", new Object[0]), orgNumber));
            return false;
        }
        boolean exist = false;
        Map<String, Object> value = orgs.get(orgNumber);
        if (value != null) {
            exist = true;
            // The resolved id and name are copied onto the row for the insert and the later
            // material checks.
            entity.setProductionOrgId((Long) value.get("id"));
            entity.setProductionOrgName((String) value.get("name"));
        }
        if (!exist) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("生产组织编码“%s”不存在或为不可用状态。", "PLSResultRptImportPlugin_15", "mmc-mrp-report", new Object[0]), orgNumber));
        }
        return exist;
    }

    /**
     * 判断工作中心是否存在
     *
     * @param entity
     * @param errorMsgs
     * @param index
     */
    private boolean checkExistWorkcenter(PlsResultEntity entity, Map<Integer, Object[]> errorMsgs, int index, PLSResultSheetHandle handle) {

        String workcentercode = entity.getWorkcentre();
        if (StringUtils.isBlank(workcentercode)) {
            return false;
        }
        // The first call loads the work centres of every org in the sheet in one query; later rows
        // use the cache.
        final Map<Object, Map<String, Object>> workcenters = getWorkcenterByNumbers(handle);
        if (workcenters == null) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("工作中心编码“%s”不存在或为不可用、非已审核状态。", "PLSResultRptImportPlugin_16", "mmc-mrp-report", new Object[0]), workcentercode));
            return false;
        }
        boolean exist = false;
        Map<String, Object> value = workcenters.get(workcentercode);
        if (value != null) {
            exist = true;
            entity.setWorkcentreId((Long) value.get("id"));
            entity.setWorkcentreName((String) value.get("name"));
            // The workshop id is stored as the fworkshopid column of new rows.
            entity.setWorkShopId((Long) value.get("workshop"));
        }
        if (!exist) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("工作中心编码“%s”不存在或为不可用、非已审核状态。", "PLSResultRptImportPlugin_16", "mmc-mrp-report", new Object[0]), workcentercode));

        }
        return exist;
    }

    /**
     * 来源单据类型是否存在可用
     *
     * @param entity
     * @param errorMsgs
     * @param index
     */
    private boolean checkExistOrderType(PlsResultEntity entity, Map<Integer, Object[]> errorMsgs, int index, Set<String> orderTypeNumbers) {
        String orderType = entity.getSourceOrderType();
        if (StringUtils.isBlank(orderType)) {
            return false;
        }
        // The lookup confirms presence only; nothing from the matched row is copied onto the
        // entity.
        final Map<Object, Map<String, Object>> orderTypes = getOrderTypesByNumbers(orderTypeNumbers);
        if (orderTypes == null) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("来源单据类型编码“%s”不存在或为不可用、非已审核状态。", "PLSResultRptImportPlugin_17", "mmc-mrp-report", new Object[0]), orderType));
            return false;
        }
        boolean exist = false;
        Map<String, Object> value = orderTypes.get(orderType);
        if (value != null) {
            exist = true;
        }
        if (!exist) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("来源单据类型编码“%s”不存在或为不可用、非已审核状态。", "PLSResultRptImportPlugin_17", "mmc-mrp-report", new Object[0]), orderType));
        }
        return exist;
    }

    /**
     * 判断物料是否存在，未存在则添加进错误信息
     *
     * @param entity    行信息
     * @param errorMsgs 行索引/错误信息
     * @param index     行索引
     */
    private boolean checkExistMateriel(PlsResultEntity entity, Map<Integer, Object[]> errorMsgs, int index, PLSResultSheetHandle handle) {
        // A blank material code adds no error; the row is later skipped in dealImport because its
        // material id stays null.
        String materialCode = entity.getMaterielCode();
        if (StringUtils.isBlank(materialCode)) {
            return false;
        }
        final Map<Object, Map<String, Object>> materials = getMaterialsByNumbers(handle);
        if (materials == null) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("物料编码“%s”不存在或为不可用、非已审核状态。", "PLSResultRptImportPlugin_18", "mmc-mrp-report", new Object[0]), materialCode));
            return false;
        }
        boolean exist = false;
        // A match copies the material id, base unit and name onto the row; the base unit is the
        // default unit that checkNewData may replace with the source order's unit.
        Map<String, Object> value = materials.get(materialCode);
        if (value != null) {
            entity.setMaterielId((Long) value.get("id"));
            entity.setUnitId((Long) value.get("baseunit"));
            entity.setMaterielName((String) value.get("name"));
            exist = true;
        }
        if (!exist) {
            fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("物料编码“%s”不存在或为不可用、非已审核状态。", "PLSResultRptImportPlugin_18", "mmc-mrp-report", new Object[0]), materialCode));
        }
        return false;
    }

    private Map<Object, Map<String, Object>> getOrgsByNumbers(Set<String> orgNumbers) {
        // The org map is shared by checkExistOrg, getWorkcenterByNumbers and
        // getMaterialsByNumbers, so one query serves all three.
        if (orgs != null) {
            return orgs;
        }

        Map<Object, Map<String, Object>> resultDatas = null;
        // Only audited (status C) and enabled orgs whose number appears in the sheet are loaded,
        // keyed by number.
        QFilter qFilter = new QFilter("number", QCP.in, orgNumbers);
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        try (DataSet result = ORM.create().queryDataSet(algoKey, orgEntityName, "id,number,name",
                qFilter.toArray())) {
            if (result != null && !result.isEmpty()) {
                resultDatas = new HashMap<>();
                for (Row row : result) {
                    Map<String, Object> data = new HashMap<>(4);
                    data.put("id", row.get(0));
                    data.put("number", row.get(1));
                    data.put("name", row.get(2));
                    resultDatas.put(row.get(1), data);
                }
            }
        }
        // An empty map rather than null is cached, so a sheet with no valid orgs does not query
        // again for each row.
        if (resultDatas == null || resultDatas.isEmpty()) {
            orgs = Maps.newHashMapWithExpectedSize(0);
        } else {
            orgs = resultDatas;
        }
        return orgs;
    }

    private Map<Object, Map<String, Object>> getWorkcenterByNumbers(PLSResultSheetHandle handle) {
        if (workcenters != null) {
            return workcenters;
        }

        Map<Object, Map<String, Object>> resultDatas = null;
        // key: 组织编码 valued: 工作中心编码集合
        Map<String, Set<String>> orgToWorkcentreNumberMap = handle.getOrgToWorkcentreNumberMap();
        Set<String> orgNumbers = handle.getOrgNumbers();
        Map<Object, Map<String, Object>> orgs = getOrgsByNumbers(orgNumbers);
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        int i = 0;
        QFilter orgsFilter = null;
        // 每个组织中的工作中心过滤条件
        for (Map.Entry<String, Set<String>> orgToWorkcenterNumberEntry : orgToWorkcentreNumberMap.entrySet()) {
            final String org = orgToWorkcenterNumberEntry.getKey();
            final Set<String> workcenterNumbers = orgToWorkcenterNumberEntry.getValue();
            // Each org contributes its own "number in set and visible to this org" clause. The
            // clauses are joined with or, and the whole group is added to the enable and status
            // filter with and.
            QFilter qFilterNumber = new QFilter("number", QCP.in, workcenterNumbers);
            // 若不存在该组织，只能放弃，不然过滤条件会有问题
            if (orgs == null || orgs.get(org) == null)
                continue;
            // Restricts the clause to work centres that this org is allowed to use under the
            // base-data control rules.
            qFilterNumber.and(BaseDataServiceHelper.getBaseDataFilter(workcentreEntityName, (Long) orgs.get(org).get("id")));
            if (i == 0) {
                orgsFilter = qFilterNumber;
            } else {
                orgsFilter.or(qFilterNumber);
            }
            i++;
        }
        // The resulting filter is enabled and audited and (clause of org 1 or clause of org 2
        // ...).
        qFilter.and(orgsFilter);

        // Keyed by number, so the same work-centre number visible to two orgs ends up as a single
        // entry.
        try (DataSet result = ORM.create().queryDataSet(algoKey, workcentreEntityName, "id,number,name,workshop",
                qFilter.toArray())) {
            if (result != null && !result.isEmpty()) {
                resultDatas = new HashMap<>();
                for (Row row : result) {
                    Map<String, Object> data = new HashMap<>(4);
                    data.put("id", row.get(0));
                    data.put("number", row.get(1));
                    data.put("name", row.get(2));
                    data.put("workshop", row.get(3));
                    resultDatas.put(row.get(1), data);
                }
            }
        }
        if (resultDatas == null || resultDatas.isEmpty()) {
            workcenters = Maps.newHashMapWithExpectedSize(0);
        } else {
            workcenters = resultDatas;
        }
        return workcenters;
    }


    private Map<Object, Map<String, Object>> getOrderTypesByNumbers(Set<String> orderTypeNumbers) {
        if (orderTypes != null) {
            return orderTypes;
        }
        Map<Object, Map<String, Object>> resultDatas = null;
        // The sheet's order-type values are matched against the entity objects' id column, and the
        // results are keyed by their number column.
        QFilter qFilter = new QFilter("id", QCP.in, orderTypeNumbers);
        try (DataSet result = ORM.create().queryDataSet(algoKey, entityobjectEntityName, "id,number",
                qFilter.toArray())) {
            if (result != null && !result.isEmpty()) {
                resultDatas = new HashMap<>();
                for (Row row : result) {
                    Map<String, Object> data = new HashMap<>(4);
                    data.put("id", row.get(0));
                    data.put("number", row.get(1));
                    resultDatas.put(row.get(1), data);
                }
            }
        }
        if (resultDatas == null || resultDatas.isEmpty()) {
            orderTypes = Maps.newHashMapWithExpectedSize(0);
        } else {
            orderTypes = resultDatas;
        }
        return orderTypes;
    }

    private Map<Object, Map<String, Object>> getMaterialsByNumbers(PLSResultSheetHandle handle) {
        if (materials != null) {
            return materials;
        }
        // key: 组织编码 valued: 物料编码集合
        Map<String, Set<String>> orgToMaterielNumberMap = handle.getOrgToMaterielNumberMap();
        Set<String> orgNumbers = handle.getOrgNumbers();
        Map<Object, Map<String, Object>> orgs = getOrgsByNumbers(orgNumbers);

        Map<Object, Map<String, Object>> resultDatas = null;
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        qFilter.and(new QFilter("status", QCP.equals, "C"));

        int i = 0;
        QFilter orgsFilter = null;
        for (Map.Entry<String, Set<String>> orgToMaterielNumberEntry : orgToMaterielNumberMap.entrySet()) {
            final String org = orgToMaterielNumberEntry.getKey();
            final Set<String> materielNumbers = orgToMaterielNumberEntry.getValue();
            QFilter qFilterNumber = new QFilter("number", QCP.in, materielNumbers);
            // 若不存在该组织，只能放弃，不然过滤条件会有问题
            if (orgs == null || orgs.get(org) == null)
                continue;
            // Limits each org's numbers to materials that org is allowed to use.
            qFilterNumber.and(BaseDataServiceHelper.getBaseDataFilter(materialEntityName, (Long) orgs.get(org).get("id")));
            if (i == 0) {
                orgsFilter = qFilterNumber;
            } else {
                orgsFilter.or(qFilterNumber);
            }
            i++;
        }
        qFilter.and(orgsFilter);

        try (DataSet result = ORM.create().queryDataSet(algoKey, materialEntityName, "id,number,baseunit,name",
                qFilter.toArray())) {
            if (result != null && !result.isEmpty()) {
                resultDatas = new HashMap<>();
                for (Row row : result) {
                    Map<String, Object> data = new HashMap<>(4);
                    // Typed getters give the Long and String values that checkExistMateriel casts
                    // without conversion.
                    data.put("id", row.getLong(0));
                    data.put("number", row.getString(1));
                    data.put("baseunit", row.getLong(2));
                    data.put("name", row.getString(3));
                    resultDatas.put(row.get(1), data);
                }
            }
        }
        if (resultDatas == null || resultDatas.isEmpty()) {
            materials = Maps.newHashMapWithExpectedSize(0);
        } else {
            materials = resultDatas;
        }
        return materials;
    }

    /**
     * 判断是否抛出错误，errorMsgs非空便抛出
     * errorMsgs  key：该行索引  valued值：错误信息[message,错误条数]
     * 排序时：index为1000001为最后一行
     *
     * @param errorMsgs key：该行索引  valued值：错误信息[message,错误条数]
     */
    private void throwErrorMsg(Map<Integer, Object[]> errorMsgs) {
        // Keys are row indexes, plus keys 2 and 3 for the duplicate summaries and 1000001 for the
        // overflow marker; sorting puts the overflow marker last.
        if (!errorMsgs.isEmpty()) {
            Set<Integer> indexKey = errorMsgs.keySet();
            // 对index索引进行排序
            List<Integer> indexs = indexKey.stream().sorted().collect(Collectors.toList());
            Object[] errorMsgInfo = errorMsgs.get(indexs.get(0));
            int errorCount = errorMsgInfo == null ? 0 : (int) errorMsgInfo[1];
            // Exactly one key with exactly one message is thrown as plain text, with no detail
            // file; e.g. a single shift error on one row.
            if (indexs.size() == 1 && errorCount == 1) {
                StringBuilder msg = (StringBuilder) errorMsgs.get(indexs.get(0))[0];
                throw new KDBizException(msg.toString());
            }
            List<String> errMsgs = new ArrayList<>(indexs.size());
            for (Integer index : indexs) {
                Object[] errorMsgInfos = errorMsgs.get(index);
                // 错误信息检验，单元格内容不能超过32767个字符
                StringBuilder errorMsg = (StringBuilder) errorMsgInfos[0];
                // Text longer than 32767 characters is cut to 32764 and given "..." so it ends at
                // exactly 32767.
                if (errorMsg.length() > 32767) {
                    // 最大截取到32764位
                    errorMsg.delete(32764, errorMsg.length()).append("...");
                }
                errMsgs.add(errorMsg.toString());
            }
            // 导出错误信息
            exportErrorInfo(errMsgs);
            // This message contains the word that makes onProgress show the detail button, and
            // exportErrorInfo has already stored the file's URL.
            throw new KDBizException(ResManager.loadKDString("导入失败，点击查看详情查询错误日志。", "PLSResultRptImportPlugin_19", "mmc-mrp-report", new Object[0]));
        }

    }

    /**
     * 为创建增加组装一条数据
     */
    private Object[] createAddData(PlsResultEntity entity, long plsSchemeId, String plsLogNo, ORM orm) {
        // The 25 values follow the column order of insertNewDatas; genLongId allocates the primary
        // key, and optional ids and numbers default to 0 or BigDecimal.ZERO.
        return new Object[]{orm.genLongId("mrp_pls_result"), plsSchemeId, plsLogNo,
                StringUtils.isBlank(entity.getSourceOrderBillNo()) ? "" : entity.getSourceOrderBillNo(),
                StringUtils.isBlank(entity.getSourceOrderType()) ? "" : entity.getSourceOrderType(),
                entity.getMaterielId(),
                Objects.isNull(entity.getUnitId()) ? 0L : entity.getUnitId(),
                entity.getWorkcentreId(), entity.getPlsdate(),
                entity.getWorkStartTime(), entity.getWorkEndTime(), entity.getWorkPlsQty(),
                entity.getProductionOrder(), entity.getStatus(),
                Objects.isNull(entity.getProductionOrgId()) ? 0L : entity.getProductionOrgId(),
                Objects.isNull(entity.getPlanner()) ? 0L : entity.getPlanner(),
                RequestContext.get().getCurrUserId(), new Date(),
                Objects.isNull(entity.getEcnVersion()) ? 0L : entity.getEcnVersion(),
                entity.getPlanPrepareDate(),
                Objects.isNull(entity.getBom()) ? 0L : entity.getBom(),
                Objects.isNull(entity.getYieldRate()) ? BigDecimal.ZERO : entity.getYieldRate(),
                Objects.isNull(entity.getYieldQty()) ? BigDecimal.ZERO : entity.getYieldQty(),
                Objects.isNull(entity.getWorkShopId()) ? 0L : entity.getWorkShopId(),
                entity.getWorkShiftId(),
        };
    }

    /**
     * 插入语句
     *
     * @param newDatas
     * @param dbRoute
     */
    private void insertNewDatas(List<Object[]> newDatas, DBRoute dbRoute) {
        // Rows are inserted straight into the table, so the values must already be complete; no
        // save operation or validation of the entity runs.
        StringBuilder insertSql = new StringBuilder("insert into t_mrp_pls_result (");
        insertSql.append("fid,");
        insertSql.append("fplsschemeid,");
        insertSql.append("fplsoperationno,");
        insertSql.append("fsourceorderbillno,");
        insertSql.append("fsourceordertype,");
        insertSql.append("fmaterielcode,");
        insertSql.append("funit,");
        insertSql.append("fworkcentre,");
        insertSql.append("fplsdate,");
        insertSql.append("fworkstarttime,");
        insertSql.append("fworkendtime,");
        insertSql.append("fworkplsqty,");
        insertSql.append("fproductionorder,");
        insertSql.append("fstatus,");
        insertSql.append("fproductionorgid,");
        insertSql.append("fplsplannerid,");
        insertSql.append("fcreater,");
        insertSql.append("fcreatetime,");
        insertSql.append("fecnversion,");
        insertSql.append("fplanpreparedate,");
        insertSql.append("fbom,");
        insertSql.append("fyieldrate,");
        insertSql.append("fyieldqty,");
        insertSql.append("fworkshopid,");
        insertSql.append("fworkshiftid");
        insertSql.append(") values (");
        // Five groups of five placeholders give the 25 parameters that createAddData supplies.
        insertSql.append("?,?,?,?,?,");
        insertSql.append("?,?,?,?,?,");
        insertSql.append("?,?,?,?,?,");
        insertSql.append("?,?,?,?,?,");
        insertSql.append("?,?,?,?,?");
        insertSql.append(")");
        // An empty batch list skips the database call.
        if (newDatas != null && !newDatas.isEmpty()) {
            DB.executeBatch(dbRoute, insertSql.toString(), newDatas);
        }
    }


    /**
     * 从父界面获取排程方案
     */
    private long getPlsScheme() {
        // The parent's scheme field takes precedence; otherwise the scheme is found through the
        // calculation log with the same run number.
        DynamicObject parentScheme = (DynamicObject) getView().getParentView().getModel().getValue("pls_scheme");
        long plsSchemeId;
        if (parentScheme == null) {
            String plsoperationno = (String) getView().getParentView().getModel().getValue("plsoperationno");
            if (plsoperationno == null) {
                throw new KDBizException(ResManager.loadKDString("排程运算号为空。", "PLSResultRptImportPlugin_20", "mmc-mrp-report", new Object[0]));
            }
            plsSchemeId = getPLSSchemeByLogNo(plsoperationno);
        } else {
            plsSchemeId = (long) parentScheme.getPkValue();
        }
        // 0 means no scheme field was set and no log was found for the run number.
        if (plsSchemeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("排程方案不存在。", "PLSResultRptImportPlugin_21", "mmc-mrp-report", new Object[0]));
        }
        QFilter qFilter = new QFilter("id", QCP.equals, plsSchemeId);
        DynamicObject plsScheme = QueryServiceHelper.queryOne("mrp_pls_scheme",
                "id, number, createorg, isclasssystem, classsystem, workshift, ordermodel", qFilter.toArray());
        if (plsScheme == null) {
            throw new KDBizException(ResManager.loadKDString("请重新选择有效的排程方案。", "PLSResultRptImportPlugin_8", "mmc-mrp-report", new Object[0]));
        }
        // These fields drive the shift lookup, base-data filters and data-source checks later in
        // the import.
        createorg = plsScheme.getLong("createorg");
        isClassSystem = plsScheme.getBoolean("isclasssystem");
        classSystemId = plsScheme.getLong("classsystem");
        workShiftId = plsScheme.getLong("workshift");
        orderModelId = plsScheme.getLong("ordermodel");
        schemeNumber = plsScheme.getString("number");
        return plsScheme.getLong("id");
    }

    private long getPLSSchemeByLogNo(String plsoperationno) {
        // Only the first matching log is used; no match returns 0, which getPlsScheme rejects.
        QFilter qFilter = new QFilter("number", "=", plsoperationno);
        DynamicObject[] logs = BusinessDataServiceHelper.load("mrp_caculate_log", "id,plangram", qFilter.toArray());
        if (ArrayUtils.isEmpty(logs)) {
            return 0L;
        }
        return logs[0].getLong("plangram");
    }

    /**
     * 判断两条数据的来源单据、物料、工作中心、日期及班次时间是否都相同
     */
    private boolean checkSameData(String sourceorderbillno, String sourceorderbillno1, String sourceordertype, String sourceordertype1, Long materielid, Long materielid1, Long workcentre, Long workcentre1, Date plsDate, Date plsDate1, Integer workstarttime, Integer workstarttime1, Integer workendtime, Integer workendtime1) {
        // Dates match by calendar day only, while the times must match exactly in seconds; the
        // Long and Integer arguments are unboxed, so all must be non-null.
        return StringUtils.equals(sourceorderbillno, sourceorderbillno1)
                && StringUtils.equals(sourceordertype, sourceordertype1)
                && materielid.longValue() == materielid1.longValue()
                && workcentre.longValue() == workcentre1.longValue()
                && DateUtils.isSameDay(plsDate, plsDate1)
                && workstarttime.intValue() == workstarttime1.intValue()
                && workendtime.intValue() == workendtime1.intValue();
    }

    /**
     * 判断是否为重复的数据，即存在生产顺序重复
     * 需注意当有且仅当生产顺序等于0时，可忽略校验，不管有没有一样
     *
     * @param workcentre
     * @param workcentre1
     * @param plsDate
     * @param plsDate1
     * @param worktimeid
     * @param worktimeid1
     * @param order
     * @param order1
     */
    private boolean checkSameOrderData(Long workcentre, Long workcentre1, Date plsDate, Date plsDate1, Long worktimeid, Long worktimeid1, int order, int order1, Integer workstarttime,
                                       Integer workstarttime1, Integer workendtime, Integer workendtime1) {
        // 数据中任一个顺序为0，便可简单判定。
        if (order == 0 || order1 == 0) {
            // An order of 0 on either side is never reported as a duplicate.
            return false;
        }
        return workcentre.longValue() == workcentre1.longValue()
                && DateUtils.isSameDay(plsDate, plsDate1)
                && worktimeid.longValue() == worktimeid1.longValue()
                && order == order1
                && workstarttime.intValue() == workstarttime1.intValue()
                && workendtime.intValue() == workendtime1.intValue();
    }

    /**
     * 填充数据到错误信息
     *
     * @param errorMsgs
     * @param index
     * @param detailMsg
     */
    private void fillErrorMsg(Map<Integer, Object[]> errorMsgs, int index, CharSequence detailMsg) {
        // Each entry is [StringBuilder message, Integer count]. New row keys are added only while
        // the map holds fewer than 100 entries; after that a single key 1000001 holding "..." is
        // added, and the extra row's message is dropped.
        if (errorMsgs == null) {
            return;
        }
        Object[] errorMsgInfo = errorMsgs.get(index);
        //最多存储100条错误
        int size = errorMsgs.size();
        if (errorMsgInfo == null && size < 100) {
            errorMsgInfo = new Object[2];
            errorMsgs.put(index, errorMsgInfo);
        } else if (errorMsgInfo == null && size >= 100) {
            //超过100条的错误只加一条在最后面
            errorMsgs.computeIfAbsent(1000001, (f -> new Object[]{new StringBuilder("..."), 0}));
        }
        if (errorMsgInfo != null) {
            // The message starts with a row header using index + 1, e.g. index 4 gives the header
            // for row 5, and each detail is appended on its own line.
            final StringBuilder errorMsg = errorMsgInfo[0] == null ? new StringBuilder(String.format(ResManager.loadKDString("第%s行错误信息", "PLSResultRptImportPlugin_22", "mmc-mrp-report", new Object[0]), index + 1)) : (StringBuilder) errorMsgInfo[0];
            errorMsg.append(detailMsg).append('\n');
            int errorCount = errorMsgInfo[1] == null ? 0 : (int) errorMsgInfo[1];
            errorMsgInfo[0] = errorMsg;
            errorMsgInfo[1] = ++errorCount;
        }
    }

    /**
     * 填充数据到错误信息,有关重复的
     *
     * @param errorMsgs
     * @param index
     * @param detailMsg
     */
    private void fillRepeatErrorMsg(Map<Integer, Object[]> errorMsgs, int index, CharSequence detailMsg) {
        // Same capping and counting as fillErrorMsg, but with no row header, because the detail
        // text already lists the row numbers.
        if (errorMsgs == null) {
            return;
        }
        Object[] errorMsgInfo = errorMsgs.get(index);
        //最多存储100条错误
        int size = errorMsgs.size();
        if (errorMsgInfo == null && size < 100) {
            errorMsgInfo = new Object[2];
            errorMsgs.put(index, errorMsgInfo);
        } else if (errorMsgInfo == null && size >= 100) {
            //超过100条的错误只加一条在最后面
            errorMsgs.computeIfAbsent(1000001, (f -> new Object[]{new StringBuilder("..."), 0}));
        }
        if (errorMsgInfo != null) {
            final StringBuilder errorMsg = errorMsgInfo[0] == null ? new StringBuilder() : (StringBuilder) errorMsgInfo[0];
            errorMsg.append(detailMsg).append('\n');
            int errorCount = errorMsgInfo[1] == null ? 0 : (int) errorMsgInfo[1];
            errorMsgInfo[0] = errorMsg;
            errorMsgInfo[1] = ++errorCount;
        }
    }

    /**
     * 获取该排程运算号下的所有排程结果，存放至集合中避免重复查询
     */
    private void getAllResultByLogNo(List<PlsResultEntity> sysResultList) {
        // Returns at once when the list already has entries, so the stored results are queried
        // only while it is empty.
        if (!CollectionUtils.isEmpty(sysResultList))
            return;
        String plsoperationno = (String) getView().getParentView().getModel().getValue("plsoperationno");
        QFilter plsresultFilter = new QFilter("pls_operationno", "=", plsoperationno);
        // Only the fields compared by equals and equalsOrder are loaded, plus the id and status.
        String selectFields = "id,source_order_billno,source_order_type,materiel_code,workcentre,pls_date,workstarttime,workendtime,production_order,status";
        try (DataSet dataSet = ORM.create().queryDataSet(algoKey, "mrp_pls_result", selectFields, plsresultFilter.toArray());) {
            if (dataSet != null && !dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    PlsResultEntity entity = new PlsResultEntity();
                    entity.setId(row.getLong("id"));
                    entity.setSourceOrderBillNo(row.getString("source_order_billno"));
                    entity.setSourceOrderType(row.getString("source_order_type"));
                    entity.setMaterielId(row.getLong("materiel_code"));
                    entity.setWorkcentreId(row.getLong("workcentre"));
                    entity.setPlsdate(row.getDate("pls_date"));
                    entity.setWorkStartTime(row.getInteger("workstarttime"));
                    entity.setWorkEndTime(row.getInteger("workendtime"));
                    entity.setProductionOrder(row.getInteger("production_order"));
                    entity.setStatus(row.getString("status"));
                    sysResultList.add(entity);
                }
            }
        }

    }

    private List<List<Object>> getDataSourceConfigs(Object resourceRegisterId) {
        if (dataSourceConfigs != null) {
            return dataSourceConfigs;
        }
        // Each entry is [config id, field mapping id, source bill]; checkNewData reads positions 1
        // and 2.
        String selectFields = "id,billfieldtransfer.id, billfieldtransfer.srcbill";
        // The caller passes the scheme's order model id, which is matched against cgnumber.
        QFilter numberFilter = new QFilter("cgnumber", "=", resourceRegisterId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = new QFilter[]{numberFilter, enableFilter};
        List<List<Object>> result = new ArrayList<>();
        try (DataSet dataSet = ORM.create().queryDataSet(algoKey, "mrp_resource_dataconfig",
                selectFields, filters)) {
            for (Row row : dataSet) {
                List<Object> values = new ArrayList<>(3);
                values.add(row.get(0));
                values.add(row.get(1));
                values.add(row.get(2));
                result.add(values);
            }
        }
        // An empty result is cached as well, so a missing configuration is reported on each row
        // without repeating the query.
        dataSourceConfigs = result;
        return dataSourceConfigs;
    }

    private int[] updateDatas(List<Object[]> updateDatas, DBRoute dbRoute) {
        StringBuilder updateSql = new StringBuilder("update t_mrp_pls_result set ");
        updateSql.append(" fworkplsqty = ? , ");
        updateSql.append(" fproductionorder = ?, ");
        updateSql.append(" fmodifier = ? ,");
        updateSql.append(" fmodifydate = ? ");
        updateSql.append(" where fid = ?");
        // Each parameter array comes from createUpdateData in placeholder order.
        return DB.executeBatch(dbRoute, updateSql.toString(), updateDatas);
    }


    /**
     * 校验新增数据：工作中心能否生产该物料、物料在生产组织下是否有生产信息、来源单据是否存在且物料一致
     *
     * @param entity
     */
    private boolean checkNewData(PlsResultEntity entity, int index, Map<Integer, Object[]> errorMsgs) {
        String sourceorderbillno = entity.getSourceOrderBillNo();
        String sourceOrderType = entity.getSourceOrderType();
        Long materielId = entity.getMaterielId();
        Long orgid = entity.getProductionOrgId();
        String workcentreno = entity.getWorkcentre();
        String productionorg = entity.getProductionOrg();
        String materielNumber = entity.getMaterielCode();
        boolean result = true;
        Long workcenterid = entity.getWorkcentreId();
        //判断工作中心是否包含物料
        if (workcenterid != null && materielId != null) {
            if (!checkAvailableWorkcenterAndMateriel(entity)) {
                fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("工作中心“%1$s”不能生产物料“%2$s”。", "PLSResultRptImportPlugin_24", "mmc-mrp-report", new Object[0]), workcentreno, materielNumber));
                result = false;
            }
        }

        // The material must have audited, enabled manufacturing info that the production org is
        // allowed to use.
        if (orgid != null && materielId != null) {
            //判断物料在对应组织下，是否存在（SingleOrg相同物料可能抽离为多条物料信息）
            final DynamicObjectCollection materialInfos = getMaterialInfo4Org(materielId, orgid, "bd_materialmftinfo",
                    "id,masterid");
            if (materialInfos == null || materialInfos.isEmpty()) {
                fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("物料编码“%1$s”与生产组织编码“%2$s”组合不存在物料生产信息。", "PLSResultRptImportPlugin_25", "mmc-mrp-report", new Object[0]), materielNumber, productionorg));
                result = false;
            }
        }
        // dealImport already rejected rows with only one of the two values, so both are set here.
        if (!StringUtils.isBlank(sourceorderbillno) || !StringUtils.isBlank(sourceOrderType)) {
            List<List<Object>> dataSourceConfigs = getDataSourceConfigs(
                    orderModelId);
            if (CollectionUtils.isEmpty(dataSourceConfigs)) {
                fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("%s:排程方案中订单模型的数据源配置错误。", "PLSResultRptImportPlugin_26", "mmc-mrp-report", new Object[0]), schemeNumber));
                return false;
            }
            Object fieldMappingId = null;
            List<Map<String, Object>> fieldMappingEntrys = null;
            // The first configuration whose source bill equals the row's order type supplies the
            // field mapping.
            for (List<Object> config : dataSourceConfigs) {
                String srcbill = (String) config.get(2);
                fieldMappingId = config.get(1);
                if (sourceOrderType.equals(srcbill)) {
                    fieldMappingEntrys = getFieldMappingEntrys(fieldMappingId);
                    break;
                }
            }

            if (fieldMappingEntrys == null) {
                fillErrorMsg(errorMsgs, index, ResManager.loadKDString("对应的来源订单类型超出排程范围，且排程方案的订单模型中无法找到以该行来源订单类型为源实体的实体字段映射，不支持导入，需维护订单模型。", "PLSResultRptImportPlugin_27", "mmc-mrp-report", new Object[0]));
                return false;
            }
            // The select string aliases the source fields to the mapped destination names that
            // getFromOrder looks for.
            String selectField = getSelectField(fieldMappingId);
            if (selectField == null || selectField.isEmpty()) {
                fillErrorMsg(errorMsgs, index, ResManager.loadKDString("来源单据类型的实体字段映射缺少必须要映射的字段。", "PLSResultRptImportPlugin_28", "mmc-mrp-report", new Object[0]));
                return false;
            }

            PLSOrder sourceOrder = getFromOrder(sourceOrderType, selectField, sourceorderbillno, fieldMappingId);
            if (sourceOrder == null) {
                fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("%s：来源单据编号不存在或为非已审核、可用状态。", "PLSResultRptImportPlugin_29", "mmc-mrp-report", new Object[0]), sourceorderbillno));
                return false;
            }
            Long orderMaterielId = sourceOrder.getMaterielId();
            Long unitid = sourceOrder.getUnit();
            // The source order's material must be the same material id as the row's.
            if (materielId.longValue() != orderMaterielId.longValue()) {
                fillErrorMsg(errorMsgs, index, String.format(ResManager.loadKDString("物料编码“%1$s”与来源单据“%2$s”物料编码不符。", "PLSResultRptImportPlugin_30", "mmc-mrp-report", new Object[0]), materielNumber, sourceorderbillno));
                result = false;
            }
            // Values copied from the source order fill the insert columns; a missing unit here
            // sets 0 and replaces the material's base unit.
            entity.setUnitId(unitid == null ? 0L : unitid);
            entity.setEcnVersion(sourceOrder.getEcnVersion() == null ? 0L : sourceOrder.getEcnVersion());
            entity.setPlanPrepareDate(sourceOrder.getPlanPrepareDate());
            entity.setBom((sourceOrder.getBom() == null ? 0L : sourceOrder.getBom()));
            entity.setYieldRate(sourceOrder.getProductYieldRate() == null ? BigDecimal.ZERO : sourceOrder.getProductYieldRate());
            entity.setYieldQty(sourceOrder.getProductYieldNum() == null ? BigDecimal.ZERO : sourceOrder.getProductYieldNum());
            entity.setPlanner(sourceOrder.getPlanner());

        }
        return result;
    }

    /**
     * 判断工作中心是否包含物料
     *
     * @param entity
     */
    private boolean checkAvailableWorkcenterAndMateriel(PlsResultEntity entity) {
        Long workcenterid = entity.getWorkcentreId();
        Long materielid = entity.getMaterielId();
        // The cache key joins the two ids with no separator.
        String key = Long.toString(workcenterid).concat(Long.toString(materielid));
        Boolean contain = workcenterContainMaterielMap.get(key);
        if (contain != null) {
            return contain;
        }
        QFilter qFilter = new QFilter("id", QCP.equals, workcenterid);
        // First test: the work centre lists this material directly in its product entries.
        qFilter.and(new QFilter("entryproduct.materielf7.masterid", QCP.equals, materielid));
        ORM orm = ORM.create();
        // 判断物料是否在工作中心中
        try (DataSet productMatches = orm.queryDataSet(algoKey, workcentreEntityName, "id", qFilter.toArray())) {
            if (productMatches.isEmpty() == false) {
                workcenterContainMaterielMap.put(key, Boolean.TRUE);
                return true;
            }
        }
        // 判断工作中心是否包含物料及物料分组关系
        qFilter = new QFilter("id", QCP.equals, workcenterid);
        // Second test: collect the material groups from product entries of type "C"; no such
        // entries means the answer is false.
        qFilter.and("entryproduct.producttype", QCP.equals, "C");
        List<Long> materialgroups = null;
        try (DataSet groupEntries = orm.queryDataSet(algoKey, workcentreEntityName, "id,entryproduct.materialgroup",
                qFilter.toArray())) {
            if (groupEntries.isEmpty()) {
                workcenterContainMaterielMap.put(key, Boolean.FALSE);
                return false;
            }
            materialgroups = new ArrayList<>();
            for (Row row : groupEntries) {
                materialgroups.add(row.getLong(1));
            }
        }
        // The material counts as produced if its audited, enabled manufacturing info is controlled
        // by one of those groups.
        qFilter = new QFilter("mftcontrolentry.materialcontrol", QCP.in, materialgroups);
        qFilter.and("masterid", QCP.equals, materielid);
        qFilter.and("status", QCP.equals, "C");
        qFilter.and("enable", QCP.equals, "1");
        try (DataSet groupMaterials = orm.queryDataSet(algoKey, "bd_materialmftinfo", "id", qFilter.toArray())) {
            if (groupMaterials.isEmpty() == false) {
                workcenterContainMaterielMap.put(key, Boolean.TRUE);
                return true;
            }
        }
        workcenterContainMaterielMap.put(key, Boolean.FALSE);
        return false;
    }

    /**
     * 当前计划来源订单的物料/单位、计划完工日期、默认BOM、默认ECN版本、计划员、计划准备日期，默认排程值
     *
     * @param sourceOrderType
     * @param selectField
     * @param sourceorderbillno
     * @param fieldMappingId
     */
    private PLSOrder getFromOrder(String sourceOrderType, String selectField, String sourceorderbillno,
                                  Object fieldMappingId) {
        // The mapping id is part of the key because different mappings select different columns
        // for the same bill.
        final String plsOrderMapKey = sourceOrderType.concat(sourceorderbillno).concat(fieldMappingId.toString());
        PLSOrder plsOrder = plsOrderMap.get(plsOrderMapKey);
        if (plsOrder != null) {
            return plsOrder;
        }
        // Only audited source bills (billstatus C) are found; the first row returned is used.
        QFilter qFilter = new QFilter("billno", QCP.equals, sourceorderbillno);
        qFilter.and(new QFilter("billstatus", QCP.equals, "C"));
        try (DataSet result = ORM.create().queryDataSet(algoKey, sourceOrderType, selectField, qFilter.toArray())) {
            if (result != null && !result.isEmpty()) {
                // 只需要第一个订单，订单单号不重复
                AbstractRow data = (AbstractRow) result.next();
                plsOrder = new PLSOrder();
                // 对应着字段旧结构实体插入的字段也不一样，所以需要再次判断
                if (data.getRowMeta().getFieldIndex("plan_order_billno", false) > -1) {
                    plsOrder.setPlanOrderNo(data.getString("plan_order_billno"));
                }
                if (data.getRowMeta().getFieldIndex("production_org", false) > -1) {
                    plsOrder.setProductionOrgId(data.getLong("production_org"));
                }
                if (data.getRowMeta().getFieldIndex("materiel_code", false) > -1) {
                    plsOrder.setMaterielId(data.getLong("materiel_code"));
                }
                if (data.getRowMeta().getFieldIndex("order_num", false) > -1) {
                    plsOrder.setOrderNum(data.getBigDecimal("order_num"));
                }
                if (data.getRowMeta().getFieldIndex("unit", false) > -1) {
                    plsOrder.setUnit(data.getLong("unit"));
                }
                if (data.getRowMeta().getFieldIndex("product_yield_rate", false) > -1) {
                    plsOrder.setProductYieldRate(data.getBigDecimal("product_yield_rate"));
                }
                if (data.getRowMeta().getFieldIndex("product_yield_num", false) > -1) {
                    plsOrder.setProductYieldNum(data.getBigDecimal("product_yield_num"));
                }
                if (data.getRowMeta().getFieldIndex("bom", false) > -1) {
                    plsOrder.setBom(data.getLong("bom"));
                }
                if (data.getRowMeta().getFieldIndex("bom_datetime", false) > -1) {
                    plsOrder.setBomDatetime(data.getDate("bom_datetime"));
                }
                if (data.getRowMeta().getFieldIndex("ecn_version", false) > -1) {
                    plsOrder.setEcnVersion(data.getLong("ecn_version"));
                }
                if (data.getRowMeta().getFieldIndex("planner", false) > -1) {
                    plsOrder.setPlanner(data.getLong("planner"));
                }
                if (data.getRowMeta().getFieldIndex("plan_prepare_date", false) > -1) {
                    plsOrder.setPlanPrepareDate(data.getDate("plan_prepare_date"));
                }
                if (data.getRowMeta().getFieldIndex("plan_start_date", false) > -1) {
                    plsOrder.setPlanStartDate(data.getDate("plan_start_date"));
                }
                if (data.getRowMeta().getFieldIndex("plan_finish_date", false) > -1) {
                    plsOrder.setPlanFinishDate(data.getDate("plan_finish_date"));
                }
                if (data.getRowMeta().getFieldIndex("available_date", false) > -1) {
                    plsOrder.setAvailableDate(data.getDate("available_date"));
                }
            }
        }
        // The result is stored even when no bill was found.
        plsOrderMap.put(plsOrderMapKey, plsOrder);
        return plsOrder;
    }


    private String getSelectField(Object fieldMappingId) {
        String selectField = selectFieldMappings.get(fieldMappingId);
        if (StringUtils.isNotBlank(selectField)) {
            return selectField;
        }
        final List<Map<String, Object>> fieldMappingEntrys = fieldMappings.get(fieldMappingId);
        if (fieldMappingEntrys != null && !fieldMappingEntrys.isEmpty()) {
            StringBuilder selectFields = new StringBuilder();
            for (Map<String, Object> fieldMappingEntry : fieldMappingEntrys) {
                String toField = (String) fieldMappingEntry.get("destfieldflag");
                String srcField = (String) fieldMappingEntry.get("sourcefieldflag");
                // Each entry becomes "source alias", joined with commas; e.g. source material with
                // destination materiel_code gives "material materiel_code".
                selectFields.append(srcField).append(' ').append(toField).append(',');
            }
            // Drops the trailing comma.
            selectField = selectFields.length() == 0 ? ""
                    : selectFields.deleteCharAt(selectFields.length() - 1).toString();
            selectFieldMappings.put(fieldMappingId, selectField);
            return selectField;
        }
        return null;
    }

    /**
     * 根据字段映射id获取字段映射
     */
    private List<Map<String, Object>> getFieldMappingEntrys(Object fieldMappingId) {
        List<Map<String, Object>> fieldMappingEntrys = fieldMappings.get(fieldMappingId);
        if (fieldMappingEntrys != null) {
            return fieldMappingEntrys;
        }
        String selectFields = "entryentity.destfieldflag,entryentity.sourcefieldflag";
        QFilter qFilter = new QFilter("id", QCP.equals, fieldMappingId);
        fieldMappingEntrys = Lists.newArrayListWithExpectedSize(6);
        try (DataSet result = ORM.create().queryDataSet(algoKey, "mrp_billfieldtransfer", selectFields,
                qFilter.toArray())) {
            // A mapping with no entries returns null without caching, so checkNewData reports the
            // mapping as missing.
            if (result.isEmpty()) {
                return null;
            }
            while (result.hasNext()) {
                Row row = result.next();
                Map<String, Object> data = new HashMap<>(2);
                data.put("destfieldflag", row.get(0));
                data.put("sourcefieldflag", row.get(1));
                fieldMappingEntrys.add(data);
            }
        }
        fieldMappings.put(fieldMappingId, fieldMappingEntrys);
        return fieldMappingEntrys;
    }

    /**
     * 获取对应组织下的物料信息，共享的物料对应若干条物料信息
     *
     * @param materialId
     * @param orgId
     * @param materialInfoEntityKey
     * @param selectFields
     */
    private DynamicObjectCollection getMaterialInfo4Org(Long materialId, Long orgId, String materialInfoEntityKey, String selectFields) {
        // Results are stored per material and org, but an empty result is queried again the next
        // time.
        final String key = Long.toString(materialId).concat(Long.toString(orgId));
        DynamicObjectCollection dynamicObjects = materialInfoMap.get(key);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            return dynamicObjects;
        }
        // Limits the manufacturing info to records the org is allowed to use under base-data
        // control.
        QFilter orgIdFilter = BaseDataServiceHelper.getBaseDataProFilter(materialInfoEntityKey, orgId, "id");
        QFilter qFilterMater = new QFilter("masterid", QCP.equals, materialId);
        QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
        dynamicObjects = QueryServiceHelper.query(materialInfoEntityKey, selectFields,
                new QFilter[]{qFilterMater, orgIdFilter, qFilterStatus, qFilterEnable});
        materialInfoMap.put(key, dynamicObjects);
        return dynamicObjects;
    }


    private void setError(String errorMsg) {
        // The flag and message are read by onProgress on its next tick.
        this.getPageCache().put("error", String.valueOf(true));
        this.getPageCache().put("errorMsg", errorMsg);
    }

    private InputStream getInputStream() {
        List<Map<String, Object>> attachmentDataList = ((AttachmentPanel) getControl("attachmentpanelap")).getAttachmentData();
        // Exactly one attachment is accepted.
        if (attachmentDataList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excle文件。", "PLSResultRptImportPlugin_31", "mmc-mrp-report", new Object[0]));
        }

        if (attachmentDataList.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持同时处理多个Excle文件。", "PLSResultRptImportPlugin_32", "mmc-mrp-report", new Object[0]));
        }

        Map<String, Object> attachmentData = attachmentDataList.get(0);
        String fileUrl = (String) attachmentData.get("url");
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excle文件。", "PLSResultRptImportPlugin_31", "mmc-mrp-report", new Object[0]));
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        boolean exists = service.exists(fileUrl);
        // A file held by the attachment file service is streamed from there; otherwise the upload
        // is read from the temp file cache using the configKey and id in the URL's query string.
        if (exists) {
            return service.getInputStream(fileUrl);
        } else {
            // 文件服务中不存在时，从临时文件缓存中读取
            Map<String, String> parseUrl = parseUrl(fileUrl);
            TempFileCacheDownloadable downLoadCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            TempFileCacheDownloadable.Content content = downLoadCache.get(parseUrl.get("configKey"),
                    parseUrl.get("id"));
            return content.getInputStream();
        }
    }

    private Map<String, String> parseUrl(String url) {
        // Splits the query after "?" into key=value pairs on "&"; e.g. "...?configKey=a&id=b"
        // gives configKey=a and id=b.
        String[] urlParts = url.split("\\?");
        String[] pairs = urlParts[1].split("&");
        Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
        for (String pair : pairs) {
            String[] keyValue = pair.split("=");
            result.put(keyValue[0], keyValue[1]);
        }
        return result;
    }

    private int getProgress() {
        final String progress = this.getPageCache().get("progress");
        // A missing value counts as 0, the value onProgress treats as not started.
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    private void setProgress(int progress) {
        this.getPageCache().put("progress", String.valueOf(progress));
    }

    private void setTip(String tip) {
        this.getPageCache().put("tip", tip);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Both buttons are registered in registerListener; the btndownload key has no branch here.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            startImportExcel();
        } else if ("btndetail".equals(key)) {
            downloadErrorFile();
        }
    }

    private void downloadErrorFile() {
        // The URL was stored by exportErrorInfo during the last failed import.
        String errorFileUrl = getPageCache().get("errorFileUrl");
        this.getView().download(errorFileUrl);

    }

    private void startImportExcel() {
        List<Map<String, Object>> attachmentDataList = ((AttachmentPanel) getControl("attachmentpanelap")).getAttachmentData();
        // Checked here as well as in getInputStream so an empty panel gets a tip instead of a
        // failed import.
        if (attachmentDataList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先上传Excle文件。", "PLSResultRptImportPlugin_31", "mmc-mrp-report", new Object[0]));
            return;
        }
        // 初始化标志位
        reset();
        getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在解析...", "PLSResultRptImportPlugin_0", "mmc-mrp-report", new Object[0])), 0);
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.start();

    }

    private void reset() {
        // Progress 0 lets the next tick start a new import; the old result and error keys are
        // removed so the stale state is not shown again.
        this.setProgress(0);
        this.getView().setVisible(Boolean.FALSE, "btndetail");
        this.getPageCache().remove("error");
        this.getPageCache().remove("errorMsgs");
        this.getPageCache().remove("errorMsg");
        this.getPageCache().remove("complete");
        this.getPageCache().remove("completeMsg");
    }

    /**
     * 导出错误信息类到EXCEL
     *
     * @param errorInfoList
     */
    private void exportErrorInfo(List<String> errorInfoList) {
        // Writes one header cell and then one row per error message into a single-column workbook.
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();

        SXSSFSheet sheet = sxssfWorkbook.createSheet();
        // 标题行
        SXSSFRow headRow = sheet.createRow(0);
        // 标题索引编号
        SXSSFCell cell = headRow.createCell(0, CellType.STRING);

        // 创建单元格样式对象
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        // 创建字体对象
        Font font = sxssfWorkbook.createFont();
        // 设置字体为红色
        font.setColor((short) 10);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(ResManager.loadKDString("错误原因", "PLSResultRptImportPlugin_33", "mmc-mrp-report", new Object[0]));

        // 循环写数据
        int errorInfoListSize = errorInfoList.size();
        for (int i = 0; i < errorInfoListSize; i++) {
            String errorInfo = errorInfoList.get(i);
            // Data rows start at 1, below the header row.
            SXSSFRow row = sheet.createRow(i + 1);
            row.createCell(0, CellType.STRING).setCellValue(errorInfo);
        }

        // 设置列宽
        sheet.setColumnWidth(0, MAX_COLWIDTH);
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            sxssfWorkbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int timeout = 7200;
            // The workbook goes to the temp file cache with a timeout of 7200, and its URL is kept
            // for the detail button.
            String tempUrl = cache.saveAsUrl(ResManager.loadKDString("错误日志详情.xlsx", "PLSResultRptImportPlugin_34", "mmc-mrp-report", new Object[0]), inStream, timeout);
            this.getPageCache().put("errorFileUrl", tempUrl);
        } catch (IOException e) {
            logger.error(e);
            // A failure to write the workbook replaces the import error with this export message.
            throw new KDBizException("export failed:" + e.getMessage());
        } finally {
            // The streams and the streaming workbook are closed even when writing failed.
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                sxssfWorkbook.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }

    }

}
