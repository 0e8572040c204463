/*
 * Holds form data on a CommandResponse: two lists fixed at construction, plus mutable text, flags
 * and counters, each with a preset default.
 */
package app.forms;

import xml.CommandResponse;

import java.util.ArrayList;

public final class FormState extends CommandResponse {
    public final ArrayList items = new ArrayList();
    public final ArrayList tags = new ArrayList();
    public String title = "";
    public String description = "";
    public boolean enabled = false;
    /**
     * Starts at -1, which is outside any valid list position.
     */
    public int index = -1;
    public String label = "";
    /**
     * Boxed so it can hold null as a third state beside true and false.
     */
    public Boolean flag = null;
    public Integer count = 0;
    public boolean active = false;
}
