package com.talvilia.dataanalysis.exception

/**
 * An event's properties could not be turned into JSON.
 */
class InvalidDataException(message: String) : Exception(message)
