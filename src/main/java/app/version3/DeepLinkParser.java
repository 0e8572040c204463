/*
 * Splits a deep link string into a provider, a path and a query. The provider comes from the
 * link's scheme or, failing that, from the first segment after "://", and is normalized through
 * the two static tables. Only the static parse method reads those tables. The constructor just
 * stores the three parts, and any exception while parsing is logged and turned into a null result.
 */
package app.version3;

import androidx.annotation.Nullable;

import app.archive.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DeepLinkParser {

    /**
     * Maps alternative provider names onto known provider names.
     */
    public static final HashMap<String, String> aliases = new HashMap<>();
    /**
     * Names accepted as they are; parse checks this list before falling back to the alias table.
     */
    public static final ArrayList<String> knownProviders = new ArrayList<>(List.of("ONLINEMOBILE"));

    static {
        aliases.put("ONLINE", "ONLINEMOBILE");
    }

    /**
     * Query is the empty string, not null, when the link has no '?' part.
     */
    public final String provider, path, query;

    public DeepLinkParser(String provider, String path, String query) {
        this.provider = provider;
        this.path = path;
        this.query = query;
    }

    /**
     * Parses a link whose provider is either its scheme or, failing that, its first path segment.
     *
     * @param link the link to parse.
     * @return the parsed link, or {@code null} if no known provider was found or parsing failed.
     */
    @Nullable
    public static DeepLinkParser parse(String link) {

        String seperator = "://";
        String schemeSeperator = "/";
        String queryStartSeperator = "?";
        String[] splitted;
        String[] tempSplitted;
        String linkBody;
        String provider = null;

        try {
            splitted = link.split(seperator);
            if (splitted.length >= 2) {
                linkBody = splitted[0];
                if (!knownProviders.contains(linkBody)) {
                    if (aliases.containsKey(linkBody)) {
                        linkBody = aliases.get(linkBody);
                    } else {
                        linkBody = null;
                    }
                }
                // linkBody now holds the resolved scheme or null, and the rest of the link is
                // split into path segments.
                tempSplitted = splitted[1].split(schemeSeperator);
                if (tempSplitted.length >= 2) {
                    if (linkBody == null || linkBody.isEmpty()) {
                        if (knownProviders.contains(tempSplitted[0])) {
                            provider = tempSplitted[0];
                        } else if (aliases.containsKey(tempSplitted[0])) {
                            provider = aliases.get(tempSplitted[0]);
                        }
                    } else {
                        provider = linkBody;
                    }
                    if (provider == null || provider.isEmpty()) {
                        return null;
                    }
                    // The backslash escapes '?' because split takes a regular expression.
                    splitted = tempSplitted[1].split("\\" + queryStartSeperator);
                    if (splitted.length >= 2) {
                        return new DeepLinkParser(provider, splitted[0], splitted[1]);
                    } else {
                        return new DeepLinkParser(provider, splitted[0], "");
                    }

                } else {
                    if (linkBody == null || linkBody.isEmpty()) {
                        return null;
                    } else {
                        splitted = tempSplitted[0].split("\\" + queryStartSeperator);
                        if (splitted.length >= 2) {
                            return new DeepLinkParser(linkBody, splitted[0], splitted[1]);
                        } else {
                            return new DeepLinkParser(linkBody, splitted[0], "");
                        }

                    }
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            // A null link throws and is reported here like any other failure.
            Logger2.error("b", "Error parsing link " + link + " | error: " + ex.getMessage());
            return null;
        }


    }
}
