package com.dorsaza.commonlib.ui.fabmenu;

import android.graphics.drawable.Drawable;

/**
 * One action of a FABMenu: its id, icon, label and colours.
 */
public final class FABMenuActionItem {

    private final int id;
    private final Drawable icon;
    private final String label;
    private final Integer fabBackgroundColor;
    private final Integer fabImageTintColor;

    private FABMenuActionItem(Builder builder) {
        this.id = builder.id;
        this.icon = builder.icon;
        this.label = builder.label;
        this.fabBackgroundColor = builder.fabBackgroundColor;
        this.fabImageTintColor = builder.fabImageTintColor;
    }

    public final int getId() {
        return this.id;
    }

    public final Drawable getIcon() {
        return this.icon;
    }

    public final String getLabel() {
        return this.label;
    }

    public final Integer getFabBackgroundColor() {
        return this.fabBackgroundColor;
    }

    public final Integer getFabImageTintColor() {
        return this.fabImageTintColor;
    }

    /**
     * Builds a FABMenuActionItem.
     */
    public static final class Builder {
        private final int id;
        private final Drawable icon;
        private String label;
        private Integer fabBackgroundColor;
        private Integer fabImageTintColor;

        public Builder(int id, Drawable icon) {
            this.id = id;
            this.icon = icon;
        }

        public final Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public final Builder setFabBackgroundColor(int color) {
            this.fabBackgroundColor = color;
            return this;
        }

        public final Builder setFabImageTintColor(int color) {
            this.fabImageTintColor = color;
            return this;
        }

        public final FABMenuActionItem create() {
            return new FABMenuActionItem(this);
        }
    }
}
