/*
 * Holds the id, file metadata, ingest statistics and an in-memory list of parsed segments for one
 * ingested EDI file; the segment list is transient, so Spring Data stores only the other fields.
 * The public constructor derives the id by URL-encoding the given string. The display name joins
 * the file name with the main transaction type's description when the stats carry one.
 */
package hdi.edi;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiSeg;
import hdi.edi.stats.IngestStats;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.PersistenceCreator;
import org.springframework.data.annotation.Transient;

@Getter
@Accessors(fluent = true, chain = true)
@ToString
public class EdiHolder {
    private String id;
    @Setter
    private FileInfo fileInfo;
    private IngestStats stats = new IngestStats();

    // EDI segments are not persisted
    @Transient
    @ToString.Exclude
    private final List<EdiSeg> ediSegs = new ArrayList<>();

    @PersistenceCreator
    // Used by Spring Data when reading a stored instance
    public EdiHolder(IngestStats stats) {
        this.stats = stats;
    }

    public EdiHolder(String id) {
        setIdFromUrl(id);
    }

    private void setIdFromUrl(String url) {
        // With UTF-8 URL encoding, "a b/c" becomes "a+b%2Fc", so the id has no spaces or slashes.
        id = URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    public String fileName() {
        // fileInfo must be set first, or this throws NullPointerException.
        return fileInfo.name();
    }

    public String fileNameWithTranType() {
        String s = fileName();
        if (stats.mainTransactionType() != null) {
            s += " (" + stats.mainTransactionType().description() + ")";
        }
        return s;
    }
}
