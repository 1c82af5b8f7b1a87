/*
 * Kinds of file source; a file-system directory is the only one defined.
 */
package hdi.edi.fileinfo;

public enum FileSourceType {
    FILE_SYSTEM_DIR
}
