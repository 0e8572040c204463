/*
 * Command response whose items field is an untyped ArrayList, null until assigned.
 */
package app.data.info;

import xml.CommandResponse;

import java.util.ArrayList;

public final class ItemsResponse extends CommandResponse {
    public ArrayList items;
}
