package bd.dbentities.query.sv

/** The side of a breakpoint on which the rearranged segment lies. */
sealed trait GdSvDirection

object GdSvDirection {
  case object Left extends GdSvDirection
  case object Right extends GdSvDirection
}
