/*
 * Wraps a single CheckType so it can be serialized to JSON through its fields, leaving out empty
 * values, and reports that type's human-readable description through description().
 */
package hdi.codeedit;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = ANY)
@JsonInclude(NON_EMPTY)
@ToString
@Getter
@Accessors(fluent = true)
@NoArgsConstructor
public class Check {

  private CheckType type;

  public Check(CheckType type) {
    this.type = type;
  }

  /**
   * Reads desc from the wrapped type, so the type must be set first; the no-arg constructor leaves
   * it null.
   */
  public String description() {
    return type.desc();
  }
}
