/*
 * Makes separator control characters visible by swapping each one for its control-picture symbol.
 * The two arrays line up because both lists iterate values() in the same order with the same skip.
 */
package hdi.ncpdp;

import org.apache.commons.lang3.StringUtils;

public class NcpdpUtils
{

    public static String replaceSeparatorsWithUnicodeIcons(String input)
    {
        return StringUtils.replaceEachRepeatedly(input,
            NcpdpSeparator.strings().toArray(new String[0]),
            NcpdpSeparator.printableStrings().toArray(new String[0]));
    }
}
