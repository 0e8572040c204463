package app.dragdrop

/**
 * A view holder that follows drags of formula tokens.
 */
interface DragNDropAction
