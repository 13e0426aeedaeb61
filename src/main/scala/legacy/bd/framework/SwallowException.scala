package legacy.bd.framework

/** Thrown where the current user is asked for after logout. */
class SwallowException(message: String) extends RuntimeException(message)
