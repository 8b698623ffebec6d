package app.view

/**
 * Something that provides a view.
 */
interface ViewSource
