package app.contract

import app.types.TypeArgument

/**
 * Constructor of a captured type: the argument that was captured.
 */
class TypeArgumentWrapper(val projection: TypeArgument)
