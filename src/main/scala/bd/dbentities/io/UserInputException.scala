package bd.dbentities.io

/** Input given by the user is not acceptable; the message is meant to be shown to the user. */
class UserInputException(message: String) extends RuntimeException(message)
