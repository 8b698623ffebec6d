package app.viewowner

/**
 * Owner of a view tree, stored in a view's tag and found with [getOwner].
 */
interface ViewTreeOwner
