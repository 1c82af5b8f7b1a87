/*
 * Wraps a dictionary field list and indexes it by Java field name. Where two fields share a name,
 * the later one replaces the earlier in the index, while the list keeps both.
 */
package hdi.edi.validation;

import hdi.edi.dict.DictField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent=true)
public class FieldsHolder {

  private final Map<String, DictField> fieldsByName = new LinkedHashMap<>();

  @Getter
  private final List<DictField> fields;

  public FieldsHolder(List<DictField> fields) {
    for(DictField field: fields) {
      fieldsByName.put(field.field().getName(), field);
    }
    this.fields = fields;
  }

  public DictField getField(String name) {
    return fieldsByName.get(name);
  }

}
