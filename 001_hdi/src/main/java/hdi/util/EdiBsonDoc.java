/*
 * Wraps a BSON Document with fluent setters and typed getters for the keys name, val, type and
 * elts. Each setter appends under its key and returns this, so calls can be chained.
 */
package hdi.util;

import java.util.List;

import org.bson.Document;

/**
 * Add fluent style support to org.bson.Document.
 */
public class EdiBsonDoc extends Document {

  public EdiBsonDoc() {
  }

  public EdiBsonDoc(Document doc) {
    super(doc);
  }

  public EdiBsonDoc(String key, Object value) {
    super(key, value);
  }

  /**
   * Unlike the two-argument constructor, this one stores the string under the fixed key name.
   */
  public EdiBsonDoc(String name) {
    super("name", name);
  }

  public EdiBsonDoc name(String name) {
    append("name", name);
    return this;
  }

  public String name() {
    return getString("name");
  }

  public EdiBsonDoc val(Object val) {
    append("val", val);
    return this;
  }

  public Object val() {
    return get("val");
  }

  public EdiBsonDoc type(String type) {
    append("type", type);
    return this;
  }

  public String type() {
    return getString("type");
  }

  public EdiBsonDoc elts(List<Document> vals) {
    append("elts", vals);
    return this;
  }

  public List<Document> elts() {
    return getList("elts", Document.class);
  }

  /**
   * Skips only null values, so an empty string is still stored under the key.
   */
  public EdiBsonDoc appendNotNull(String name, String val) {
    if (val != null) {
      append(name, val);
    }
    return this;
  }

}
