/*
 * Drives a file import dialog: the user uploads one Excel, presses OK, and a progress bar polls
 * until a worker thread ends. The page cache is the only link between the worker and the UI:
 * progress, tip, error, errorMsg, complete, completeMsg and errorFileUrl are written on one side
 * and read on every progress tick. The first tick starts the worker. Later ticks show an error, a
 * completion message, or the current tip. The import itself is left to importExcel, which is empty
 * here. getInputStream supplies the uploaded file from the attachment service or, failing that,
 * from the temp file cache.
 */
package kd.mmc.mrp.report.rpt.impt;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Handles clicks on btnok and btndetail, uploads to attachmentpanelap, and ticks from
 * progressbarap.
 */
public class ForecastImportPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ForecastImportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // btndownload gets a click listener, but click only handles btnok and btndetail.
        addClickListeners("btnok", "btndetail","btndownload");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The detail button and progress bar stay hidden until an import fails or starts.
        this.getView().setVisible(Boolean.FALSE,"btndetail","progressbarap");
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int progress = getProgress();
        ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
        // Progress 0 means a fresh start: setting it to 1 first keeps later ticks from launching a
        // second worker, and this tick returns without checking the flags.
        if(progress == 0){
            setProgress(1);
            setTip(ResManager.loadKDString("正在解析...","ForecastImportPlugin_0","mmc-mrp-report",new Object[0]));
            ThreadPools.executeOnce("ForecastImportPlugin",this::execute);
            return;
        }
        boolean completed = isCompleted();
        boolean error = isError();
        String errorMsgs = getPageCache().get("errorMsgs");
        // Error is checked before completion, so a failed import never shows the success message.
        if(error){
            progressBar.stop();
            String errorMsg = getErrorMsg();
            this.getView().hideLoading();
            if(StringUtils.isNotBlank(errorMsg)){
                this.getView().showErrorNotification(errorMsg);
                // The detail button appears only when the message contains "详情", as the service's
                // failure message does after it writes an error file.
                if(errorMsg.contains(ResManager.loadKDString("详情","ForecastImportPlugin_1","mmc-mrp-report",new Object[0]))){
                    this.getView().setVisible(Boolean.TRUE,"btndetail");
                }
            }
            if(StringUtils.isNotBlank(errorMsgs)){
                this.getView().showMessage(ResManager.loadKDString("导入异常","ForecastImportPlugin_2","mmc-mrp-report",new Object[0]), errorMsgs, null);
            }
        } else if (completed) {
            progressBar.stop();
            this.getView().hideLoading();
            String msg = getPageCache().get("completeMsg");
            // The confirm callback is tagged "completed"; this class defines no handler for it.
            this.getView().showMessage(msg,MessageTypes.Default,new ConfirmCallBackListener("completed"));
        } else {
            // While neither flag is set, the tip read from the cache is redrawn with the current
            // progress value.
            String tip = getTip();
            this.getView().showProgressLoading(new LocaleString(tip), progress);
        }
    }

    /**
     * Runs on a pool thread, so any exception, including the service's validation failure, becomes
     * the error flag and message for the next tick to show.
     */
    private void execute(){
        try {
            importExcel();
        } catch (Exception e) {
            logger.error("引人文件错误：",e);
            setError(e.getMessage());
        }
    }

    /**
     * Empty here; execute calls it off the UI thread, and it should end by setting either the
     * completion keys or an exception.
     */
    public void importExcel() throws Exception{

    };

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            startImportExcel();
        } else if ("btndetail".equals(key)) {
            downloadErrorFile();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent form receives "true" only after setCompleted ran; a failed or never-run
        // import returns nothing.
        String completed = getPageCache().get("complete");
        if(completed != null){
            this.getView().returnDataToParent(completed);
        }
    }

    /**
     * 开始导入Excel
     */
    public void startImportExcel(){
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        List<Map<String,Object>> attachmentDataList  = attachmentPanel.getAttachmentData();
        // An empty panel stops the import before any cache state is reset or the bar is started.
        if(attachmentDataList.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请先上传Excle文件。","ForecastImportPlugin_3","mmc-mrp-report",new Object[0]));
            return;
        }
        // Clearing the flags and setting progress to 0 makes the next tick start a new worker and
        // not redisplay a previous result.
        reset();
        this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在解析...","ForecastImportPlugin_0","mmc-mrp-report",new Object[0])),0);
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
    }

    /**
     * 下载错误文件
     */
    private void downloadErrorFile() {
        String errorFileUrl = this.getPageCache().get("errorFileUrl");
        if(StringUtils.isEmpty(errorFileUrl)){
            this.getView().showTipNotification(ResManager.loadKDString("没有异常详情。","ForecastImportPlugin_4","mmc-mrp-report",new Object[0]));
            return;
        }
        this.getView().download(errorFileUrl);
    }

    /**
     * 获取导入excel文件输入流
     */
    public InputStream getInputStream(){
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        List<Map<String,Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        if(attachmentDataList.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请先上传Excle文件。","ForecastImportPlugin_3","mmc-mrp-report",new Object[0]));
        }
        // Exactly one attachment is needed; zero or several are refused before any file is opened.
        if(attachmentDataList.size() > 1 ){
            throw new KDBizException(ResManager.loadKDString("不支持同时处理多个Excle文件。","ForecastImportPlugin_5","mmc-mrp-report",new Object[0]));
        }
        Map<String, Object> attachmentData = attachmentDataList.get(0);
        String fileUrl = (String) attachmentData.get("url");
        if(StringUtils.isBlank(fileUrl)){
            throw new KDBizException(ResManager.loadKDString("请先上传Excle文件。","ForecastImportPlugin_3","mmc-mrp-report",new Object[0]));
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        boolean exists = service.exists(fileUrl);
        InputStream inputStream;
        // A URL that the attachment file service does not know is read from the temp file cache,
        // where uploads not yet saved as attachments are kept.
        if(exists){
            inputStream = service.getInputStream(fileUrl);
        }else {
            // The cache entry is looked up by the configKey and id query parameters of the upload
            // URL.
            Map<String, String> parseUrl = parseUrl(fileUrl);
            TempFileCacheDownloadable downLoadCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
            TempFileCacheDownloadable.Content content = downLoadCache.get(parseUrl.get("configKey"),parseUrl.get("id"));
            inputStream = content.getInputStream();
        }
        return inputStream;
    }

    private Map<String,String> parseUrl(String url){
        // The query string after "?" is split on "&" and "=": "x?configKey=a&id=b" gives
        // {configKey=a, id=b}.
        String[] urlParts = url.split("\\?");
        String[] pairs = urlParts[1].split("&");
        Map<String,String> result = Maps.newHashMapWithExpectedSize(2);
        int keyIndex = 0;
        int valueIndex = 1;
        for(String pair : pairs){
            String[] keyValue = pair.split("=");
            result.put(keyValue[keyIndex],keyValue[valueIndex]);
        }
        return result;
    }

    private int getProgress(){
        String progressText = getPageCache().get("progress");
        // A missing entry counts as 0, the same as a fresh start.
        return StringUtils.isBlank(progressText)?0:Integer.parseInt(progressText);
    }

    private void setProgress(int progress){
        getPageCache().put("progress",String.valueOf(progress));
    }

    private void setTip(String tip){
        getPageCache().put("tip",tip);
    }

    private String getTip(){
        return getPageCache().get("tip");
    }

    private boolean isCompleted(){
        String completeFlag = getPageCache().get("complete");
        // Both flags are true only for the text "true"; a missing or other value means not set.
        return !StringUtils.isBlank(completeFlag) && Boolean.parseBoolean(completeFlag);
    }

    private boolean isError(){
        String errorFlag = getPageCache().get("error");
        return !StringUtils.isBlank(errorFlag) && Boolean.parseBoolean(errorFlag);
    }

    private String getErrorMsg(){
        return getPageCache().get("errorMsg");
    }

    /**
     * The error file URL is kept, so after a new failure without an error file the detail button
     * is hidden but could still download the earlier file.
     */
    private void reset(){
        setProgress(0);
        this.getView().setVisible(Boolean.FALSE,"btndetail");
        getPageCache().remove("error");
        getPageCache().remove("errorMsgs");
        getPageCache().remove("errorMsg");
        getPageCache().remove("complete");
        getPageCache().remove("completeMsg");
    }

    /**
     * The message is read by the next progress tick; a null message sets the flag but shows no
     * notification.
     */
    public void setError(String errorMsg){
        getPageCache().put("error",String.valueOf(true));
        getPageCache().put("errorMsg",errorMsg);
    }

}
