/*
 * Immutable model whose name, description and code strings are set once in the constructor, with
 * nulls accepted as given.
 */
package app.model5;

import model.ModelBase;

public final class Labels extends ModelBase {
    public final String name, description;
    public final String code;

    public Labels(final String name, final String description, final String code) {
        this.name = name;
        this.description = description;
        this.code = code;
    }
}
