/*
 * Picks the output manager for one conversion and builds the CsvConverter around it. initConverter
 * asks the SchemaHolder for a schema by name, transaction type and list names. It then chooses
 * Writer output (CSV with one list only), per-file CSV output or Excel output, and keeps the
 * converter for the converter() getter.
 */
package hdi.edi.csv;

import hdi.edi.converter.NamedWriter;
import hdi.edi.converter.OutputFormat;
import hdi.edi.parser.TransactionType;

import java.io.File;
import java.io.Writer;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@RequiredArgsConstructor
public class CsvConversionContext {
    @Getter private CsvConverter converter;
    private final File outputFile;
    private final Writer writer;
    @NonNull private List<String> listNames;
    private final String schemaName;

    public CsvConverter initConverter(SchemaHolder schemaHolder,
                                      OutputFormat outputFormat,
                                      TransactionType transactionType) {
        var schema = schemaHolder.findSchema(schemaName, transactionType, listNames);
        OutputMgr outputMgr;
        // A non-null writer takes precedence over outputFile for every output format.
        if (writer != null) {
            // A single Writer can carry only one list, so a schema that outputs both "Main" and
            // "Lines" is rejected.
            if (schema.getListNamesForOutput().size() > 1) {
                throw new CsvConversionException("Using conversion schema %s will produce multiple files. " +
                        "You can only use a single output file schema, such as %s with a Writer.",
                        schemaName, ConversionSchema.SINGLE_FILE_SCHEMA_NAME);
            }
            if (outputFormat != OutputFormat.CSV) {
                throw new CsvConversionException("Output format %s is not supported for single output",
                        outputFormat);
            }
            outputMgr = CsvOutputMgr.createForWriters(schema,
                    List.of(new NamedWriter(schema.getListNamesForOutput().get(0), writer)));
        } else if (outputFormat == OutputFormat.CSV) {
            outputMgr = CsvOutputMgr.createForFiles(schema, outputFile);
        } else if (outputFormat == OutputFormat.EXCEL) {
            outputMgr = new ExcelOutputMgr(schema, outputFile);
        } else {
            throw new CsvConversionException("Output format %s is not supported", outputFormat);
        }
        // Constructing the converter may write header rows at once, so the output manager must be
        // ready here.
        this.converter = new CsvConverter(schema, outputMgr);
        return this.converter;
    }
}
