/*
 * Converts between a generic IData value and a per-chromosome map of AneusomyCall, with
 * AneusomyCall converting each entry in both directions.
 */
package bd.domainentities.core

import bd.dbentities.core.IData

case class AneusomyGenomeCalls(chrMap: Map[String, AneusomyCall])

object AneusomyGenomeCalls {
  def apply(data: IData): AneusomyGenomeCalls = {
    data.get match {
      case Some(myMap: Map[String, Any]) =>
        val transfMap: Map[String, AneusomyCall] =
          myMap.transform((chr: String, v: Any) => AneusomyCall(IData(v)))
        AneusomyGenomeCalls(transfMap)
      // Absent or non-map data gives an empty call map instead of failing.
      case _ => AneusomyGenomeCalls(Map.empty[String, AneusomyCall])
    }
  }

  def toIData(obj: AneusomyGenomeCalls): IData = IData {
    obj.chrMap.transform((k, v) => AneusomyCall.toIData(v))
  }
}
