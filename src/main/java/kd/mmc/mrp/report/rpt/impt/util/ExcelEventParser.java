/*
 * Reads the first worksheet of an xlsx package through POI's SAX event model and forwards each row
 * start, cell and row end to a FctSheetContentHandler. setHandler must be called before parse. The
 * caller owns the input stream and must close it. The package is always reverted after parsing, so
 * nothing is ever written back.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 以事件（SAX）方式读取xlsx的第一个工作表，逐行交给FctSheetContentHandler处理。
 */
public class ExcelEventParser {

	/**
	 * 文件流，由调用方关闭
	 */
	private final InputStream in;
	private FctSheetContentHandler handler;

	public ExcelEventParser(InputStream in) {
		this.in = in;
	}

	public ExcelEventParser setHandler(FctSheetContentHandler handler) {
		this.handler = handler;
		return this;
	}

	/**
	 * 解析第一个工作表
	 */
	public void parse() throws Exception {
		OPCPackage pkg = OPCPackage.open(in, false);
		try {
			XSSFReader reader = new XSSFReader(pkg);
			ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
			XMLReader parser = XMLHelper.newXMLReader();
			parser.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(), strings,
					new XSSFSheetXMLHandler.SheetContentsHandler() {
						@Override
						public void startRow(int rowNum) {
							handler.startRow(rowNum);
						}

						@Override
						public void endRow(int rowNum) {
							// 行尾的空单元格不在文件中，按表头补""
							while (!handler.rows.isEmpty() && handler.colNames != null
									&& handler.rows.size() < handler.colNames.size()) {
								handler.rows.add("");
							}
							handler.endRow(rowNum);
						}

						@Override
						public void cell(String cellReference, String formattedValue, XSSFComment comment) {
							handler.cell(cellReference, formattedValue, comment);
						}
					}, new DataFormatter(), false));
			Iterator<InputStream> sheets = reader.getSheetsData();
			// Only the first sheet in workbook order is read and later sheets are ignored. A
			// package with no sheet parses nothing and calls no handler method.
			if (sheets.hasNext()) {
				try (InputStream sheet = sheets.next()) {
					parser.parse(new InputSource(sheet));
				}
			}
		} finally {
			// 只读打开，放弃而不回写
			pkg.revert();
		}
	}
}
