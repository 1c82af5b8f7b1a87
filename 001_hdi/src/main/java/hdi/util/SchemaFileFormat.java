/*
 * Picks YAML or JSON from a schema file's extension, and each constant carries the Jackson factory
 * used to parse that format.
 */
package hdi.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
public enum SchemaFileFormat {
  YAML(new YAMLFactory()),
  JSON(new JsonFactory());

  private final JsonFactory objectMapperFactory;

  SchemaFileFormat(JsonFactory objectMapperFactory) {
    this.objectMapperFactory = objectMapperFactory;
  }

  public static SchemaFileFormat fromFileName(String fileName) {
    var ext = FilenameUtils.getExtension(fileName);
    // The extension match ignores case, so "Schema.YML" gives YAML; any other extension, or none,
    // falls back to JSON.
    if (StringUtils.equalsAnyIgnoreCase(ext, "yaml", "yml")) {
      return YAML;
    } else {
      return JSON;
    }
  }
}
