/*
 * CommandResponse subtype with an untyped value that starts as Kotlin's shared empty list.
 */
package app.messages2;

import xml.CommandResponse;

import kotlin.collections.EmptyList;

public final class FormulaToken extends CommandResponse {
    public Object value;

    public FormulaToken() {
        super();
        this.value = EmptyList.INSTANCE;
    }
}
