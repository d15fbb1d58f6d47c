/*
 * Imports an uploaded Excel file behind a progress bar. The OK button starts the bar, and its
 * first tick starts a background thread that reads the first attachment from the temp file cache
 * and passes it to dealData, which subclasses override. The worker and the UI share state only
 * through the page cache: progress, tip, a completion flag, exception text and a JSON list of
 * validation errors. Each later tick reads those keys and ends the run with an error notice, with
 * a downloadable error workbook, or by returning the completion value to the parent and closing
 * the view.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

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
 * The class has no instance fields, so the worker thread and later progress ticks exchange
 * everything through page-cache keys.
 */
public class AbstractForecastImportPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(AbstractForecastImportPlugin.class);
    private static final String ATTACHMENTPANEL = "attachmentpanelap";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_VIEW = "btn_view";
    /**
     * Holds the temp-file URL of the error workbook written by exportErrorInfo and read when the
     * view button is clicked.
     */
    private static final String CACHEKEY_URL = "errorFileUrl";
    private static final String CACHEKEY_TIP = "tip";
    private static final String CACHEKEY_PROGRESS = "progress";
    /**
     * Once this key has a value, the next tick returns that value to the parent and closes the
     * view.
     */
    private static final String CACHEKEY_COMPLETE = "complete";
    private static final String CACHEKEY_EXCEPTION = "exception";
    /**
     * Holds a JSON array of messages, stored by execute only when dealData added at least one
     * message.
     */
    private static final String CACHEKEY_VALIDATE_ERROR = "validate_error";
    /**
     * POI column widths are in 1/256ths of a character, so this is about 71 characters wide.
     */
    private static final int MAX_COLWIDTH = 18215;
    protected static final int DEFAULT_BATCHSIZE = 100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK, BTN_VIEW});
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The view button stays hidden until exportErrorInfo has saved an error workbook.
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_VIEW});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        if (StringUtils.equals(BTN_OK, control.getKey())) {
            List<Map<String, Object>> attachmentDataList = this.getAttachmentData();
            // Cancelling here stops an empty upload from starting the bar, because getInputStream
            // reads attachment 0 without checking the list.
            if (attachmentDataList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先上传文件", "AbstractForecastImportPlugin_0", "mmc-mrp-report", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在解析...", "AbstractForecastImportPlugin_1", "mmc-mrp-report", new Object[0])));
            ProgressBar progressBar = this.getControl(PROGRESSBARAP);
            // Starting the bar only begins the ticks; the file is parsed on the first tick in
            // onProgress.
            progressBar.start();
        } else if (BTN_VIEW.equals(key)) {
            String tempUrl = this.getPageCache().get(CACHEKEY_URL);
            IFormView view = this.getView();
            view.download(tempUrl);
            // The button is hidden again after the download, so a stale workbook URL is not
            // offered twice.
            view.setVisible(Boolean.FALSE, new String[]{BTN_VIEW});
        }

    }

    /**
     * Progress 0, or a missing value, means the import has not started. Setting it to 1 before
     * starting the thread keeps later ticks from starting a second worker. Later ticks check the
     * exception first, then validation errors, then completion, so an exception wins even when
     * completion was also set.
     */
    public void onProgress(ProgressEvent progressEvent) {
        int progress = this.getProgress();
        if (progress == 0) {
            // First tick: parse the uploaded file in a background thread
            this.setProgress(1);
            this.setTip(ResManager.loadKDString("正在解析...", "AbstractForecastImportPlugin_1", "mmc-mrp-report", new Object[0]));
            // The request context is created here on the UI thread and handed to
            // RequestContextRunnable, so the worker runs under the current user. userId and calcNo
            // are read here and passed to execute as arguments.
            RequestContext requestContext = RequestContextCreator.createForThreadPool();
            long userId = requestContext.getCurrUserId();
            String calcNo = this.getView().getFormShowParameter().getCustomParam("calcNo");
            Runnable runnable = new RequestContextRunnable(() -> {
                this.execute(userId, calcNo);
            }, requestContext);
            runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
            (new Thread(runnable)).start();
        } else {
            IFormView view = this.getView();
            IPageCache pageCache = this.getPageCache();
            String exceptionStack = pageCache.get(CACHEKEY_EXCEPTION);
            String validateError = pageCache.get(CACHEKEY_VALIDATE_ERROR);
            String completed = pageCache.get(CACHEKEY_COMPLETE);
            if (exceptionStack != null) {
                ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
                progressBar.stop();
                // Clearing progress, exception and validation errors lets a later OK click start
                // again from 0. The tip and completion keys are kept.
                this.removeCache();
                view.hideLoading();
                view.showErrorNotification(exceptionStack);
            } else if (validateError != null) {
                List<String> validateErrors = SerializationUtils.fromJsonString(validateError, List.class);
                ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
                progressBar.stop();
                this.removeCache();
                view.hideLoading();
                // execute stores only non-empty lists, so the list here has one entry or more: a
                // single message is shown inline, and two or more go to a workbook.
                if (validateErrors.size() == 1) {
                    view.showErrorNotification(validateErrors.get(0));
                } else {
                    this.exportErrorInfo(validateErrors);
                }
            } else if (completed != null) {
                ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
                progressBar.stop();
                // With setCompleted the value passed back is the string "true".
                view.returnDataToParent(completed);
                view.close();
            } else {
                // While neither result nor error is cached, this shows the last tip and progress
                // that dealData put in the cache.
                String tip = this.getTip();
                view.showProgressLoading(new LocaleString(tip), progress);
            }
        }

    }

    /**
     * Called from the worker thread. Writing 0 would make the next tick start another worker.
     */
    protected void setProgress(int progress) {
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
    }

    private int getProgress() {
        String progressText = this.getPageCache().get(CACHEKEY_PROGRESS);
        // A blank or missing value counts as 0; a non-numeric value makes parseInt throw.
        return StringUtils.isBlank(progressText) ? 0 : Integer.parseInt(progressText);
    }

    protected void setTip(String tip) {
        this.getPageCache().put(CACHEKEY_TIP, tip);
    }

    private String getTip() {
        return this.getPageCache().get(CACHEKEY_TIP);
    }

    protected void setCompleted() {
        this.getPageCache().put(CACHEKEY_COMPLETE, String.valueOf(true));
    }

    protected void setExceptionStack(Exception exception) {
        // Only exception.toString() is stored (class name and message, no stack trace), and that
        // text is what the user sees.
        this.getPageCache().put(CACHEKEY_EXCEPTION, exception.toString());
    }

    /**
     * Runs on the worker thread. The inner try/finally closes the stream on every path, and a
     * close failure after an earlier error is added to that error as suppressed instead of
     * replacing it. Only IOException and RuntimeException reach the cache.
     */
    private void execute(long userId, String calcNo) {
        try {
            InputStream inputStream = this.getInputStream();
            Throwable primaryError = null;

            try {
                List<String> validateErrors = new ArrayList();
                // dealData reports row problems by adding messages to the list rather than by
                // throwing.
                this.dealData(inputStream, userId, validateErrors, calcNo);
                if (!validateErrors.isEmpty()) {
                    // An empty list stores nothing, so the run ends only if dealData itself calls
                    // setCompleted.
                    this.getPageCache().put(CACHEKEY_VALIDATE_ERROR, SerializationUtils.toJsonString(validateErrors));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (inputStream != null) {
                    if (primaryError != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        inputStream.close();
                    }
                }

            }
        } catch (IOException | RuntimeException e) {
            // Failures of reading, closing or dealing with the file are logged and cached, so the
            // poller ends the run with them.
            logger.error(e);
            setExceptionStack(e);
        }

    }

    private void removeCache() {
        this.getPageCache().remove(CACHEKEY_PROGRESS);
        this.getPageCache().remove(CACHEKEY_EXCEPTION);
        this.getPageCache().remove(CACHEKEY_VALIDATE_ERROR);
    }

    /**
     * Only the first attachment is read. Its url must carry configKey and id query parameters,
     * which together address the entry in the temp file cache.
     */
    private InputStream getInputStream() {
        List<Map<String, Object>> attachmentDataList = this.getAttachmentData();
        Map<String, Object> attachmentData = attachmentDataList.get(0);
        String fileUrl = (String)attachmentData.get("url");
        Map<String, String> parseUrl = this.parseUrl(fileUrl);
        // The cast requires the common temp file cache to be a TempFileCacheDownloadable.
        TempFileCacheDownloadable downLoadCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = downLoadCache.get(parseUrl.get("configKey"), parseUrl.get("id"));
        return content.getInputStream();
    }

    private List<Map<String, Object>> getAttachmentData() {
        AttachmentPanel attachmentPanel = this.getControl(ATTACHMENTPANEL);
        return attachmentPanel.getAttachmentData();
    }

    /**
     * Builds a one-column workbook with a red, centred header in row 0 and message i in row i+1;
     * three errors fill rows 1 to 3. The workbook is saved to the temp file cache with 7200 as the
     * expiry argument, and its URL is cached for the view button.
     */
    private void exportErrorInfo(List<String> validateErrors) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();
        SXSSFSheet sheet = sxssfWorkbook.createSheet();
        SXSSFRow headRow = sheet.createRow(0);
        SXSSFCell cell = headRow.createCell(0, CellType.STRING);
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        Font font = sxssfWorkbook.createFont();
        font.setColor(Font.COLOR_RED);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(ResManager.loadKDString("错误原因", "AbstractForecastImportPlugin_2", "mmc-mrp-report", new Object[0]));
        int errorInfoListSize = validateErrors.size();

        for(int i = 0; i < errorInfoListSize; ++i) {
            String errorInfo = validateErrors.get(i);
            SXSSFRow row = sheet.createRow(i + 1);
            row.createCell(0, CellType.STRING).setCellValue(errorInfo);
        }

        sheet.setColumnWidth(0, MAX_COLWIDTH);

        try {
            outStream = new ByteArrayOutputStream();
            sxssfWorkbook.write(outStream);
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String tempUrl = cache.saveAsUrl(ResManager.loadKDString("日志详情.xlsx", "AbstractForecastImportPlugin_3", "mmc-mrp-report", new Object[0]), inStream, 7200);
            this.getPageCache().put(CACHEKEY_URL, tempUrl);
            this.getView().showTipNotification(ResManager.loadKDString("导入失败，点击查看详情查询错误日志", "AbstractForecastImportPlugin_4", "mmc-mrp-report", new Object[0]));
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_VIEW});
        } catch (IOException e) {
            logger.error(e);
            // The IOException is logged and rethrown as a KDBizException that carries the message.
            throw new KDBizException(e, new ErrorCode("", "export failed:" + e.getMessage()), new Object[0]);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }

                if (inStream != null) {
                    inStream.close();
                }

                // The workbook is closed in the same try as the streams, so an IOException from an
                // earlier close skips it and is only logged.
                sxssfWorkbook.close();
            } catch (IOException e) {
                logger.error(e);
            }

        }

    }

    /**
     * Hook for subclasses, empty here. execute closes the stream after this returns, so an
     * override must finish reading before it returns.
     */
    protected void dealData(InputStream excelInputStream, long userId, List<String> validateErrors, String calcNo) {
    }

    // Splits the query part of the url into key/value pairs
    private Map<String, String> parseUrl(String url) {
        // Everything after the first "?" is taken as the query string. A url without "?" makes
        // urlParts[1] throw.
        String[] urlParts = url.split("\\?");
        String[] pairs = urlParts[1].split("&");
        // Expected size 2 fits the configKey and id pair that getInputStream reads.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(2);

        for (String pair : pairs) {
            // Each pair is split on "=", and part 0 becomes the key and part 1 the value. For
            // example, "a?configKey=k&id=5" gives {configKey=k, id=5}. A pair without "=" makes
            // keyValue[1] throw.
            String[] keyValue = pair.split("=");
            // A repeated key keeps the value of its last occurrence.
            result.put(keyValue[0], keyValue[1]);
        }

        return result;
    }
}
