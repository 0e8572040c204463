package zaldelia;

import H0.CommandResponse;

/**
 * Declares no members. Only its type sets it apart from CommandResponse.
 */
public final class ZoomHolder extends CommandResponse {

}
