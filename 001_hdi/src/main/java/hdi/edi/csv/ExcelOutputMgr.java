/*
 * Writes tabular rows into a streaming Excel workbook, with one sheet per list name, and sends the
 * workbook to an output stream only on close. Rows arrive through writeRow or writeRows. The first
 * row for a list creates its sheet, named by getSheetName, and each later row is appended below
 * the last one. populateCell turns each value into a typed cell, using the schema's headers for
 * that list to decide whether a BigDecimal gets the amount format and whether a String is tried as
 * a date. Call close once, after all writes.
 */
package hdi.edi.csv;

import hdi.edi.parser.TransactionType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write Excel data.
 */
public class ExcelOutputMgr implements Closeable, OutputMgr {

	private static final Logger log = LoggerFactory.getLogger(ExcelOutputMgr.class);

	/**
	 * Output stream either from a {@link #outputFile} (constructor with {@link File}) or from the given {@link #outputStream} (constructor with {@link OutputStream}).
	 */
	private final OutputStream outputStream;
	
	/**
	 * This is an SXSSFWorkbook, which keeps only a window of recent rows in memory and flushes
	 * older rows to temporary files.
	 */
	private Workbook workbook;
	
	private ConversionSchema schema;
	
	private File outputFile = null;
	
	/**
	 * Map between list names and Excel sheets.
	 */
	private final Map<String, Sheet> sheets = new HashMap<>();
	
	/**
	 * These styles are created once per workbook in createFormats and shared by every cell, rather
	 * than being created for each cell.
	 */
	private CellStyle amountStyle, intStyle, textStyle, dateStyle;
	
	/**
	 * @param schema
	 * @param file data output file.
	 */
	@SneakyThrows(IOException.class)
	public ExcelOutputMgr(ConversionSchema schema, File file) {
		// An IOException from creating the parent directories or opening the file reaches the
		// caller undeclared, through SneakyThrows.
		try {
			FileUtils.forceMkdirParent(file);
			this.outputFile = file;
			// TRUNCATE_EXISTING makes an existing file be overwritten from its start rather than
			// appended to.
			outputStream = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			init(schema);
		} catch (IOException ex) {
			throw ex;
		}
	}
	
	public ExcelOutputMgr(ConversionSchema schema, OutputStream outputStream) {
		// The caller's stream is closed by close(), together with the workbook.
		this.outputStream = outputStream;
		init(schema);
	}
	
	private void init(ConversionSchema schema) {
		this.schema = schema;
		SXSSFWorkbook streamingWb = new SXSSFWorkbook();
		streamingWb.setCompressTempFiles(true);
		workbook = streamingWb;
		createFormats(workbook);
	}
	
	private void createFormats(Workbook workbook) {
		DataFormat format = workbook.createDataFormat();
		
		amountStyle = workbook.createCellStyle();
		amountStyle.setDataFormat(format.getFormat("#,##0.00"));
		
		intStyle = workbook.createCellStyle();
		intStyle.setDataFormat(format.getFormat("#,##0"));
		
		textStyle = workbook.createCellStyle();
		textStyle.setDataFormat(format.getFormat("@"));
		
		dateStyle = workbook.createCellStyle();
		// This uses a built-in format index rather than a pattern string, so dates show in Excel's
		// standard date display.
		dateStyle.setDataFormat((short) 14);
	}

	@Override
	public void writeRow(String listName, List<Object> row) {
		String sheetName = getSheetName(listName);

		// Sheets are keyed by list name. getSheetName's result is used only when the first row of
		// a list creates the sheet. If two list names map to the same safe sheet name, createSheet
		// rejects the second one.
		Sheet sheet = sheets.get(listName);
		if (sheet == null) {
			sheet = workbook.createSheet(sheetName);
			sheets.put(listName, sheet);
		}

		int rowI = sheet.getLastRowNum() + 1;
		Row excelRow = sheet.createRow(rowI);
		
		int columnI = 0;
		
		// The column index is the value's position in the row, so it lines up with the header
		// index that isAmount and isDate look up.
		for (Object val: row) {
			populateCell(listName, val, excelRow, columnI);
			columnI++;
		}
	}

	/**
	 * Create and populate Excel cell.
	 * 
	 * @param listName
	 * @param val
	 * @param excelRow
	 * @param columnI
	 */
	private void populateCell(String listName, Object val, Row excelRow, int columnI) {
		Cell cell = null;
		
		if (val == null) {
			// A null value still creates a blank cell, so the later columns keep their positions.
			cell = excelRow.createCell(columnI, CellType.BLANK);
			
		} else if (val instanceof Number) {
			Number number = (Number) val;
			cell = excelRow.createCell(columnI, CellType.NUMERIC);
			// Every number is stored as a double. Only Integer gets the integer format. Long
			// values, and BigDecimal values outside amount columns, keep the default style.
			cell.setCellValue(number.doubleValue());
			
			if (number instanceof BigDecimal) {
				if (isAmount(listName, columnI)) {
					cell.setCellStyle(amountStyle);
				}
			} else if (number instanceof Integer) {
				cell.setCellStyle(intStyle);
			}
			
		} else if (val instanceof Boolean) {
			Boolean boolVal = (Boolean) val;
			cell = excelRow.createCell(columnI, CellType.BOOLEAN);
			cell.setCellValue(boolVal);
		} else {
			LocalDate date;
			
			// A String becomes a date cell only when its header ends in date, datefrom or dateto
			// and it parses as an ISO yyyy-MM-dd date. Otherwise cell stays null and the text
			// branch below handles it.
			if (val instanceof String stringVal && isDate(listName, columnI) && (date = parseDate(stringVal)) != null) {
				cell = excelRow.createCell(columnI);
				cell.setCellValue(date);
				cell.setCellStyle(dateStyle);
			}
			
			if (cell == null) {
				cell = excelRow.createCell(columnI, CellType.STRING);
				cell.setCellValue(val.toString());
				// The "@" text format stops Excel from reinterpreting values such as codes with
				// leading zeros.
				cell.setCellStyle(textStyle);
			}
		}
	}
	
	private LocalDate parseDate(String stringVal) {
		if (stringVal == null) {
			return null;
		}
		
		// Any parse failure returns null, so the caller falls back to a text cell instead of
		// failing the row.
		try {
			return LocalDate.parse(stringVal);
		} catch (Exception e) {
			return null;
		}
	}
	
	private boolean isAmount(String listName, int columnI) {
		String header = getHeaderName(listName, columnI);
		
		if (header != null) {
			// The match ignores case, so a header such as "PaidAmt" becomes "paidamt" and matches
			// "amt".
			return StringUtils.endsWithAny(header.toLowerCase(), "amount", "amt");
		}
		
		return false;
	}
	
	private boolean isDate(String listName, int columnI) {
		String header = getHeaderName(listName, columnI);
		
		if (header != null) {
			return StringUtils.endsWithAny(header.toLowerCase(), "date", "datefrom", "dateto");
		}
		
		return false;
	}
	
	private String getHeaderName(String listName, int columnI) {
		List<Object> listHeaders = schema.headers().get(listName);
		
		// If a list has no headers, has fewer headers than columns, or has a non-String header,
		// the result is null, and the value gets no amount or date formatting.
		if (listHeaders != null && listHeaders.size() > columnI) {
			Object header = listHeaders.get(columnI);
			
			if (header instanceof String stringHeader) {
				return stringHeader;
			}
		}
		
		return null;
	}

	@Override
	public void writeRows(String listName, List<List<Object>> rows) {
		for (List<Object> row: rows) {
			writeRow(listName, row);
		}
	}
	
	@Override
	public void close() throws IOException {
		String fileName = outputFile != null ? outputFile.getName() : "'Output Stream'";
		log.info("Writing generated Excel data to the output file {}", fileName);
		// The workbook must be fully written before the workbook and the stream are closed. Rows
		// written after close cannot reach the output.
		workbook.write(outputStream);
		workbook.close();
		outputStream.close();
	}
	
	/**
	 * @param listName
	 * @return name of the Excel sheet based on the given list.
	 */
	private String getSheetName(String listName) {
		String sheetName = listName;
		
		// "Main" is renamed to "Claims" or "Payments" according to the transaction type. If
		// "Lines" comes first for a claim, its sheet becomes "Claims and Service Lines".
		if (StringUtils.equalsIgnoreCase(listName, "Main")) {
			sheetName = getMainListName(sheetName);
		} else if (StringUtils.equalsIgnoreCase(listName, "Lines")) {
			// Lines written before any other list get a combined sheet name
			if (sheets.isEmpty()) {
				String mainListName = getMainListName(sheetName);
				sheetName = mainListName + " and Service Lines";
			} else {
				sheetName = "Service Lines";
			}
		}
		
		// createSafeSheetName replaces characters Excel forbids and shortens names to Excel's
		// 31-character limit.
		return WorkbookUtil.createSafeSheetName(sheetName);
	}

	/**
	 * @param sheetName
	 * @return name of the main Excel sheet based on the transactionType in use.
	 */
	private String getMainListName(String sheetName) {
		// Any transaction type that is neither a claim nor PAYMENT keeps the given name unchanged.
		TransactionType tran = schema.transactionTypeInUse();
		
		if (tran.isClaim()) {
			sheetName = "Claims";
		} else if (tran == TransactionType.PAYMENT) {
			sheetName = "Payments";
		}
		return sheetName;
	}

	public ConversionSchema schema() {
		return schema;
	}
}
