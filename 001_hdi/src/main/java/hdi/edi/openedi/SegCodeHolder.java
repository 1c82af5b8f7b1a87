/*
 * Declares an empty class with no fields or methods.
 */
package hdi.edi.openedi;

public class SegCodeHolder {

}
