/*
 * An immutable record of header, label and value strings with generated accessors.
 */
package hdi.codeent;

public record CategoriesRenderingInfo(String header, String label, String val)  { }
