package hdi.util;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * String to glob pattern match.
 */
@Slf4j
public class GlobUtils {
	
	/**
	 * Returns true if the string matches one of the glob patterns.
	 * 
	 * 
	 * @param sToMatch	String to match
	 * @param patterns	String containing one or more comma-separated patterns
	 */
	public static boolean matchesOneOfPatterns(String sToMatch, String patterns) {
		// Splits on commas only and ignores escaping, so an escaped comma in the input still
		// splits. A null patterns string gives no patterns and hence false.
		return matchesOneOfPatterns(sToMatch, List.of(StringUtils.splitByWholeSeparator(StringUtils.defaultString(patterns), ",")));
	}

	/**
	 * Returns true if the string matches one of the glob patterns.
	 * 
	 * 
	 * @param sToMatch	String to match
	 * @param patterns	list of patterns to match
	 */
	public static boolean matchesOneOfPatterns(String sToMatch, Collection<String> patterns) {
		log.debug("Matching {} against {}", sToMatch, patterns);
		for (String globPattern : patterns) {
			String regex = convertGlobToRegex(StringUtils.strip(globPattern));
			// Each pattern is compiled on every call; matching is case-insensitive and must cover
			// the whole string.
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(sToMatch);
			if (matcher.matches()) {
				return true;
			}
		}
		return false;
	}
	
	/**
     * Converts a standard POSIX Shell globbing pattern
     * into a regular expression pattern. The result can be used with
     * the {@link java.util.regex.Pattern} API for matching.
     *
     * @param pattern A glob pattern.
     * @return A regex pattern to recognize the given glob pattern.
     */
	public static String convertGlobToRegex(String pattern) {
	    var sb = new StringBuilder(pattern.length());
	    var inGroup = 0;
	    var inClass = 0;
	    var firstIndexInClass = -1;
	    var arr = pattern.toCharArray();
	    for (var i = 0; i < arr.length; i++) {
	        var ch = arr[i];
	
	        switch (ch) {
	            // A trailing backslash is emitted as-is, leaving a dangling escape in the regex.
	            case '\\':
	                if (++i >= arr.length) {
	                    sb.append('\\');
	                } else {
	                    var next = arr[i];
	                    switch (next) {
	                        case ',':
	                            // escaped comma is a literal comma, no regex escape needed
	                            break;
	                        case 'Q':
	                        case 'E':
	                            // extra escaping needed
	                            sb.append('\\');
	                        // Q and E fall through to here, so they get two backslashes, which
	                        // keeps them from opening or closing a regex quote block.
	                        default:
	                            sb.append('\\');
	                    }
	                    sb.append(next);
	                }
	                break;
	            case '*':
	                if (inClass == 0) {
	                    sb.append(".*");
	                } else {
	                    sb.append('*');
	                }
	                break;
	            case '?':
	                if (inClass == 0) {
	                    sb.append('.');
	                } else {
	                    sb.append('?');
	                }
	                break;
	            case '[':
	                inClass++;
	                // Records the position right after the bracket so that a leading "!" or "^"
	                // can be recognised as class negation.
	                firstIndexInClass = i+1;
	                sb.append('[');
	                break;
	            case ']':
	                inClass--;
	                sb.append(']');
	                break;
	            case '.':
	            case '(':
	            case ')':
	            case '+':
	            case '|':
	            case '^':
	            case '$':
	            case '@':
	            case '%':
	                // A caret at the start of a class is escaped so that it stays literal and a
	                // glob "[^a]" does not negate.
	                if (inClass == 0 || (firstIndexInClass == i && ch == '^')) {
	                    sb.append('\\');
	                }
	                sb.append(ch);
	                break;
	            case '!':
	                if (firstIndexInClass == i) {
	                    sb.append('^');
	                } else {
	                    sb.append('!');
	                }
	                break;
	            case '{':
	                inGroup++;
	                sb.append('(');
	                break;
	            case '}':
	                inGroup--;
	                sb.append(')');
	                break;
	            // Commas act as alternation only inside braces, so "*.{jpg,png}" becomes
	            // ".*\.(jpg|png)".
	            case ',':
	                if (inGroup > 0) {
	                    sb.append('|');
	                } else {
	                    sb.append(',');
	                }
	                break;
	            default:
	                sb.append(ch);
	        }
	    }
	    return sb.toString();
	}

}
