/* Stand-in for the host platform: the bills that a bill converts to, from the rule data (botp_convertrule). */
package kd.bos.servicehelper.botp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertMetaServiceHelper {

    /** The target bills of the source's rules for a push, the source bills of the target's rules for a draw. */
    public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType) {
        boolean push = opType == ConvertOpType.Push;
        return QueryServiceHelper.query("botp_convertrule", push ? "target" : "source",
                new QFilter[] {new QFilter(push ? "source" : "target", "=", entityNumber)}).stream()
                .map(r -> r.getString(push ? "target" : "source")).distinct().map(number -> {
                    ConvertBill bill = new ConvertBill();
                    bill.setEntityNumber(number);
                    return bill;
                }).collect(Collectors.toList());
    }
}
