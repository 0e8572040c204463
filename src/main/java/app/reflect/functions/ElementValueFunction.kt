/*
 * A function object that maps an Element to its elementValue(), shared as one companion instance.
 */
package app.reflect.functions

import app.reflect.model.Element

class ElementValueFunction private constructor() : (Element) -> Any? {
    override fun invoke(element: Element) =
        element.elementValue()

    companion object {
        val instance = ElementValueFunction()
    }
}
