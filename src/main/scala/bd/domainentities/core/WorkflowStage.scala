/*
 * Builds workflow stage entities in the current user's system data and lists the stage names
 * stored there.
 */
package bd.domainentities.core

import bd.dbentities.core.DataStore

class WorkflowStage(systemDataStore: DataStore, name: String)
extends BdJsonEntity(systemDataStore, "stage", Some(name))

object WorkflowStage {

  val NOT_REVIEWED = "Not Reviewed"
  
  def apply(name: String) = new WorkflowStage(NexusUser.user.systemStore.systemData, name)

  def listWorkflowStages(userDefined: Boolean) = {
    val userStages = NexusUser.user.systemStore.listEntityNames("stage")
    
    // With userDefined false, Not Reviewed is put first, so stored stages [A, B] become [Not
    // Reviewed, A, B].
    if (userDefined) userStages else NOT_REVIEWED +: userStages
  } 

  def LOCKED = Sample.LOCKED
}
