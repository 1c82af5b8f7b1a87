/*
 * Builds an OpenAPI object schema from a class's annotated dictionary fields and writes it as
 * YAML, either to a file under baseDir or to any Writer. genObjectToWriter turns the fields into
 * an OpenApiObj and adds the class description. When the request names a base type, it wraps the
 * object in an allOf. It then checks references and serializes. The file variants resolve the
 * target and close it after writing, and genObjectToString collects the same output in memory.
 */
package hdi.edi.dict.openapi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.edi.dict.DictField;
import hdi.edi.dict.DictMgr;
import hdi.util.SchemaFileFormat;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
@Getter
@Accessors(fluent = true)
@Slf4j
public class OpenApiGen
{
    /**
     * Configured once and shared. NON_NULL drops every getter that returns null, such as $ref,
     * items or format on props that do not use them. With CLOSE_CLOSEABLE off, the caller must
     * close the writer.
     */
    private static final ObjectMapper YAML_OBJECT_MAPPER =
            new ObjectMapper(SchemaFileFormat.YAML.objectMapperFactory())
                    .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                    .configure(SerializationFeature.INDENT_OUTPUT, true)
                    .configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false)
                    .configure(SerializationFeature.CLOSE_CLOSEABLE, false)
                    // By default, Jackson will serialize date-time types (e.g. java.util.Date) as a number of milliseconds since the epoch (unix timestamp).
                    // In case you do not want to get a timestamp and instead you want to use the ISO-8601 string representation.
                    .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                    // This is same as @JsonInclude(JsonInclude.Include.NON_NULL) at class level. This can be overriden with the annotation.
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .registerModule(new JavaTimeModule())
            ;
    private final File baseDir;

    public void genObject (GenRequest genRequest) {
        genObject(null, genRequest);
    }

    @SneakyThrows
    public void genObject (File fileOrDir, GenRequest genRequest) {
        // A given path is taken relative to baseDir. With null, output goes into baseDir itself,
        // so the file name comes from the request.
        if (fileOrDir != null)
            fileOrDir = new File(baseDir, fileOrDir.getPath());
        else
            fileOrDir = baseDir;

        // try-with-resources closes the buffered writer, which also flushes it, because the mapper
        // neither flushes nor closes it.
        try (Writer writer = openWriter(fileOrDir, genRequest)) {
            genObjectToWriter(writer, genRequest);
        }
    }

    public String genObjectToString (GenRequest genRequest) {
        StringWriter writer = new StringWriter();
        genObjectToWriter(writer, genRequest);
        return writer.toString();
    }

    @SneakyThrows
    public void genObjectToWriter (Writer writer, GenRequest genRequest)  {
        Class<?> clazz = genRequest.clazz();
        // The last argument is true only when the request has no base type.
        List<DictField> fields = DictMgr.createDictFieldsFromAnnotation(clazz, genRequest.transactionType(),
                genRequest.variantType(), genRequest.codeType(), !genRequest.isInherited());
        String objName = genRequest.typeName();
        OpenApiObj openApiObj = new OpenApiObj(objName);
        log.info("Generating schema {}, {} fields", objName, fields.size());
        for (DictField field : fields) {
            // Fields whose type maps to no OpenAPI data type are left out of the schema entirely,
            // including the required list.
            if (field.type().openApiDataType() != null) {
                OpenApiProp prop = OpenApiProp.fromDicField(field);
                openApiObj.addProp(prop);
                if (field.isRequired()) {
                    openApiObj.addRequired(prop.name());
                }
            }
        }
        String objDesc = DictMgr.genClassDesc(clazz, null, null, null);
        if (StringUtils.isNotBlank(objDesc)) {
            openApiObj.descr(objDesc);
        }


        // With a base type, the output becomes an allOf of a reference to the base schema followed
        // by this object.
        Object objToSerialize = openApiObj;
        if (genRequest.baseType() != null) {
            objToSerialize = new OpenApiObjWithBase(genRequest.baseType(), openApiObj);
        }

        // Runs before serialization, so an object prop without a usable reference name throws from
        // getRef before anything is written to the writer.
        validateRefs(objToSerialize);
        YAML_OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(writer, objToSerialize);
    }

    private void validateRefs(Object obj) {
        // Only a bare OpenApiObj is inspected. A missing referenced file is logged as a warning
        // and does not stop generation.
        if (obj instanceof OpenApiObj openApiObj) {
            for (Map.Entry<String, OpenApiProp> prop : openApiObj.props().entrySet()) {
                OpenApiProp openApiProp = prop.getValue();
                String ref = openApiProp.getRef();
                if (ref == null) {
                    Map<String, String> items = openApiProp.getItemsForArray();
                    if (items != null) {
                        ref = items.get("$ref");
                    }
                }
                if (ref != null) {
                    // A ref such as ./Address.yaml resolves to Address.yaml inside baseDir.
                    File refFile = new File(baseDir, ref);
                    if (!refFile.exists()) {
                        log.warn("Prop: {}: Reference file {} does not exist", prop.getKey(), refFile.getPath());
                    }
                }
            }
        }
    }

    @SneakyThrows
    private Writer openWriter (File fileOrDir, GenRequest genRequest) {
        File outputFile = fileOrDir;
        // A directory gets a file named by the request, e.g. Order.yaml. Any other path is used as
        // the file itself. Existing content is truncated. A missing parent directory makes the
        // call throw an undeclared IOException through SneakyThrows.
        if (fileOrDir.isDirectory()) {
            outputFile = new File(fileOrDir, genRequest.getFileName());
        }
        log.debug("Writing schema to {}", outputFile.getPath());

        return Files.newBufferedWriter(outputFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }
}
