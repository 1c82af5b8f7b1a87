/*
 * Holds metadata for one mapped JSON field, with fluent accessors: its name, node key, parent
 * path, owning list name and JSON node type.
 */
package hdi.schemagen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import hdi.edi.csv.ConversionSchema;
import hdi.edi.csv.ListConversionMeta;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class MappedFieldMeta {
  private String name;
  private String keyName;
  private JsonNodeType type;
  private String listName;
  private String parentPath;

  /**
   * Stores the given strings as they are, and takes only the name from listMeta and only the node
   * type from node; conversionSchema is not read.
   */
  public MappedFieldMeta(ConversionSchema conversionSchema, ListConversionMeta listMeta,
                         String parentPath, String nodeKey, String name, JsonNode node) {
    this.name = name;
    this.keyName = nodeKey;
    this.parentPath = parentPath;
    this.listName = listMeta.name();
    this.type = node.getNodeType();
  }
}
