package app.validation2

/**
 * Told by a TextFieldValidator, each time it checks its field, whether the value passed.
 */
interface DatasetListener {
    fun onValid(validator: TextFieldValidator)
    fun onInvalid(validator: TextFieldValidator)
}
