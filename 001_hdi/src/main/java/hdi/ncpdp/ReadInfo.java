/*
 * Immutable pairing of an NcpdpSeparator with a string.
 */
package hdi.ncpdp;

public record ReadInfo(NcpdpSeparator separator, String str)
{
}
