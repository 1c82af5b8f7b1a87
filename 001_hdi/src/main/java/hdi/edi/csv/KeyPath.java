/*
 * Mutable holder, with fluent Lombok accessors, equals and toString, for a list of path segments
 * and four key strings.
 */
package hdi.edi.csv;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class KeyPath {
    private List<String> path = new ArrayList<>();
    private String parentPath;
    private String nodeKey;
    private String objectKey;
    private String nodeName;
}
