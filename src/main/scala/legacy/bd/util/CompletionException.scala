package legacy.bd.util

/** A failure reported to the user; `getMessage` is the user-facing message. */
class CompletionException private (message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
  def this(cause: Throwable, message: String) = this(message, cause)
}
