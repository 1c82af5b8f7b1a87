/*
 * Declares a public class that has no fields or methods.
 */
package hdi.edi.dict;

public class CsvFieldLookuper {
}
