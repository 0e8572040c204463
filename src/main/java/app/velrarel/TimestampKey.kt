/*
 * Composite key of an index and a timestamp that orders by timestamp ascending and, on ties, by
 * index descending; equality and hash use both fields.
 */
package app.velrarel

/**
 * 타임스태프와 인덱스를 키로 사용하기 위한 복합키.
 */
class TimestampKey (val index : Int, val timestamp : Long) : Comparable<TimestampKey>, Cloneable {
  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }
  override fun compareTo(other: TimestampKey): Int {
    val ts = timestamp
    val tso = other.timestamp
    if (ts > tso) return 1 // 크면 무조건 1
    if (ts < tso) return -1 // 작으면 무조건 -1
    // 같은 타임스탬프에서는 인덱스가 작은 쪽이 뒤로 정렬된다.
    val i = index
    val io = other.index
    return when {
      i == io -> 0
      i < io -> 1
      else -> -1
    }
  }
  override fun equals(other: Any?): Boolean {
    return (other as? TimestampKey)?.let {
      index == it.index && timestamp == it.timestamp
    } ?: false
  }
  override fun hashCode(): Int {
    // Folding the high 32 bits into the low ones keeps timestamps that differ only above bit 31
    // from colliding after toInt.
    return (2759 + index) * 89 + (timestamp xor (timestamp ushr 32)).toInt()
  }
  override fun toString(): String { return String.format("{ts: %d#%d}@%d", timestamp, index, hashCode()) }
}
