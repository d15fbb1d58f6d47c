/* Stand-in for the host platform: the conversion rules between two bills, read from the rule data (botp_convertrule). */
package kd.bos.entity.botp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertRuleCache {

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return QueryServiceHelper.query("botp_convertrule", "number,name,enabled,visibled", new QFilter[] {
                new QFilter("source", "=", sourceEntityNumber), new QFilter("target", "=", targetEntityNumber)}, "number")
                .stream().map(r -> new ConvertRuleElement(r.getString("number"), new LocaleString(r.getString("name")),
                        r.getBoolean("enabled"), r.getBoolean("visibled"))).collect(Collectors.toList());
    }
}
