/*
 * Caches TransactionSchemas read through an OpenEdiSchemaReader, keyed both by transaction id
 * alone and by transaction id joined to a version. Both maps are concurrent. Two threads that miss
 * at the same time may each read the schema, and the later put wins.
 */
package hdi.edi.openedi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OpenEdiSchemaHolder {
    private final Map<String, TransactionSchema> transactionSchemasByTranId = new ConcurrentHashMap<>();
    private final Map<String, TransactionSchema> transactionSchemasByTranIdAndVersion = new ConcurrentHashMap<>();
    private final OpenEdiSchemaReader openEdiSchemaReader;

    public OpenEdiSchemaHolder() {
        this.openEdiSchemaReader = new OpenEdiSchemaReader();
    }

    public void addTransactionSchema(TransactionSchema transactionSchema) {
    }

    public TransactionSchema getSchema(String transactionId) {
        return getSchema(transactionId, null);
    }

    /**
     * Lookup order is the versioned cache, then the id-only cache, then a versioned read, then an
     * unversioned read. A schema cached under the id alone is therefore returned for any version
     * whose versioned key is not cached.
     */
    public TransactionSchema getSchema(String transactionId, String version) {
        TransactionSchema transactionSchema = null;
        if (StringUtils.isNotBlank(version)) {
            // The key is plain concatenation; for example, "837" and "005010X222" give
            // "837005010X222".
            transactionSchema = transactionSchemasByTranIdAndVersion.get(transactionId + version);
        }

        if (transactionSchema == null) {
            transactionSchema = transactionSchemasByTranId.get(transactionId);
        }

        if (transactionSchema == null) {
            transactionSchema = openEdiSchemaReader.readSchemaFromResource(transactionId, version);
            if (transactionSchema == null) {
                transactionSchema = openEdiSchemaReader.readSchemaFromResource(transactionId);
            }
            if (transactionSchema != null) {
                // A schema found by the unversioned fallback is still stored under the versioned
                // key.
                transactionSchemasByTranId.put(transactionId, transactionSchema);
                if (StringUtils.isNotBlank(version)) {
                    transactionSchemasByTranIdAndVersion.put(transactionId + version, transactionSchema);
                }
            }
        }
        if (transactionSchema == null) {
            log.debug("Did not find OpenEDI schema for transactionId: {} Version: {} ", transactionId, version);
        }

        return transactionSchema;
    }

}
