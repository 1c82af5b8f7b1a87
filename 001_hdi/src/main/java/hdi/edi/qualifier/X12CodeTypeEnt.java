/*
 * Represents an X12 code type known by name alone: the name is stored stripped, ediValue is always
 * null, and the description can be given at construction or filled in later through setDesc, which
 * overrides the interface's no-op default.
 */
package hdi.edi.qualifier;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@ToString
@Getter
@Accessors(fluent = true)
public class X12CodeTypeEnt implements EdiQualifier {
  private final String name;
  private       String desc;

  public X12CodeTypeEnt(String name) {
    this.name = StringUtils.strip(name);
  }

  public X12CodeTypeEnt(String name, String desc) {
    this(name);
    this.desc = desc;
  }

  @Override
  public void setDesc(String desc) { this.desc = desc; }

  @Override
  public String ediValue() {
    return null;
  }

  @Override
  public String name() {
    return name;
  }

  public static X12CodeTypeEnt valueOf(String name) {
    return new X12CodeTypeEnt(name);
  }
}
