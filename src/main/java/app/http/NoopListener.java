package app.http;

import http.ResponseDefaults;

/**
 * Declares no members and relies only on what ResponseDefaults provides.
 */
public final class NoopListener implements ResponseDefaults
{

}
