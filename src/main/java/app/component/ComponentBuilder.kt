package app.component

import app.annotation.Annotations
import app.naming.ComponentName
import app.params.ReceiverParameter
import app.types.ComponentType

/**
 * Builds a Component step by step; every step returns the builder.
 */
interface ComponentBuilder {
    fun onStart(): ComponentBuilder
    fun onStop(): ComponentBuilder
    fun onDestroy(): ComponentBuilder
    fun onReset(): ComponentBuilder
    fun onClear(): ComponentBuilder
    fun onDefaultsApplied(): ComponentBuilder
    fun onRestore(): ComponentBuilder
    fun setKind(kind: Int): ComponentBuilder
    fun setModality(modality: Int): ComponentBuilder
    fun setType(type: ComponentType): ComponentBuilder
    fun setVisibility(visibility: Visibility): ComponentBuilder
    fun setOwner(owner: ComponentOwner): ComponentBuilder
    fun setReceiver(receiver: ReceiverParameter?): ComponentBuilder
    fun setAnnotations(additionalAnnotations: Annotations): ComponentBuilder
    fun setName(name: ComponentName): ComponentBuilder
    fun setItems(items: List<*>?): ComponentBuilder
    fun build(): Component
}
