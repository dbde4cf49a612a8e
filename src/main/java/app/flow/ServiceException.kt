package app.flow

/** The flow service could not answer a call. */
open class ServiceException(message: String) : Exception(message)

/** A call came while no folder is open. */
class NoFolderException : ServiceException("No folder is open.")
