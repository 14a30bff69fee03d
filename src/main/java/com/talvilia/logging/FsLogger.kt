package com.talvilia.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The module's logger.
 */
val fsLogger: Logger = LoggerFactory.getLogger("fsLogger")
