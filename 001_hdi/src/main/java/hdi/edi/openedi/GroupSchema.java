/*
 * Parses a JSON schema node marked with the group-type key into a group. The group keeps its type
 * text and the list of loop and segment references returned by the shared utility.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

@Accessors(fluent = true)
@ToString(callSuper = true)
@Slf4j
public class GroupSchema extends SchemaComponent {
    public static final String GROUP_TYPE_NAME = "x-openedi-group-type";

    @Getter
    private List<LoopSegRef> refs;

    @Getter
    private String groupType;

    public static GroupSchema fromJsonNode(String name, JsonNode jsonNode, TransactionSchema schema) {
        // Nodes without the group-type key yield null, so only marked groups are built.
        if ( !isGroup(jsonNode) ) {
            return null;
        }
        GroupSchema segGroupSchema = new GroupSchema();
        segGroupSchema.name = name;
        segGroupSchema.schemaName = name;
        // The key is present here because of the check above, so its text is always read.
        segGroupSchema.groupType = jsonNode.path(GROUP_TYPE_NAME).asText();
        segGroupSchema.populateRefs(jsonNode, schema);
        return segGroupSchema;
    }

    private void populateRefs(JsonNode loopNode, TransactionSchema schema) {
        // Reference extraction is delegated with this group passed as the owner, and any earlier
        // list is replaced.
        refs = OpenEdiUtils.getRefsFromNode(this, loopNode, schema);
    }

    private static boolean isGroup(JsonNode jsonNode) {
        return jsonNode.has(GROUP_TYPE_NAME);
    }
}
