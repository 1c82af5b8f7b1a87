/*
 * Lists the claim types that edits apply to, with a display form of each name.
 */
package hdi.codeedit;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum EditsClaimType {
  PRACTITIONER, HOSPITAL, DME, ALL;

  /**
   * HOSPITAL becomes "Hospital", while DME is returned unchanged as "DME".
   */
  public String capitalizedName() {
    if (this == DME) {
      return name();
    }
    return StringUtils.capitalize(name().toLowerCase(Locale.ROOT));

  }
}
