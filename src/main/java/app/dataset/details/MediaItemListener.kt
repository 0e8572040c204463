package app.dataset.details

/**
 * The group that a media cell belongs to; the cell's taps go to it.
 */
interface MediaItemListener
