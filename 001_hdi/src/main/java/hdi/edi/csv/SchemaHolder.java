package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import hdi.edi.parser.TransactionType;
import hdi.model.claim.Claim;
import hdi.model.coverage.MemberCoverage;
import hdi.util.SchemaFileFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Slf4j
@ToString
public class SchemaHolder {

  public static final String DEFAULT_SCHEMA_FILE_NAME = "csv_conversion.yaml";
  public static final String CONFIG_DIR = "conf";
  public static final String APP_HOME_ENV = "APP_HOME";
  public static final String CONF_DIR_ENV = "EDI_CONVERT_CONF_DIR";
  public static final String SCHEMA_FILE_ENV = "CSV_SCHEMA_FILE";
  @Getter
  @Accessors(fluent = true)
  private File schemaFile;
  private List<ConversionSchema> schemas = new ArrayList<>();

  private ConversionSchema findSchemaAndPrep(TransactionType transactionType, String name) {
    var matchedSchema = findSchemaWithoutPrep(transactionType, name);
    return prepSchema(matchedSchema, transactionType);
  }

  private ConversionSchema findSchemaWithoutPrep(TransactionType transactionType, String name) {

    // DENTAL is looked up under PROF, so schema files need no separate dental entries; the
    // original type is still used for header and field preparation.
    if (transactionType == TransactionType.DENTAL) transactionType = TransactionType.PROF;

    if (name == null) name = ConversionSchema.DEFAULT_SCHEMA_NAME;

    ConversionSchema matchedSchema = findLastMatchingSchemaOrNull(transactionType, name);

    if (matchedSchema == null) {
      throw new CsvConversionException("Didn't find CSV schema for transaction type %s and name %s in %s",
                                       transactionType.ediCode(),
                                       name,
                                       schemaFile.getAbsolutePath());
    }

    // Changes to schema should not be committed, i.e. if we load schema from file we have to work on copy of it.
    matchedSchema = new ConversionSchema(matchedSchema);
    inheritFromBase(matchedSchema, transactionType);

    return matchedSchema;
  }

  @Nullable
  private ConversionSchema findLastMatchingSchemaOrNull(TransactionType transactionType, String name) {
    ConversionSchema matchedSchema = null;
    for (ConversionSchema schema : schemas) {
      // Keeps scanning after a match, so when several schemas share a type and name, the one
      // declared last in the file wins.
      if (schema.matchesTransactionType(transactionType) && schema.matchesName(name)) matchedSchema = schema;
    }
    return matchedSchema;
  }

  public boolean hasSchema(String schemaName) {
    for (ConversionSchema schema : schemas) {
      // Matches by name for any transaction type.
      if (schema.matchesName(schemaName)) return true;
    }
    return false;
  }

  public String findOrgSchemaName(String org, String schemaName, TransactionType transactionType) {
    // Org-specific schemas are named "org-schemaName", e.g. org "acme" and schema "default" give
    // "acme-default".
    String orgSchemaName = org + "-" + schemaName;
    if (transactionType == TransactionType.DENTAL) transactionType = TransactionType.PROF;
    ConversionSchema schema = findLastMatchingSchemaOrNull(transactionType, orgSchemaName);
    // Returns the matched schema's own name, or null when no org variant exists for this
    // transaction type.
    return (schema != null) ? schema.name() : null;
  }

  private ConversionSchema prepSchema(ConversionSchema sourceSchema, TransactionType transactionType) {
    // The header object depends on the real transaction type, so DENTAL gets a ClaimCsv built for
    // DENTAL.
    sourceSchema.headerObject(getObjectForHeader(transactionType));
    sourceSchema.excludedFields().addAll(IncludedExcludedFields.getExcludedFields(transactionType));
    IncludedExcludedFields.populateObjectSchemas(sourceSchema, transactionType);
    sourceSchema.transactionTypeInUse(transactionType);

    return sourceSchema;
  }

  private void inheritFromBase(ConversionSchema schema, TransactionType transactionType) {

    if (schema.baseName() != null) {
      // Recursive and resolved with the same (DENTAL-mapped) type; a base chain that loops back on
      // itself never terminates.
      ConversionSchema baseSchema = findSchemaWithoutPrep(transactionType, schema.baseName());
      schema.mergeFromBaseSchema(baseSchema);
    }
  }

  public ConversionSchema findSchema(TransactionType transactionType) {
    return findSchema("default", transactionType);
  }

  public ConversionSchema findSchema(String schemaName, TransactionType transactionType) {
    return findSchema(schemaName, transactionType, List.of());
  }

  public ConversionSchema findSchema(String schemaName,
                                     TransactionType transactionType,
                                     List<String> listNamesAsRows) {
    var schema = findSchemaAndPrep(transactionType, schemaName);

    // Both null and an empty list skip row expansion, yet the original argument, possibly null, is
    // still passed to initMeta.
    if (listNamesAsRows != null && !listNamesAsRows.isEmpty()) {

      for (String listName : listNamesAsRows) {
        // A list requested as rows always gets a new ROWS schema appended, carrying over repeat
        // settings from any existing schema of that name; the existing one stays in the list too.
        var newListSchema = new ListConversionSchema(listName, ListConversionStrategy.ROWS);
        ListConversionSchema existingListSchema = schema.getListSchema(listName);
        if (existingListSchema != null) {
          newListSchema.setRepeatFields(existingListSchema.repeatFields());
          newListSchema.repeatEachRow().addAll(existingListSchema.repeatEachRow());
        }

        schema.listSchemas().add(newListSchema);
      }
    }

    schema.initMeta(listNamesAsRows);
    return schema;
  }

  private Object getObjectForHeader(TransactionType transactionType) {
    Object header;
    switch (transactionType) {
      case PAYMENT:
        header = new PaymentCsv();
        break;
      case INST:
      case PROF:
      case DENTAL:
        header = new ClaimCsv(new Claim(), transactionType);
        break;
      case MEMBER_COVERAGE:
        var member = new MemberCoverage();
        member.prepForCsv();
        header = member;
        break;
      default:
        // Transaction types without a CSV header object leave the schema's header null.
        header = null;
    }
    return header;
  }

  public void addSchema(ConversionSchema schema) {
    schemas.add(schema);
  }

  /**
   * Loads conversion schema from yaml file.
   * Searching order priority:
   * 1) file given by environment variable {@link #SCHEMA_FILE_ENV}
   * 2) file {@link #DEFAULT_SCHEMA_FILE_NAME} in current folder
   * 3) file {@link #DEFAULT_SCHEMA_FILE_NAME} in folder specified in
   *    {@link #CONF_DIR_ENV} environment variable, otherwise in the {@link #CONFIG_DIR} folder
   *    under {@link #APP_HOME_ENV} or under the current folder
   * 4) resource {@link #DEFAULT_SCHEMA_FILE_NAME} on the classpath
   *
   * @return SchemaHolder instance with all available schemas.
   * @throws CsvConversionException If the schema file can't be found
   * @see #loadSchemas(String)
   */
  public static SchemaHolder loadSchemas() {
    String conversionSchemaPath = System.getenv(SCHEMA_FILE_ENV);
    // An explicitly set schema file must exist; there is no fallback to the conf dir or classpath
    // in that case.
    if (conversionSchemaPath != null) {
      var schemaFile = new File(conversionSchemaPath);
      if (!schemaFile.exists()) {
        throw new CsvConversionException("CSV conversion schema file '%s' does not exist. "
                + "The path was defined by the environment variable '%s'.",
                                         schemaFile.getAbsolutePath(),
                                         SCHEMA_FILE_ENV);
      }
      return readSchema(schemaFile);
    } else {
      conversionSchemaPath = DEFAULT_SCHEMA_FILE_NAME;
    }
    return loadSchemas(conversionSchemaPath);
  }

  /**
   * Loads CSV conversion schema from yaml file specified in one of the following ways:
   *   <ol><li>as path relative to current directory </li>
   *     <li>file with provided name in folder specified in {@link #CONF_DIR_ENV} environment variable</li>
   *     <li>otherwise file with provided name in the {@link #CONFIG_DIR} folder under the folder specified in
   *     {@link #APP_HOME_ENV} environment variable, or under the current directory</li>
   *   </ol>
   * If {@link #DEFAULT_SCHEMA_FILE_NAME} is not found as a file, it is read from the classpath resources.
   *
   * @param schemaFileName Name or path of the schema file
   * @return SchemaHolder instance with all available schemas.
   * @throws CsvConversionException If the schema file can't be found
   * @see #readSchema(File)
   */
  public static SchemaHolder loadSchemas(String schemaFileName) {
    var schemaFile = new File(schemaFileName);
    if (schemaFile.exists()) {
      return readSchema(schemaFile);
    }
    File confDir = getConfigDir();
    schemaFile = new File(confDir, schemaFileName);
    if (!schemaFile.exists()) {

      // Only the default file name falls back to the classpath; any other missing name is an
      // error.
      if (!DEFAULT_SCHEMA_FILE_NAME.equals(schemaFileName)) {

        throw new CsvConversionException("CSV conversion schema file '%s' does not exist. "
                + "Define %s environment variable with its location.",
                                         schemaFile.getAbsolutePath(),
                                         SCHEMA_FILE_ENV);
      }
      // The classpath fallback happens only after both the current-dir path and the config-dir
      // path are missing.
      return readSchemaFromResource(DEFAULT_SCHEMA_FILE_NAME);
    }

    return readSchema(schemaFile);
  }

  public static File getConfigDir() {
    String confDirPath = System.getenv(CONF_DIR_ENV);
    File configDir;
    if (confDirPath != null) {
      configDir = new File(confDirPath);
      // A CONF_DIR_ENV pointing nowhere fails immediately, even when the default resource could
      // still be loaded.
      if (!configDir.exists()) {
        throw new CsvConversionException("The conversion schema's location '%s'"
                + " not exist. This location was provided by '%s' environment variable",
                                         configDir.getAbsolutePath(),
                                         CONF_DIR_ENV);
      }
    } else {

      String appHomePath = System.getenv(APP_HOME_ENV);
      if (appHomePath != null) {
        configDir = new File(appHomePath, CONFIG_DIR);
      } else {
        // Relative to the working directory, so results depend on where the process is started.
        configDir = new File(CONFIG_DIR);
      }
    }
    return configDir;
  }

  /**
   * Reads YAML or JSON file and converts it to SchemaHolder instance.
   * Read and parse errors are thrown as undeclared IOException.
   *
   * @param schemaFile File with YAML or JSON content.
   * @return SchemaHolder instance with loaded schemas
   */
  @SneakyThrows
  public static SchemaHolder readSchema(File schemaFile) {
    SchemaHolder schemaHolder;
    try (BufferedReader reader = new BufferedReader(new FileReader(schemaFile))) {
      schemaHolder = readSchema(reader, SchemaFileFormat.fromFileName(schemaFile.getName()));
    }
    // Set after parsing because the file is not part of the deserialized data.
    schemaHolder.schemaFile = schemaFile;
    return schemaHolder;
  }

  /**
   * Loads CSV conversion schema from YAML file from resources folder.
   * Read and parse errors are thrown as undeclared IOException.
   *
   * @param schemaFileName Name of CSV conversion schema file
   * @return SchemaHolder instance with all available schemas.
   * @throws CsvConversionException If the resource does not exist
   * @see #loadSchemas()
   */
  @SneakyThrows
  public static SchemaHolder readSchemaFromResource(String schemaFileName) {
    SchemaHolder schemaHolder;
    try (InputStream resourceInputStream = SchemaHolder.class.getClassLoader()
                                                             .getResourceAsStream(schemaFileName)) {
      if (resourceInputStream == null) {
        throw new CsvConversionException("CSV conversion schema resource '%s' does not exist. "
                + "Define %s environment variable with its location.",
                                 schemaFileName,
                                 SchemaHolder.CONF_DIR_ENV);
      }

      schemaHolder = readSchema(new InputStreamReader(resourceInputStream),
                                SchemaFileFormat.fromFileName(schemaFileName));
      // The resource has no real file path; this placeholder only serves error messages that print
      // schemaFile.
      schemaHolder.schemaFile = new File("./", schemaFileName);
    }
    return schemaHolder;
  }

  /**
   * Reads YAML or JSON stream and converts it to SchemaHolder instance.
   * Parse errors are thrown as undeclared IOException.
   *
   * @param reader  Reader with data in YAML or JSON format.
   * @param schemaFileFormat Format of schema file.
   * @return SchemaHolder instance with loaded schemas
   */
  @SneakyThrows
  private static SchemaHolder readSchema(Reader reader, SchemaFileFormat schemaFileFormat) {
    // The factory from the file extension selects YAML or JSON parsing; source inclusion puts the
    // input text in parse error locations.
    ObjectMapper mapper = JsonMapper.builder(schemaFileFormat.objectMapperFactory())
                                    .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
                                    .build();
    // The file's top level must be a list of schemas, kept in declaration order so later entries
    // override earlier ones.
    List<ConversionSchema> schemas = mapper.readValue(reader, new TypeReference<List<ConversionSchema>>() {
    });
    var schemaHolder = new SchemaHolder();
    for (ConversionSchema schema : schemas) {
      schemaHolder.addSchema(schema);
    }
    return schemaHolder;
  }
}
