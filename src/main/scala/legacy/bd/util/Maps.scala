package legacy.bd.util

object Maps {
  /** Each value mapped to its 0-based index; a repeated value gets its last index. */
  def indexMap(values: Array[AnyRef]): java.util.Map[AnyRef, Integer] = {
    val result = new java.util.HashMap[AnyRef, Integer]()
    for (i <- values.indices) result.put(values(i), Integer.valueOf(i))
    result
  }
}
