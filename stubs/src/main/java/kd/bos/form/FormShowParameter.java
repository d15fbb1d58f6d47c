/* Stand-in for the host platform: what a form is opened with: its id, caption, open style and custom parameters. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;

public class FormShowParameter {

    private String formId;
    private String caption;
    private String serviceAppId;
    private OperationStatus status;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final List<String> custPlugins = new ArrayList<>();
    private CloseCallBack closeCallBack;
    private boolean hasRight;

    /** A parameter for the form named by key formId; every other key becomes a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> parameters) {
        FormShowParameter parameter = new FormShowParameter();
        parameters.forEach((k, v) -> {
            if ("formId".equals(k)) {
                parameter.setFormId((String) v);
            } else {
                parameter.getCustomParams().put(k, v);
            }
        });
        return parameter;
    }

    /** Whether the opener has checked the user's right to the form already. */
    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public FormConfig getFormConfig() {
        return new FormConfig(EntityMetadataCache.getDataEntityType(formId).getNode().path("caption").asText(formId));
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** A plug-in added to the form's own ones when it opens. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
