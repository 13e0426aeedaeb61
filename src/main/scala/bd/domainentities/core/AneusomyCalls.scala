/*
 * Converts aneusomy calls between the case class and IData attribute maps. Reading through
 * apply(IData) requires the version and wholeChromosome entries and throws IllegalStateException
 * when either is absent. The p and q arm entries are optional, and each one present is decoded
 * through AneusomyGenomeCalls. toIData writes the same keys back, and the two convenience
 * constructors stamp version 1.0.
 */
package bd.domainentities.core

import bd.dbentities.core.IData

/**
 * The constructor is private, so outside code builds instances only through the companion's apply
 * overloads.
 */
case class AneusomyCalls private (wholeChr : AneusomyGenomeCalls, p : Option[AneusomyGenomeCalls], q : Option[AneusomyGenomeCalls], version : String)

object AneusomyCalls{
  val ANEUSOMY_KEY = "aneusomy"

  //Attribute keys
  private val VERSION = "version"
  private val CURRENT_VERSION = "1.0"
  private val WHOLE_CHR = "wholeChromosome"
  private val P_ARM = "p"
  private val Q_ARM = "q"

  def apply(data : IData) : AneusomyCalls = {
    val version = data.getString(VERSION).getOrElse{
      throw new IllegalStateException("Aneusomy data missing version.")
    }
    val wholeChr : AneusomyGenomeCalls = genomeDataFromIData(IData(data.get(WHOLE_CHR)
      .getOrElse(throw new IllegalStateException("Whole Chromosome aneusomy data missing."))))
    val pOpt = data.get(P_ARM).map{
      pData => genomeDataFromIData(IData(pData))
    }
    val qOpt = data.get(Q_ARM).map{
      qData => genomeDataFromIData(IData(qData))
    }
    AneusomyCalls(wholeChr, pOpt, qOpt, version)
  }

  private def genomeDataFromIData(data : IData) : AneusomyGenomeCalls = {
    AneusomyGenomeCalls(data)
  }

  def toIData(data : AneusomyCalls) : IData = {
    val dataMap : Map[String, Any] = Map(
      VERSION -> data.version,
      WHOLE_CHR -> AneusomyGenomeCalls.toIData(data.wholeChr)
    ) ++ data.p.map{
      // Each arm adds zero or one pair, so a None arm leaves its key out of the map and reading it
      // back gives None for that arm.
      p => P_ARM -> AneusomyGenomeCalls.toIData(p)
    } ++ data.q.map{
      q => Q_ARM -> AneusomyGenomeCalls.toIData(q)
    }

    IData(dataMap)
  }

  def apply(wholeChr : AneusomyGenomeCalls) : AneusomyCalls = {
    AneusomyCalls(wholeChr, None, None, CURRENT_VERSION)
  }

  def apply(wholeChr : AneusomyGenomeCalls, p : AneusomyGenomeCalls, q : AneusomyGenomeCalls) : AneusomyCalls = {
    AneusomyCalls(wholeChr, Some(p), Some(q), CURRENT_VERSION)
  }
}
