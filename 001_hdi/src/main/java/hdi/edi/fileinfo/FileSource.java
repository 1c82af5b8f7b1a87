package hdi.edi.fileinfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A location to read files from.
 */
@Getter
@Setter
@ToString
@Accessors(fluent = true)
public class FileSource {
    /**
     * The type and path are fixed when the object is built. Only the pattern, alias and recursion
     * settings can change later.
     */
    private final FileSourceType type;
    private final String path;
    /**
     * Comma-separated file name patterns, kept as given; FileScanner splits them.
     */
    private String includePatterns;
    private String alias;
    private boolean isRecursive;

    public FileSource(FileSourceType type, String path) {
        this.type = type;
        this.path = path;
    }

    /**
     * Copies every field, including the settable ones, so the copy can be changed without
     * affecting the original.
     */
    public FileSource(FileSource other) {
        this(other.type, other.path);
        includePatterns = other.includePatterns;
        alias = other.alias;
        isRecursive = other.isRecursive;
    }
}
