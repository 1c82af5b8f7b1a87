/*
 * Holds the id, schema name and name shared by schema parts; the protected constructor copies all
 * three fields from another instance.
 */
package hdi.edi.openedi;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Accessors(fluent = true)
@NoArgsConstructor
public class SchemaComponent {

    protected String id;
    protected String schemaName;
    protected String name;

    protected SchemaComponent(SchemaComponent other) {
        this.id = other.id;
        this.schemaName = other.schemaName;
        this.name = other.name;
    }
}
