/*
 * Holds a search key plus an optional flag, compared with the key's case ignored.
 */
package app.velrarel

class SearchInfo(var key: String = "", var optional: Boolean = false) : Cloneable {
  fun isEmpty(): Boolean {
    return 0 == key.length && !optional
  }
  public override fun clone(): Any {
    return SearchInfo(key, optional)
  }
  override fun equals(other: Any?): Boolean {
    val o = other as? SearchInfo ?: return false
    return key.equals(o.key, ignoreCase = true) && optional == o.optional
  }
  override fun hashCode(): Int {
    // Each character goes through uppercase then lowercase, so keys equal under ignoreCase, such
    // as "ab" and "AB", hash alike.
    return (2759 + key.map { it.uppercaseChar().lowercaseChar() }.hashCode()) * 89 + if (optional) 1231 else 1237
  }
  override fun toString(): String { return String.format("{key: %s, opt1: %s}", key, optional) }
}
