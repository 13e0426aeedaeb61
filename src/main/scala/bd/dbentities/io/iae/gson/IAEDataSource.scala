package bd.dbentities.io.iae.gson

/** One entry of a Nirvana header's `"dataSources"`; equal when all three fields are equal. */
case class IAEDataSource(name: String, version: String, releaseDate: String) {
  def getName: String = name
  def getVersion: String = version
  def getReleaseDate: String = releaseDate
}
