package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OpenEdiUtils {

    /**
     * Returns the part after the first underscore in snake case, e.g. "Seg_TransactionSetHeader"
     * gives "transaction_set_header". A name with no underscore is returned unchanged and not
     * lower-cased, so "ST" stays "ST".
     */
    public static String nodeNameToEdiNameAfterPrefix(String nodeName) {
        String name = StringUtils.substringAfter(nodeName, '_');
        if (StringUtils.isEmpty(name)) {
            name = nodeName; // ST, SE
        } else {
            name = camelCaseToUnderscore(name);
        }
        return name;
    }

    /**
     * Takes the part before the first underscore and converts it from camel case. The whole name
     * is used when there is no underscore.
     */
    public static String nodeNameToEdiNameBeforePrefix(String nodeName) {
        String name = StringUtils.substringBefore(nodeName, '_');
        return camelCaseToUnderscore(name);
    }

    /**
     * Drops a trailing "_<digits>" part, e.g. "name_2" gives "name". An empty suffix also counts
     * as numeric to isNumeric, but a name without '_' gives an empty suffix and is returned whole.
     */
    public static String cutNumericalSuffix(String name) {
        String suffix = StringUtils.substringAfterLast(name, '_');
        if (StringUtils.isNumeric(suffix)) {
            return StringUtils.substringBeforeLast(name, OpenEdiNames.PREFIX_SUFFIX_STRSEP);
        }
        return name;
    }

    /**
     * Camel-case splitting of acronyms yields one letter per word, e.g. "ZIP" gives "z_i_p".
     * fixUpName joins these back together.
     */
    public static final Set<String> unbreakableWords = Set.of(
            "i_d", "z_i_p", "e_f_t", "t_p_a", "_u_m_o_", "n_o_s", "b_i_n", "d_u_r_", "p_p_s", "c_o_b");
    public static final Set<String> prepositions = Set.of("for", "or", "of");
    public static final Set<String> preposExclusions = Set.of("indicator", "vendor", "sponsor");

    /**
     * Acronyms are rejoined before prepositions are split, because the preposition split works on
     * the rejoined words. The double underscores left by rejoining ("_u_m_o_") are collapsed last.
     */
    public static String fixUpName(String name) {
        for (String ubw : unbreakableWords) {
            if (name.contains(ubw)) {
                String wholeUbw = (ubw.startsWith("_") ? "_" : "") + StringUtils.remove(ubw, '_')
                        + (ubw.endsWith("_") ? "_" : "");
                name = name.replace(ubw, wholeUbw);
            }
        }

        name = prepositionsToWords(name);
        name = StringUtils.replace(name, "__", "_");
        return name;
    }

    /**
     * Splits a trailing preposition ("for", "or", "of") off the words of an
     * underscore-separated name, e.g. "codefor" becomes "code_for".
     * Excluded words and words whose remainder before the preposition
     * would be two characters or shorter are left as they are.
     */
    public static String prepositionsToWords(String name) {
        // StringUtils.split drops empty tokens, so a rejoined name like "a__b" comes back with
        // single underscores once a preposition is split.
        String[] words = StringUtils.split(name, '_');
        List<String> newWords = new ArrayList<>();

        int preposCount = 0;
        for (String w : words) {
            String prepos = null;
            if (!preposExclusions.contains(w)) {
                prepos = findPreposForWord(w);
                if (prepos != null) {
                    String newW = StringUtils.substringBeforeLast(w, prepos);
                    newWords.add(newW);
                    newWords.add(prepos);
                    preposCount++;
                }
            }
            if (prepos == null) {
                newWords.add(w);
            }
        }
        String newName = name;
        // The name is only rebuilt when something was split, so names with no preposition keep
        // their original underscores.
        if (preposCount > 0) {
            newName = StringUtils.joinWith("_", newWords.toArray());
        }
        return newName;
    }

    /**
     * Makes sure the ending "or" is on a word end and not in some other
     * weird places such as the middle of another word
     */
    private static String findPreposForWord(String w) {
        String found = null;
        for (String prepos : prepositions) {
            // The length check keeps short words such as "door" whole, since four minus two is not
            // more than two. Set.of gives no iteration order, so if a word ends in both "or" and
            // "for", the longer one is chosen.
            if (StringUtils.endsWith(w, prepos) && w.length() - prepos.length() > 2
                    && (found == null || prepos.length() > found.length())) {
                found = prepos;
            }
        }
        return found;
    }

    /**
     * Every upper-case letter after the first starts a new word, e.g. "LoopID" gives "loop_i_d".
     * An empty string throws here.
     */
    private static String camelCaseToUnderscore(String camelCaseStr) {
        StringBuilder underscore = new StringBuilder(String.valueOf(Character.toLowerCase(camelCaseStr.charAt(0))));
        for (int i = 1; i < camelCaseStr.length(); i++) {
            char camelCaseChar = camelCaseStr.charAt(i);
            if (Character.isUpperCase(camelCaseChar)) {
                underscore.append('_');
            }
            underscore.append(Character.toLowerCase(camelCaseChar));
        }
        return underscore.toString();
    }

    /**
     * Returns the last path part of a JSON reference such as "#/components/schemas/X", which gives
     * "X". A reference with no '/' or a trailing '/' is returned whole.
     */
    public static String getSchemaNameFromRef(String ref) {
        String schemaName = StringUtils.substringAfterLast(ref, '/');
        if (StringUtils.isBlank(schemaName)) {
            schemaName = ref;
        }
        return schemaName;
    }

    /**
     * The "Model" property is skipped. Refs whose target component has not been registered yet are
     * logged and dropped, so all components must be added to the schema before this runs. A
     * missing "properties" node gives an empty list.
     */
    public static List<LoopSegRef> getRefsFromNode(SchemaComponent parent, JsonNode parentNode, TransactionSchema schema) {
        List<LoopSegRef> refs = new ArrayList<>();
        JsonNode props = parentNode.get("properties");
        if (props == null) {
            return refs; // TODO warn?
        }

        int i = 0;
        Iterator<Map.Entry<String, JsonNode>> elementNodes = props.fields();
        while (elementNodes.hasNext()) {
            Map.Entry<String, JsonNode> elementNameAndNode = elementNodes.next();
            String name = elementNameAndNode.getKey();
            if (StringUtils.equalsIgnoreCase("Model", name)) {
                continue;
            }
            JsonNode loopSegRefNode = elementNameAndNode.getValue();
            LoopSegRef loopSegRef = LoopSegRef.fromJsonNode(name, loopSegRefNode);
            loopSegRef.parent(parent);
            SchemaComponent schemaComp = schema.findSchemaComponentByRef(loopSegRef.refPath());
            if (schemaComp != null) {
                loopSegRef.child(schemaComp);
                refs.add(loopSegRef);
            } else {
                log.warn("Didn't find schema component for parent {}: {}", parent.schemaName, loopSegRef.refPath());
            }
            i++;
        }

        log.debug("Iterated over {} nodes for the container {}", i, parent.schemaName());
        return refs;
    }

    /**
     * This applies transformations to fix the JSON segment name such that the
     * result matches the name of the segment in the standard file types
     */
    public static String fixUpSegmentName(String segId, String name) {
        name = nodeNameToEdiNameAfterPrefix(name);
        name = cutNumericalSuffix(name);
        name = fixUpName(name);
        // The header and trailer are matched either by segment id or by a bare node name that has
        // no prefix.
        if ("ST".equals(segId) || StringUtils.equalsIgnoreCase(name, "ST")) {
            name = "transaction_set_header";
        } else if ("SE".equals(segId) || StringUtils.equalsIgnoreCase(name, "SE")) {
            name = "transaction_set_trailer";
        }
        return name;
    }

}
