/*
 * Command response with an untyped items list, null until assigned.
 */
package app.data.info;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ListResponse extends CommandResponse {
    public ArrayList items;
}
