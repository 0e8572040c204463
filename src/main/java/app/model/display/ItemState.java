package app.model.display;

public final class ItemState {

    public boolean dirty;

    /**
     * The {@link Order} this {@link ItemState} belongs to
     */
    public final Order owner;

    /**
     * owner is final, so an ItemState never moves to another Order.
     */
    public ItemState(Order owner) {
        this.owner = owner;
    }

}
