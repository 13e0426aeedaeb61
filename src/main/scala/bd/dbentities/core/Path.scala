/*
 * Retypes any sequence of segment names as a Path; the same sequence is returned, since Path is an
 * alias of Seq[String].
 */
package bd.dbentities.core

object Path {
  def toPath(s: Seq[String]): Path = s
}
