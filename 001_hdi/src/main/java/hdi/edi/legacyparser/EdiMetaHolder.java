/*
 * Loads the dictionary resource on first use and builds one EdiMeta from it, which every later
 * caller receives.
 */
package hdi.edi.legacyparser;

public class EdiMetaHolder {
    private static EdiDictionary ediDictionary;
    private static EdiMeta ediMeta;

    public static EdiMeta getEdiMeta() {
        loadIfNotLoaded();
        return ediMeta;
    }

    /**
     * Synchronized so concurrent first calls build only one dictionary and one EdiMeta; each field
     * is checked separately, so a load that threw is attempted again on the next call.
     */
    synchronized private static void loadIfNotLoaded() {
        if (ediDictionary == null) {
            ediDictionary = EdiDictionary.loadFromResource("/dictionary.json");
        }
        if (ediMeta == null) {
            ediMeta = EdiMeta.fromEdiDictionary(ediDictionary);
        }
    }
}
