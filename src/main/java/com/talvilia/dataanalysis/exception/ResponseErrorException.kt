package com.talvilia.dataanalysis.exception

/**
 * The report server answered with a status outside 200..299.
 */
class ResponseErrorException(message: String, val responseCode: Int) : Exception(message)
