package hdi.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Prefix for claim attribute used to search words. We prefix the attribute value with the name of the attribute
 * so that queries looking for the value of a given attribute only match that attribute.
 * For example, the STATE attribute with value "NV" produces the token "state:nv".
 */
public enum SearchWordsPrefix {
    CODE, ZIP, STATE, ID, NPI, CAT, EDIT, PTP, CODEDATE, SUBTYPE;

    public static final String PREFIX_SEPARATOR = ":";

    public String prefixWord(String word) {
        // Separators at either end of the word are stripped first, so "::NV" still yields
        // "state:nv" rather than a doubled separator.
        word = StringUtils.strip(word, PREFIX_SEPARATOR);
        return StringUtils.toRootLowerCase(this.name()+PREFIX_SEPARATOR+word);
    }

    /**
     * Matches case-insensitively on the name plus separator, so "zip:89501" gives ZIP; returns
     * null when no prefix matches. CODE precedes CODEDATE, but the separator keeps them apart.
     */
    public static SearchWordsPrefix getPrefixFromString(String s) {
        s = StringUtils.strip(s);

        for(SearchWordsPrefix val : SearchWordsPrefix.values()) {
            if (StringUtils.startsWithIgnoreCase(s, val.name() + PREFIX_SEPARATOR)) return val;
        }
        return null;
    }
}
