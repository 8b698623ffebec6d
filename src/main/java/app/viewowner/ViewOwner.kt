package app.viewowner

import android.view.View

// Walks up the view hierarchy and returns the nearest owner stored in a view tag.
fun View.getOwner(): ViewTreeOwner? = generateSequence(this) {
    it.parent as? View
}.mapNotNull {
    // The first view up the chain that carries a tag wins, so a nearer owner hides any farther
    // one.
    it.getTag(R.id.omr_mark_view_owner) as? ViewTreeOwner
}.firstOrNull()


/**
 * Passing null clears the tag, letting lookups fall through to ancestors.
 */
fun View.setOwner(owner: ViewTreeOwner?) {
    setTag(R.id.omr_mark_view_owner, owner)
}
