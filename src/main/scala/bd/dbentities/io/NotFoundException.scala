package bd.dbentities.io

/** A requested item (privilege name, stored setting, file) does not exist. */
class NotFoundException(message: String) extends RuntimeException(message)
