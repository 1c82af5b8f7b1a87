/*
 * Holds the options for generating one schema: the source class, the published name, transaction,
 * code and variant filters, an optional base type, and the output format, which sets the file
 * extension. Lombok makes the accessors fluent, so setters return the request for chaining.
 */
package hdi.edi.dict.openapi;

import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.VariantType;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.parser.TransactionType;
import hdi.util.SchemaFileFormat;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class GenRequest
{
    private SchemaFileFormat generatedFileFormat = SchemaFileFormat.YAML;
    private String typeName;
    private final Class<?> clazz;
    private TransactionType transactionType = TransactionType.ALL;
    private PrimaryCodeType codeType;
    private VariantType variantType;
    // If non null, the generated obj extends this obj.
    private ObjType baseType;

    public GenRequest(Class<?> clazz) {
        this.clazz = clazz;
    }

    public GenRequest(ObjType objType) {
        this.clazz = objType.clazz();
        this.codeType = objType.codeType();
        this.typeName = objType.typeName();
        this.baseType = objType.baseType();
        this.variantType = objType.variantType();
        // A variant replaces the ALL default with its own default transaction type.
        if (variantType != null)
            transactionType = variantType.defaultTransactionType();
    }

    public String typeName() {
        if (typeName != null)
            return typeName;
        // With no explicit name set, the class's simple name is used, so a class Order yields
        // Order.
        return clazz.getSimpleName();
    }

    public String getFileName () {
        // For example, type name Order with the default YAML format gives Order.yaml.
        return typeName() + "." + generatedFileFormat.name().toLowerCase();
    }

    public boolean isInherited() {
        return baseType != null;
    }
}
