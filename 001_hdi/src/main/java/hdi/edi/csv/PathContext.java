/*
 * Keeps a path both as a list of keys and as a separately settable path string.
 */
package hdi.edi.csv;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@RequiredArgsConstructor @ToString @Accessors(fluent = true)
public class PathContext {

    @Getter final private List<String> pathAsKeys = new ArrayList<>();
    @Getter @Setter private String path;

    /**
     * Copies only pathAsKeys into a new context, so the receiver is unchanged and the new path
     * string is null; e.g. keys [a, b] plus c give [a, b, c].
     */
    public PathContext appendToPath(String key) {
        final PathContext newPathContext = new PathContext();
        newPathContext.pathAsKeys.addAll(pathAsKeys);
        newPathContext.pathAsKeys.add(key);
        return newPathContext;
    }
}
