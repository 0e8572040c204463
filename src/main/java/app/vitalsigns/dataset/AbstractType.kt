package app.vitalsigns.dataset

import app.component.Component

/**
 * A type that a ComponentBuilder hands back as the component it built.
 */
abstract class AbstractType : Component
