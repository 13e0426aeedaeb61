package bd.dbentities.core

import java.util.UUID

/**
 * A processing request. `create()` writes the record
 * {action, user, project, projectOwner, params} under LPath(queue, <random UUID>) in `ds`,
 * where a processing server takes it.
 */
class Task(ds: DataStore, queue: String, action: String, user: String, project: String,
           projectOwner: String, params: Map[String, Seq[String]]) {
  def create(): Unit =
    ds.setPathIfNotExists(LPath(queue, UUID.randomUUID.toString), IData(Map(
      "action" -> action, "user" -> user, "project" -> project, "projectOwner" -> projectOwner, "params" -> params)))
}

object Task {
  val PROCESS_CN_SAMPLES = "process_cn_samples"

  def apply(ds: DataStore, queue: String, action: String, user: String, project: String,
            projectOwner: String, params: Map[String, Seq[String]]): Task =
    new Task(ds, queue, action, user, project, projectOwner, params)
}

object TaskQueue {
  val TASK = "task"
}
