/*
 * Stand-in for the host platform's parameter service: the parameters of an app for an org, read from the parameter
 * data (bos_appparam); a whole number comes back as Long.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "paramkey,paramvalue", new QFilter[] {
                new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId())})) {
            String value = row.getString("paramvalue");
            params.put(row.getString("paramkey"), value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
        }
        return params;
    }
}
