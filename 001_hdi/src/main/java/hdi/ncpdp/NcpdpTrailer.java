/*
 * Declares an empty NcpdpTrailer type with no fields or methods.
 */
package hdi.ncpdp;

public class NcpdpTrailer
{
}
