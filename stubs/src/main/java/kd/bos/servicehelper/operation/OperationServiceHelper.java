/*
 * Stand-in for the host platform's operation service: submit and audit of bills, as their status changes: submit
 * takes a saved bill (A) to submitted (B), audit a submitted bill to audited (C); any other bill fails with a message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmQuery;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        String from = "submit".equals(operationKey) ? "A" : "audit".equals(operationKey) ? "B" : null;
        String to = "submit".equals(operationKey) ? "B" : "C";
        EntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> messages = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = OrmQuery.load(entityNumber, pk, 0);
            if (from == null || bill == null || !from.equals(bill.getString("billstatus"))) {
                messages.add((bill == null ? String.valueOf(pk) : bill.getString("billno")) + ": " + operationKey
                        + " is not possible in status " + (bill == null ? "none" : bill.getString("billstatus")));
            }
        }
        if (messages.isEmpty()) {
            for (Object pk : pks) {
                DB.update("UPDATE " + type.getTable() + " SET " + type.getFields().get("billstatus").column
                        + " = ? WHERE fid = ?", new ArrayList<>(Arrays.asList(to, pk)));
            }
        }
        return new OperationResult(messages);
    }
}
