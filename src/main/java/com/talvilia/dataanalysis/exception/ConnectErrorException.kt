package com.talvilia.dataanalysis.exception

/**
 * The report server could not be reached or the transfer failed.
 */
class ConnectErrorException(cause: Throwable) : Exception(cause)
