/*
 * A command response whose item list is created empty and never replaced.
 */
package app.dataset;

import xml.CommandResponse;
import java.util.ArrayList;

public final class ListRecord extends CommandResponse {
    public final ArrayList items = new ArrayList();
}
