package saveable.state

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * A static local with a null default: reads outside a provider get null, and changing the provided
 * registry recomposes the whole subtree.
 */
private val LocalRegistry = staticCompositionLocalOf<SaveableStateRegistry?> { null }

/**
 * The current [SaveableStateRegistry] to be used to restore or save states.
 */
val localSaveableStateRegistry: ProvidableCompositionLocal<SaveableStateRegistry?>
    get() = LocalRegistry

/**
 * Create the registry for the saveable states. The [canBeSaved] parameter will be called for
 * each individual non-null value collected by [SaveableStateRegistry.performSave].
 *
 * @param restoredValues previously restored data for this registry or `null` if nothing was
 * saved before or restored.
 * @param canBeSaved function which will be called for every individual value to check it can
 * be stored using the underlying storage.
 */
fun createRegistry(
    restoredValues: Map<String, List<Any?>>?,
    canBeSaved: (Any) -> Boolean
): SaveableStateRegistry = SaveableStateRegistryImpl(restoredValues, canBeSaved)
