package app.model.display;

public final class TextHolder {

    public String text = "";

    /**
     * Set a text to this holder.
     *
     * @param text a text to set
     */
    public final void setText(String text) {
        // Stores the argument as given, so a null can replace the initial empty text.
        this.text = text;
    }
}
