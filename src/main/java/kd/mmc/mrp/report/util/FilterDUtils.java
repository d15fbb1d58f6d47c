/*
 * Helpers for filtering report datasets by table-header filters. changFiledDataType rewrites one
 * field as text or as a timestamp through a reduceGroup, so the field can be compared as text.
 * getDate parses date text cut from filter expressions. HeaderFilter applies every header filter
 * item as a chain of text filters.
 */
package kd.mmc.mrp.report.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.mmc.mrp.rpt.util.RptUtils;

/**
 * 报表表头过滤工具
 */
public class FilterDUtils {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 转换数据集中一个字段的类型：转为 String 时日期按 yyyy-MM-dd HH:mm:ss 输出，
     * 以便按文本比较；转为 Timestamp 时把该文本解析回日期
     */
    public static DataSet changFiledDataType(DataSet dataSet, String field, Class<?> type) {
        final RowMeta rowMeta = dataSet.getRowMeta();
        // The field index is resolved once, outside the reduce, and only that slot of each copied
        // row is converted.
        final int index = rowMeta.getFieldIndex(field);
        return dataSet.reduceGroup(new ReduceGroupFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                List<Object[]> rows = new ArrayList<>();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Object[] arr = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < arr.length; i++) {
                        // Each field is read by name into a new array in meta order, so every
                        // output row is a full copy of its input row.
                        arr[i] = row.get(rowMeta.getFields()[i].getName());
                    }
                    arr[index] = convert(arr[index], type);
                    rows.add(arr);
                }
                return rows.iterator();
            }
        });
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            // A Date becomes text down to the second, for example a noon time ends in 12:00:00.
            // Any other value uses toString.
            return value instanceof Date ? new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) value) : value.toString();
        }
        if (type == Timestamp.class) {
            // A non-Date value is parsed from its text by getDate, so unparseable text throws
            // IllegalArgumentException.
            return new Timestamp((value instanceof Date ? (Date) value : getDate(value.toString())).getTime());
        }
        return value;
    }

    /**
     * 解析过滤条件中截取的日期文本，如 " '2024-05-03 00:00:00' "，忽略空格、引号和括号
     */
    public static Date getDate(String text) {
        // Quotes and parentheses are removed before trimming. Text longer than 10 characters is
        // read with a time part; a plain yyyy-MM-dd has exactly 10 characters and parses as
        // midnight.
        String value = text.replaceAll("['()]", "").trim();
        try {
            return new SimpleDateFormat(value.length() > 10 ? DATE_TIME_FORMAT : "yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(value, e);
        }
    }

    /**
     * 按表头过滤条件过滤数据：每个条件按文本比较
     */
    public static DataSet HeaderFilter(DataSet dataSet, FilterInfo filterInfo) {
        for (FilterItemInfo item : filterInfo.getTableHeadFilterItems()) {
            // One item can yield several expressions. They are applied in turn, so a row must pass
            // all of them to remain.
            for (String filter : RptUtils.transformTextFilters(item)) {
                dataSet = dataSet.filter(filter);
            }
        }
        return dataSet;
    }
}
