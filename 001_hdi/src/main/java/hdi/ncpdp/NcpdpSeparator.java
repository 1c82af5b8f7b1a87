package hdi.ncpdp;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public enum NcpdpSeparator
{
    FIELD ((char) 0x1C),
    SEGMENT ((char) 0x1E),
    GROUP ((char) 0x1D),
    START_OF_HEADER_OR_TRAN ((char) 0x02),
    END_OF_HEADER_OR_TRAN ((char) 0x03),
    END_OF_FILE ((char) 0),
    START_OF_FILE ((char) 0),
    ;

    private final char ch;
    private final char printableCh;

    /**
     * Every separator that ends a segment; FIELD is absent because it only splits fields within a
     * segment.
     */
    public static final List<NcpdpSeparator> segmentTerminators = List.of(
        SEGMENT, START_OF_HEADER_OR_TRAN, END_OF_HEADER_OR_TRAN, GROUP
    );
    public static final List<NcpdpSeparator> realSeparators = List.of(
        FIELD, SEGMENT, START_OF_HEADER_OR_TRAN, END_OF_HEADER_OR_TRAN, GROUP
    );

    NcpdpSeparator(char ch)
    {
        this.ch = ch;
        // OR-ing with 0x2400 moves the control char into the Unicode Control Pictures block, e.g.
        // 0x1C becomes U+241C.
        this.printableCh = (char) (ch | 0x2400);
    }

    public String desc()
    {
        return this.name().toLowerCase();
    }

    public String printableStr()
    {
        return Character.toString(this.printableCh);
    }

    public static List<String> strings()
    {
        List<String> strs = new ArrayList<>();
        for (NcpdpSeparator v : NcpdpSeparator.values())
            if (v != END_OF_FILE)
                strs.add(Character.toString(v.ch));
        return strs;
    }

    public static List<String> printableStrings()
    {
        List<String> strs = new ArrayList<>();
        for (NcpdpSeparator v : NcpdpSeparator.values())
            if (v != END_OF_FILE)
                strs.add(v.printableStr());
        return strs;
    }
}
