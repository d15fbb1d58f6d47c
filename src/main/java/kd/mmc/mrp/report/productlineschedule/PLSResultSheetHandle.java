/*
 * Parses an imported production-line schedule sheet row by row into PlsResultEntity objects and
 * collects validation messages per row. The import framework passes each row to handleRow. Row 2
 * is the header: its cell texts are matched against the localized display names of the twelve
 * template fields to learn each column index. Later rows are parsed through checkData using those
 * indexes. If a required column is missing from the header, every later row is ignored and only
 * the header error is reported. Along the way the handler gathers organization, material, resource
 * and source-type numbers, which callers read through the getters.
 */
package kd.mmc.mrp.report.productlineschedule;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;
import kd.mmc.mrp.rpt.entity.PlsResultEntity;

/**
 * All state is held per instance and only grows across handleRow calls, so one handler serves one
 * sheet.
 */
public class PLSResultSheetHandle extends SheetHandler {

	/**
	 * 模板字段
	 */
	private static String[] FIELDS = new String[] { "source_order_billno", "source_order_type", "materiel_code",
			"workcentre", "pls_date", "workshift", "workstarttime", "workendtime", "work_pls_qty",
			"production_order", "status", "production_org" };

	/**
	 * 行数据实体
	 */
	private List<PlsResultEntity> result = new LinkedList<>();

	/**
	 * 处理行错误信息
	 */
	private Map<Integer, Object[]> errorMsgs = new HashMap<>();

	/**
	 * 原始字段信息
	 */
	private List<FieldProperty> fieldPropertys;

	/**
	 * 是否含必录字段
	 */
	private boolean hasMustColumns = true;

	/**
	 * 源单、单据类型
	 */
	private Set<String> sourceOrderTypeNumbers = new HashSet<>(4);

	/**
	 * 物料编码，按组织分类
	 */
	private Map<String, Set<String>> orgToMaterielNumberMap = new HashMap<>();

	/**
	 * 资源编码，按组织分类
	 */
	private Map<String, Set<String>> orgToWorkcentreNumberMap = new HashMap<>();

	/**
	 * 生产组织编码
	 */
	private Set<String> orgNumbers = new HashSet<>();

	/**
	 * Rows numbered below 2 pass both checks without effect. The header check must come first,
	 * because it fills the column indexes that checkData reads.
	 */
	@Override
	public void handleRow(ParsedRow parsedRow) {
		if (parsedRow.getRowNum() == 2) {// 第二行校验字段是否是模板字段
			checkIsTempField(parsedRow);
		}
		/**
		 * 存在非法字段时,跳过后面字段校验,最后直接返回错误信息
		 */
		if (!hasMustColumns) {
			return;
		}
		if (parsedRow.getRowNum() > 2) {
			checkData(parsedRow);
		}
	}

	/**
	 * 
	 * 校验行数据，包括是否空行，必录信息，格式是否正确,并且保存行数据实体，数据来源于源数据
	 * 
	 * @param parsedRow
	 */
	private void checkData(ParsedRow parsedRow) {
		// A row whose cells are all blank is skipped, with no entity and no error.
		boolean isEmptyRow = isEmptyRow(parsedRow);// 是否空行
		if (isEmptyRow) {
			return;
		}
		Map<Integer, String> data = parsedRow.getData();
		int index = parsedRow.getRowNum(); // 行号
		PlsResultEntity entity = new PlsResultEntity();
		// Each field is handled in its own try block, so one bad cell records an error and the
		// loop moves on. A single row can therefore collect several messages.
		OUTER: for (FieldProperty item : getFieldPropertys()) {
			String value = data.get(item.getIndex());
			String number = item.getNumber();
			try {
				if (item.getMustInput() && StringUtils.isBlank(value)) {
					throw new KDBizException(ResManager.loadKDString("数据未填写。", "PLSResultSheetHandle_0", "mmc-mrp-report"));
				} else if (item.getMustInput() && StringUtils.isNotBlank(value)) {
					switch (number) {
					case "pls_date":
						// Both patterns are tried with strict parsing, so an impossible day such
						// as the 30th of February fails both and raises the date error.
						Date date = stringToDate(value, new String[] { "yyyy-MM-dd", "yyyy/MM/dd" });
						if (date == null) {
							throw new KDBizException(ResManager.loadKDString("日期格式错误。", "PLSResultSheetHandle_1", "mmc-mrp-report"));
						}
						entity.setPlsdate(date);
						continue OUTER;
					case "workstarttime":
						Integer workstarttime = stringToTime(value);
						entity.setWorkStartTime(workstarttime);
						continue OUTER;
					case "workendtime":
						Integer workendtime = stringToTime(value);
						entity.setWorkEndTime(workendtime);
						continue OUTER;
					case "work_pls_qty":
						BigDecimal plsqty = stringToBigDecimal(value);
						// Zero and negative quantities are rejected here; non-numeric text has
						// already failed inside stringToBigDecimal.
						if (plsqty.compareTo(BigDecimal.ZERO) <= 0) {
							throw new KDBizException(ResManager.loadKDString("必须大于0。", "PLSResultSheetHandle_2", "mmc-mrp-report"));
						}
						entity.setWorkPlsQty(plsqty);
						continue OUTER;
					default:
						setEntityProperties(entity, number, value);
						continue OUTER;
					}
				} else { // 非必填字段
					if (StringUtils.equals("status", number)) {
						// A blank or unrecognized status becomes A, so the status is always set.
						value = stringToStatus(value);
						entity.setStatus(value);
						continue;
					}
					if (StringUtils.equals("production_order", number)) {
						// A blank cell becomes 0 and passes the range check. Text that is not an
						// integer raises the format error instead of the range error.
						Integer order = stringToInt(value);
						if (order >= 0 && order <= 999) {
							entity.setProductionOrder(order);
							continue;
						}
						throw new KDBizException(
								ResManager.loadKDString("生产顺序必须在0到999之间。", "PLSResultSheetHandle_3", "mmc-mrp-report"));
					}
					setEntityProperties(entity, number, value);
				}
			} catch (KDBizException e) {
				// Messages are grouped by row number. Once 100 rows hold messages, the first new
				// failing row adds one marker entry under key 1000001, holding an ellipsis and a
				// count of 0. Errors from any further new rows are dropped because errorMsgInfo
				// stays null, while rows already in the map keep accumulating. A header error also
				// counts toward the 100.
				Object[] errorMsgInfo = errorMsgs.get(index);
				int size = errorMsgs.size();
				if (errorMsgInfo == null && size < 100) { // 如果实在太多错误信息，造成浏览器压力，此处截取前100个
					errorMsgInfo = new Object[2];
					errorMsgs.put(index, errorMsgInfo);
				} else if (errorMsgInfo == null && size >= 100) {
					errorMsgs.computeIfAbsent(1000001, f -> new Object[] { new StringBuilder("..."), 0 });
				}
				if (errorMsgInfo != null) {
					// A row's first message starts with a heading showing index + 1, so parsed row
					// 5 is reported as row 6. Each failing field then adds its name and the
					// exception text on its own line.
					StringBuilder errorMsg =
							errorMsgInfo[0] == null ? new StringBuilder(String.format(
									ResManager.loadKDString("第%s行错误信息", "PLSResultSheetHandle_4", "mmc-mrp-report"), index + 1)) : (StringBuilder) errorMsgInfo[0];
					errorMsg.append(String.format("%s%s\n", item.getName(), e.getMessage()));
					// Slot 1 counts this row's failing fields; for example, two bad cells leave 2.
					int errorCount = errorMsgInfo[1] == null ? 0 : (int) errorMsgInfo[1];
					errorMsgInfo[0] = errorMsg;
					errorMsgInfo[1] = ++errorCount;
				}
			}
		}
		// This check runs after the loop, so a B row is dropped even if its other cells failed,
		// and any messages already recorded for it stay. Rows with errors that are not B are still
		// added to result below.
		if (StringUtils.equals("B", entity.getStatus())) {  // 已推单的数据，不导入（不给提示）
			return;
		}
		// Lookup numbers are gathered only for rows that are kept.
		setMetaDataNumber(entity);
		entity.setRowNum(index);
		result.add(entity);

	}

	private void setEntityProperties(PlsResultEntity entity, String number, String value) {
		switch (number) {
		case "source_order_billno":
			entity.setSourceOrderBillNo(value);
			break;
		case "source_order_type":
			entity.setSourceOrderType(value);
			break;
		case "materiel_code":
			entity.setMaterielCode(value);
			break;
		case "workcentre":
			entity.setWorkcentre(value);
			break;
		case "workshift":
			entity.setWorkShift(value);
			break;
		case "production_org":
			entity.setProductionOrg(value);
			break;
		}
	}

	/**
	 * A blank production org is still used as the key in both maps, so codes from such rows are
	 * grouped together, but it is not added to orgNumbers. Duplicate codes collapse within each
	 * set.
	 */
	private void setMetaDataNumber(PlsResultEntity entity) {
		String productionOrg = entity.getProductionOrg();
		if (StringUtils.isNotBlank(productionOrg)) {
			orgNumbers.add(productionOrg);
		}
		if (StringUtils.isNotBlank(entity.getMaterielCode())) {
			Set<String> meterielCodeSet = orgToMaterielNumberMap.getOrDefault(productionOrg, new HashSet<>());
			meterielCodeSet.add(entity.getMaterielCode());
			orgToMaterielNumberMap.put(productionOrg, meterielCodeSet);
		}
		if (StringUtils.isNotBlank(entity.getSourceOrderType())) {
			sourceOrderTypeNumbers.add(entity.getSourceOrderType());
		}
		if (StringUtils.isNotBlank(entity.getWorkcentre())) {
			Set<String> workcentreCodeSet = orgToWorkcentreNumberMap.getOrDefault(productionOrg, new HashSet<>());
			workcentreCodeSet.add(entity.getWorkcentre());
			orgToWorkcentreNumberMap.put(productionOrg, workcentreCodeSet);
		}

	}
	
	/**
	 * Returns true for a missing or empty cell map, or when every cell is blank or whitespace.
	 */
	private boolean isEmptyRow(ParsedRow parsedRow) {
		Map<Integer, String> row = parsedRow.getData();
		if (null == row || row.isEmpty()) {
			return true;
		}
		boolean isEmptyRow = true;
		Collection<String> values = row.values();
		for (String value : values) {
			if (StringUtils.isNotBlank(value)) {
				isEmptyRow = false;
			}
		}
		return isEmptyRow;
	}

	/**
	 * 将导入的排程状态，转换为代码中字段值
	 * 
	 * @param value
	 * @return
	 */
	private String stringToStatus(String value) {
		// The localized labels are compared exactly, so a label with extra spaces or in another
		// language maps to A.
		if (StringUtils.isBlank(value) || StringUtils.equals(ResManager.loadKDString("未推单", "PLSResultSheetHandle_5", "mmc-mrp-report"), value)) {
			return "A";
		}
		if (StringUtils.equals(ResManager.loadKDString("已推单", "PLSResultSheetHandle_6", "mmc-mrp-report"), value)) {
			return "B";
		}
		return "A";
	}

	/**
	 * 转换为int类型，如果为空值，返回0. 如果不是数值，抛出错误。
	 * 
	 * @param value
	 * @return
	 */
	private Integer stringToInt(String value) {
		if (StringUtils.isBlank(value)) {
			return 0;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {// 抛出数值格式错误
			throw new KDBizException(ResManager.loadKDString("数值格式错误。", "PLSResultSheetHandle_7", "mmc-mrp-report"));
		}
	}

	private BigDecimal stringToBigDecimal(String value) {
		try {
			// Called only with non-blank text. BigDecimal also accepts exponent forms such as 1E2.
			return new BigDecimal(value);
		} catch (NumberFormatException e) {// 抛出数值格式错误
			throw new KDBizException(ResManager.loadKDString("数值格式错误。", "PLSResultSheetHandle_7", "mmc-mrp-report"));
		}
	}

	/**
	 * 将 时：分：秒，转换成int值，便于计算及存储
	 * 
	 * @param value
	 * @return
	 */
	public static Integer stringToTime(String value) {
		if (StringUtils.isBlank(value)) {
			throw new KDBizException(ResManager.loadKDString("时间格式错误。", "PLSResultSheetHandle_8", "mmc-mrp-report"));
		}
		// The pattern accepts hours 0 to 23 and minutes or seconds 0 to 59, each with one or two
		// digits, followed by one or two colon parts. So 8:30 and 23:59:59 pass, while 8 or 24:00
		// fail.
		boolean isMatch = Pattern.matches("^(?:[01]{0,1}\\d|2[0-3])(?::[0-5]{0,1}\\d){1,2}$", value);
		if (!isMatch) {
			throw new KDBizException(ResManager.loadKDString("时间格式错误。", "PLSResultSheetHandle_8", "mmc-mrp-report"));
		}
		Integer second = null;
		String[] times = value.split(":");
		// The pattern allows only two or three parts, so second is always set. For example, 8:30
		// gives 8*3600 + 30*60 = 30600, and 23:59:59 gives 86399.
		if (times.length == 2) {
			second = (Integer.parseInt(times[0]) * (3600)) + (Integer.parseInt(times[1]) * 60);
		}
		if (times.length == 3) {
			second = (Integer.parseInt(times[0]) * (3600)) + (Integer.parseInt(times[1]) * 60)
					+ Integer.parseInt(times[2]);
		}
		return second;
	}

	/**
	 * 根据传入的日期格式化类型解析日期字符串
	 * 
	 * @param value
	 * @param formats
	 * @return
	 */
	private Date stringToDate(String value, String[] formats) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat[] dateFormats = getDateFormats(formats);
		// The formats are tried in order, and the first one that parses wins. Parsing is strict,
		// so out-of-range values such as month 13 fail instead of rolling over.
		for (int i = 0; i < dateFormats.length; i++) {
			try {
				dateFormats[i].setLenient(false);
				return dateFormats[i].parse(value);
			} catch (ParseException e) {// 解析失败,尝试下一个格式
			}
		}
		return null;
	}

	/**
	 * 获取日期格式化对象
	 * 
	 * @param formats
	 * @return
	 */
	private SimpleDateFormat[] getDateFormats(String[] formats) {
		SimpleDateFormat[] simpleDateFormats = null;
		// A null or empty format list falls back to four patterns, with and without time;
		// checkData always passes its own two.
		if (formats == null || formats.length == 0) {
			simpleDateFormats = new SimpleDateFormat[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
					new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
					new SimpleDateFormat("yyyy/MM/dd") };
		} else {
			simpleDateFormats = new SimpleDateFormat[formats.length];
			for (int i = 0; i < formats.length; i++) {
				simpleDateFormats[i] = new SimpleDateFormat(formats[i]);
			}
		}
		return simpleDateFormats;
	}

	/**
	 * 
	 * 校验是不是模板字段，缺少必录字段时，后续字段跳过校验
	 * 
	 * @param parsedRow
	 */
	private void checkIsTempField(ParsedRow parsedRow) {
		StringBuilder errorMsg = null;
		for (FieldProperty item : getFieldPropertys()) {
			Map<Integer, String> data = parsedRow.getData();
			// Header cells are trimmed before being compared with the display name, and the first
			// matching column wins.
			for (Map.Entry<Integer, String> entry : data.entrySet()) {
				String header = entry.getValue();
				Integer index = entry.getKey();
				String name = StringUtils.isBlank(header) ? "" : header.trim();
				if (StringUtils.equals(name, item.getName())) {
					item.setIndex(index);
					break;
				}
			}
			// A missing optional column leaves its index null. Only missing required columns are
			// reported, each followed by a separator and a newline.
			if (item.getMustInput() && item.getIndex() == null) {
				if (errorMsg == null) {
					errorMsg = new StringBuilder(ResManager.loadKDString("请按导出模板导入,缺少必录字段:", "PLSResultSheetHandle_9", "mmc-mrp-report"));
				}
				errorMsg.append(item.getName()).append("、\n");
			}
		}
		if (errorMsg != null) {
			// Replaces the last separator with a full stop, keeping the final newline.
			errorMsg.replace(errorMsg.length() - 2, errorMsg.length() - 1, "。");
			Object[] errorMsgInfo = { errorMsg, 1 };
			errorMsgs.put(parsedRow.getRowNum(), errorMsgInfo);
			// With this flag false, handleRow returns before any data row is checked, including
			// later calls for the header row itself.
			hasMustColumns = false;
		}
	}

	/**
	 * 获取模板字段信息（必录\中文名等）
	 * 
	 * @return
	 */
	private List<FieldProperty> getFieldPropertys() {
		// Metadata is read once and cached; an empty list triggers a rebuild just like null.
		// setFieldPropertys can supply the list beforehand.
		if (fieldPropertys != null && !fieldPropertys.isEmpty()) {
			return fieldPropertys;
		}
		BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType("mrp_pls_result");
		List<FieldProperty> properties = new ArrayList<>(FIELDS.length);
		for (String field : FIELDS) {
			FieldProperty property = new FieldProperty();
			DynamicProperty dynamicProperty = type.getProperty(field);
			property.setNumber(field);
			// Header matching uses this localized display name, so the sheet's header must match
			// the names in the current language.
			property.setName(dynamicProperty.getDisplayName().getLocaleValue());
			property.setAlias(dynamicProperty.getAlias());
			boolean mustInput = isMustInput(dynamicProperty);
			property.setMustInput(mustInput);
			properties.add(property);
		}
		fieldPropertys = properties;
		return fieldPropertys;
	}

	/**
	 * Property types other than the three checked here count as optional.
	 */
	public boolean isMustInput(DynamicProperty dynamicProperty) {
		boolean mustInput = false;
		if (dynamicProperty instanceof BasedataProp) {
			mustInput = ((BasedataProp) dynamicProperty).isMustInput();
		} else if (dynamicProperty instanceof FieldProp) {
			mustInput = ((FieldProp) dynamicProperty).isMustInput();
		} else if (dynamicProperty instanceof MulBasedataProp) {
			mustInput = ((MulBasedataProp) dynamicProperty).isMustInput();
		}
		return mustInput;
	}

	public List<PlsResultEntity> getResult() {
		return result;
	}

	public void setResult(List<PlsResultEntity> result) {
		this.result = result;
	}

	public void setFieldPropertys(List<FieldProperty> fieldPropertys) {
		this.fieldPropertys = fieldPropertys;
	}

	/**
	 * Each entry maps a row number to a pair: slot 0 holds the StringBuilder message and slot 1
	 * the error count. These getters return the live collections the handler fills.
	 */
	public Map<Integer, Object[]> getErrorMsgs() {
		return errorMsgs;
	}

	public Map<String, Set<String>> getOrgToMaterielNumberMap() {
		return orgToMaterielNumberMap;
	}

	public Map<String, Set<String>> getOrgToWorkcentreNumberMap() {
		return orgToWorkcentreNumberMap;
	}

	public Set<String> getOrgNumbers() {
		return orgNumbers;
	}

	public Set<String> getSourceOrderTypeNumbers() {
		return sourceOrderTypeNumbers;
	}

}
