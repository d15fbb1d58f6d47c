/*
 * Holds one summary row's quantities per period in insertion order: the constructor seeds a zero
 * entry for each period key, then total. initPeriods and getPeriodKey are static and also used by
 * RequireTypeSummaryEntity2, so both share one key format.
 */
package kd.mmc.mrp.common.entity.gross;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 需求类型汇总：一个物料、配置号在某需求类型（或合计）下各期间的数量。期间从起始日期所在周起共 periodCount 周：
 * 按周时键为每周周一（yyyy/M/d），按月时键为这些周跨过的月份（yyyy/M）；数量表预置各期间及合计（total）为 0
 */
public class RequireTypeSummaryEntity {

    private final Map<String, BigDecimal> qtyMap = new LinkedHashMap<>();

    /**
     * Material, configuration code and source are taken but not stored; only the period map is
     * built.
     */
    public RequireTypeSummaryEntity(boolean isWeek, int periodCount, Date periodStart, Long materialId,
            Long configuredcode, String requireSource) {
        initPeriods(qtyMap, isWeek, periodCount, periodStart);
        qtyMap.put("total", BigDecimal.ZERO);
    }

    /**
     * 预置期间键：起始日期所在周的周一起，逐周取键；按月时也取每周最后一天（周日）所在的月
     */
    static void initPeriods(Map<String, BigDecimal> qtyMap, boolean isWeek, int periodCount, Date periodStart) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(periodStart);
        for (int i = 0; i < periodCount; i++) {
            qtyMap.put(getPeriodKey(isWeek, cal.getTime()), BigDecimal.ZERO);
            Calendar lastDay = (Calendar) cal.clone();
            // (8 - DAY_OF_WEEK) % 7 days reaches the coming Sunday: Monday (2) adds 6, Sunday (1)
            // adds 0. With monthly keys a week crossing a month end adds both months; with weekly
            // keys the Sunday maps to the same Monday and the put changes nothing.
            lastDay.add(Calendar.DATE, (8 - lastDay.get(Calendar.DAY_OF_WEEK)) % 7);
            qtyMap.put(getPeriodKey(isWeek, lastDay.getTime()), BigDecimal.ZERO);
            cal.add(Calendar.WEEK_OF_YEAR, 1);
        }
    }

    /**
     * 日期所在期间的键：按周为该周周一（周日算上一周），按月为年/月
     */
    public static String getPeriodKey(boolean isWeek, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (!isWeek) {
            // Calendar months are zero-based, hence the +1; keys are not zero-padded.
            return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1);
        }
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Moves back to Monday: Wednesday (4) goes 2 days back, while Sunday uses 8 and goes 6
        // back, so Sunday belongs to the week before it.
        cal.add(Calendar.DATE, Calendar.MONDAY - (day == Calendar.SUNDAY ? 8 : day));
        return cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE);
    }

    public Map<String, BigDecimal> getQtyMap() {
        return qtyMap;
    }
}
