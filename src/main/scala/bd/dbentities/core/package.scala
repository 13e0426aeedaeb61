package bd.dbentities

package object core {
  /** A path as plain segment names; used as map key (structural Seq equality). */
  type Path = Seq[String]
}
