/*
 * Holds one label and value pair for display, either set directly or backed by an Elt. When an Elt
 * is present, label and value come from it and the plain fields are ignored. Without one, the
 * value comes from the code entity list if it was given, and from the plain value if not.
 */
package hdi.util;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.Elt;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Used to display info about a field in the UI.
 * Basically just a label and val
 */
@ToString
@Accessors(fluent=true)
public class UiField {
  private Elt elt;
  private String label;
  private Object val;
  @Getter
  private List<CodeEntity> codeEntities;

  public UiField(String label, Object val) {
    this.label = label;
    this.val = val;
  }

  public UiField(String label) {
    this(label, null);
  }

  public UiField(String label, List<CodeEntity> codeEntities) {
    this.label = label;
    this.codeEntities = codeEntities;
  }

  public UiField(Elt elt) {
    this.elt = elt;
  }

  public Elt elt() {
    if (elt != null) {
      return elt;
    } else {
      // Without a stored Elt, a new one is built from label and val on each call. codeEntities is
      // not passed to it.
      return Elt.fromSimpleVal(label, val);
    }
  }

  public Object val() {
    // The order of precedence is the Elt's code entity, then the Elt's value, then the
    // codeEntities list, then the plain val.
    if (elt != null) {
      if (elt.codeEntity() != null)
        return elt.codeEntity();
      else return elt.val();
    } else if (codeEntities != null)
      return codeEntities;
    else
      return val;
  }

  public String label() {
    if (elt != null)
      return elt.friendlyName();
    else return label;
  }

  public UiField val(Object val) {
    // This sets only the plain value, so val() keeps returning the Elt's data or the list while
    // either is present.
    this.val = val;
    return this;
  }
}
