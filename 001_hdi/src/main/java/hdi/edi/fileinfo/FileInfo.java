package hdi.edi.fileinfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.Prop;
import hdi.util.SearchWordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * The input being parsed: a file, EDI text, a reader or a stream. Only the descriptive fields go
 * to JSON; the content sources stay out of JSON, persistence and toString.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Getter
@ToString
@Accessors(fluent = true)
public class FileInfo {

    @Setter
    private ObjectId id;

    @Prop(desc = "Name of the parsed file")
    private String name;

    @Prop(desc = "Path or URL of the parsed file")
    private String url;

    @Setter
    private FileSource fileSource;

    @JsonIgnore @Transient @ToString.Exclude @Getter(AccessLevel.NONE)
    private File file;

    @JsonIgnore @Transient @ToString.Exclude @Getter(AccessLevel.NONE)
    private String ediText;

    @JsonIgnore @Transient @ToString.Exclude @Getter(AccessLevel.NONE)
    private Reader reader;

    @JsonIgnore @Transient @ToString.Exclude @Getter(AccessLevel.NONE)
    private InputStream inputStream;

    /**
     * The name is the bare file name and the url is the path exactly as the File was built, which
     * may be relative. A null file fails here with a NullPointerException.
     */
    public FileInfo(File file) {
        this.file = file;
        this.name = file.getName();
        this.url = file.getPath();
    }

    /**
     * @param ediText EDI content (not a path)
     */
    public FileInfo(String ediText) {
        // The name and url stay null, so searchWords tokenizes a null name and the exception
        // message in getContent reads "null".
        this.ediText = ediText;
    }

    public FileInfo(String name, Reader reader) {
        this.name = name;
        this.reader = reader;
    }

    public FileInfo(String name, InputStream inputStream) {
        this.name = name;
        this.inputStream = inputStream;
    }

    /**
     * The copy shares the same reader and stream objects, so reading one copy's content uses up
     * the other's.
     */
    public FileInfo(FileInfo other) {
        id = other.id;
        name = other.name;
        url = other.url;
        fileSource = other.fileSource;
        file = other.file;
        ediText = other.ediText;
        reader = other.reader;
        inputStream = other.inputStream;
    }

    /**
     * A file is opened anew on each call; a reader or stream can be consumed only once. Bytes are
     * decoded as strict UTF-8, so binary input fails with a MalformedInputException on read.
     */
    @JsonIgnore
    @SneakyThrows
    public BufferedReader getContent() {
        // Sources are tried in this order: file, text, reader, stream. Each constructor sets only
        // one, but the copy constructor carries over whatever the other instance had.
        if (file != null) {
            return toStrictUtf8Reader(new FileInputStream(file));
        }
        if (ediText != null) {
            return new BufferedReader(new StringReader(ediText));
        }
        if (reader != null) {
            // The reader is wrapped, not copied, so closing the returned reader closes the one
            // given to the constructor.
            return IOUtils.toBufferedReader(reader);
        }
        if (inputStream != null) {
            return toStrictUtf8Reader(inputStream);
        }
        // This is reached when the text, reader or stream passed to a constructor was null.
        throw new IllegalStateException("No content for file info " + name);
    }

    private static BufferedReader toStrictUtf8Reader(InputStream is) {
        // A decoder from newDecoder reports malformed input instead of replacing it, which is why
        // invalid UTF-8 fails on read.
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8.newDecoder()));
    }

    public Set<String> searchWords() {
        return SearchWordsUtils.tokenizeTextFields(name);
    }
}
