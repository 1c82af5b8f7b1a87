/*
 * Declares an empty class with no members.
 */
package hdi.edi.ediwriter;

public class EdiGenUtils {
}
