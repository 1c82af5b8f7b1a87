/*
 * Checks that the EDI converter's CSV and Excel output, driven by named conversion schemas, gives
 * the expected files, columns and rows. Each test builds a converter with converter(), converts a
 * sample from EDI_DIR either into the per-test temporary directory or to a string, and reads the
 * result back as rows of strings with parseCsv or sheetRows. Row 0 of every parsed table is the
 * header. column() finds a column by header name and returns its data rows, so the assertions do
 * not depend on column order.
 */
package hdi.edi.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.csv.CsvConversionException;
import hdi.edi.csv.SchemaHolder;
import hdi.edi.parser.TransactionType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdiFileConverterCsvTest {
  /**
   * Relative path, so the tests must run with the module directory as the working directory.
   */
  private static final File EDI_DIR = new File("src/test/resources/edi");

  @TempDir
  Path dir;

  @Test
  void defaultSchemaWritesMainAndLinesFilesAndExcelHasTheSameRows() throws Exception {
    // The default schema for an 837P file writes two CSVs, 837p.csv with one row per claim and
    // 837p-Lines.csv with one row per service line.
    converter(OutputFormat.CSV, "default").convertFile(edi("837p"), dir.toFile());
    List<List<String>> claims = readCsv(dir.resolve("837p.csv"));
    List<List<String>> lines = readCsv(dir.resolve("837p-Lines.csv"));
    assertEquals(List.of("PCN1001", "PCN1002"), column(claims, "PatientControlNumber"));
    // The expected values are taken as the sample file yields them: "LINE0001"/"LINE0002" for the
    // first claim's lines, "1"/"2" for the second's.
    assertEquals(List.of("LINE0001", "LINE0002", "1", "2"), column(lines, "LineControlNumber"));
    List<String> claimIds = column(claims, "Id");
    // The lines file carries its claim's Id, which links a line to its claim row; here the first
    // claim owns the first two lines and the second claim owns the last two.
    assertEquals(List.of(claimIds.get(0), claimIds.get(0), claimIds.get(1), claimIds.get(1)), column(lines, "Id"));

    converter(OutputFormat.CSV, "two-files").convertFile(edi("835"), dir.toFile());
    List<List<String>> payments = readCsv(dir.resolve("835.csv"));
    assertEquals(List.of("PTACCT001", "PTACCT002"), column(payments, "PatientControlNumber"));
    assertEquals("GRP7788", column(payments, "OtherClaimRelatedId1Identification").get(0));
    // Five rows are the header plus one row per service line of the 835 sample.
    assertEquals(5, readCsv(dir.resolve("835-Lines.csv")).size());

    // Excel output with the same schema goes to 837p.xlsx in the same directory, with one sheet
    // per CSV file.
    converter(OutputFormat.EXCEL, "default").convertFile(edi("837p"), dir.toFile());
    try (var workbook = new XSSFWorkbook(dir.resolve("837p.xlsx").toFile())) {
      assertEquals(2, workbook.getNumberOfSheets());
      // The sheet's header row must equal the CSV header exactly, so both formats share column
      // names and order.
      assertEquals(claims.get(0), sheetRows(workbook.getSheet("Claims")).get(0));
      assertEquals(List.of("PCN1001", "PCN1002"), column(sheetRows(workbook.getSheet("Claims")), "PatientControlNumber"));
      List<List<String>> sheetLines = sheetRows(workbook.getSheet("Service Lines"));
      assertEquals(lines.get(0), sheetLines.get(0));
      assertEquals(column(lines, "LineControlNumber"), column(sheetLines, "LineControlNumber"));
    }
  }

  @Test
  void singleFileSchemasWriteOneCsv() throws Exception {
    // a line-level initial treatment date (DTP*454) added to the first line of the first claim
    Path ediFile = dir.resolve("837p.edi");
    // String.replace changes every match; the dates expected below show the sample has only one
    // such DTP*472, on the first line of the first claim.
    Files.writeString(ediFile, Files.readString(edi("837p").toPath())
        .replace("DTP*472*D8*20240110~", "DTP*472*D8*20240110~DTP*454*D8*20240109~"));
    List<List<String>> rows = parseCsv(converter(OutputFormat.CSV, "single-file").convertFileToString(ediFile.toFile()));
    // One header row plus one row per service line; claim values repeat on each line row or stay
    // blank, depending on the field.
    assertEquals(5, rows.size());
    // ChargeAmount is filled only on the first row of each claim and left blank on that claim's
    // later rows.
    assertEquals(List.of("250", "", "180.5", ""), column(rows, "ChargeAmount"));
    assertEquals(List.of("PCN1001", "PCN1001", "PCN1002", "PCN1002"), column(rows, "PatientControlNumber"));
    assertEquals(List.of("LINE0001", "LINE0002", "1", "2"), column(rows, "LineControlNumber"));
    // The D8 date 20240109 comes out in ISO form as 2024-01-09, and only on the line that has the
    // DTP*454.
    assertEquals(List.of("2024-01-09", "", "", ""), column(rows, "LineInitialTreatmentDate"));

    rows = parseCsv(converter(OutputFormat.CSV, "key-fields").convertFileToString(edi("835")));
    var keyFields = SchemaHolder.loadSchemas().findSchema("key-fields", TransactionType.PAYMENT).includedFields();
    // The header is compared as a set with the schema's includedFields, so column order is not
    // checked and duplicate names would collapse.
    assertEquals(keyFields, new HashSet<>(rows.get(0)));
    assertEquals(5, rows.size());

    // 834: single file is the default, one row per member coverage
    converter(OutputFormat.CSV, "default").convertFile(edi("834"), dir.toFile());
    // Only 834.csv is added next to the 837p.edi written above, so the 834 default schema writes
    // no lines file.
    assertEquals(List.of("834.csv", "837p.edi"), Arrays.stream(dir.toFile().list()).sorted().toList());
    rows = readCsv(dir.resolve("834.csv"));
    // Member fields appear only on the first coverage row of each member, while coverage codes
    // fill every row.
    assertEquals(List.of("JOHN", "", "EMMA", ""), column(rows, "MemberFirstName"));
    assertEquals(List.of("HLT", "DEN", "HLT", "DEN"), column(rows, "HealthCoverageInsuranceLineCode"));
    List<String> ids = column(rows, "Id");
    // Ids repeat for the two coverage rows of the same member, which links rows 1–2 and rows 3–4.
    assertEquals(List.of(ids.get(0), ids.get(0), ids.get(2), ids.get(2)), ids);
  }

  @Test
  void transactionFilterCustomSchemaFileAndExcelWithoutFile() throws Exception {
    // The 837P file holds no PAYMENT transaction, so the filter leaves nothing to write and the
    // directory stays empty.
    converter(OutputFormat.CSV, "default").transactionTypeFilter(TransactionType.PAYMENT)
        .convertFile(edi("837p"), dir.toFile());
    assertEquals(0, dir.toFile().list().length);

    Path schemaFile = dir.resolve("my.yaml");
    // The inline schema uses "|" as separator, keeps two claim fields and marks the Lines list as
    // not output, so only one table comes back.
    Files.writeString(schemaFile, """
        - name: default
          transactionTypes: ["837P"]
          separator: "|"
          includedFields: [PatientControlNumber, ChargeAmount]
          listSchemas: [{names: [Lines], strategy: ROWS, output: false}]
        """);
    String csv = converter(OutputFormat.CSV, "default").csvConversionSchemaFileName(schemaFile.toString())
        .convertFileToString(edi("837p"));
    // Rows are joined by the platform line separator with no trailing one, and 180.5 prints
    // without a trailing zero.
    assertEquals(String.join(System.lineSeparator(), "PatientControlNumber|ChargeAmount", "PCN1001|250", "PCN1002|180.5"), csv);
    // no schema name means "default"
    assertEquals("default", SchemaHolder.loadSchemas(schemaFile.toString()).findSchema(null, TransactionType.PROF).name());

    // Excel needs an output file; converting to a string must fail with CsvConversionException.
    var e = assertThrows(CsvConversionException.class,
        () -> converter(OutputFormat.EXCEL, "default").convertFileToString(edi("837p")));
    assertTrue(e.getMessage().contains("You must provide output file when converting to Excel"));
  }

  /** Configured as CliMain configures it for CSV and Excel. */
  private static EdiFileConverter converter(OutputFormat format, String schemaName) {
    // Split mode is on for every converter these tests build.
    return new EdiFileConverter(format).isSplitMode(true).csvConversionSchemaName(schemaName);
  }

  private static File edi(String name) {
    return new File(EDI_DIR, name + ".edi");
  }

  private static List<List<String>> readCsv(Path file) throws Exception {
    return parseCsv(Files.readString(file));
  }

  private static List<List<String>> parseCsv(String csv) {
    List<List<String>> rows = new ArrayList<>();
    // \R matches both \n and \r\n. split drops trailing empty strings, so a final line break adds
    // no empty row. The limit -1 on the inner split keeps trailing empty fields, so a blank last
    // column still counts. Each field loses one leading and one trailing quote, and doubled quotes
    // become one; "\"a,b\"" gives a,b.
    for (String line : csv.split("\\R")) {
      // split on commas outside quotes
      rows.add(Arrays.stream(line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1))
          .map(v -> v.replaceAll("^\"|\"$", "").replace("\"\"", "\"")).toList());
    }
    return rows;
  }

  private static List<List<String>> sheetRows(Sheet sheet) {
    // DataFormatter returns each cell as the text it would display, so numeric cells compare as
    // strings with the CSV values.
    var formatter = new DataFormatter();
    List<List<String>> rows = new ArrayList<>();
    for (Row row : sheet) {
      List<String> values = new ArrayList<>();
      // getLastCellNum is one past the last cell index, so the loop covers each column up to the
      // last cell of the row.
      for (int i = 0; i < row.getLastCellNum(); i++) {
        values.add(formatter.formatCellValue(row.getCell(i)));
      }
      rows.add(values);
    }
    return rows;
  }

  /** The values of the named column in the data rows. */
  private static List<String> column(List<List<String>> rows, String name) {
    // Looks the name up in the header row; a missing column fails the test with the column name as
    // message.
    int i = rows.get(0).indexOf(name);
    assertTrue(i >= 0, name);
    // subList skips the header, so index 0 of the result is the first data row.
    return rows.subList(1, rows.size()).stream().map(row -> row.get(i)).toList();
  }
}
