/*
 * Shared constants for Open EDI schema parsing: separators, the JSON reference key and the root
 * loop id.
 */
package hdi.edi.openedi;

public interface OpenEdiNames {
    char PREFIX_SUFFIX_SEPARATOR = '_';
    String FORMAT_SEPARATOR = "_";
    String PREFIX_SUFFIX_STRSEP = String.valueOf(PREFIX_SUFFIX_SEPARATOR);
    String REF_NAME = "$ref";
    String ROOT_LOOP_ID = "0000";
}
