/*
 * Declares one getSchema method with an empty body; calling it does nothing.
 */
package hdi.schemagen;

public class SchemaGenerator {
  public void getSchema() {
  }
}
