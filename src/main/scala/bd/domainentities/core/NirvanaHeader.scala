/*
 * Immutable record holding an annotator name, data version and its data sources.
 */
package bd.domainentities.core

import bd.dbentities.io.iae.gson.IAEDataSource

case class NirvanaHeader(annotator:String,dataVersion:String,dataSources:Iterable[IAEDataSource])
