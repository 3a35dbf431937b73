package i4

import java.util.logging.Level
import java.util.logging.Logger as JulLogger

object Logger {
    // Verbose lines go out at FINE, so they stay quiet unless the logging level is turned up.
    fun v(tag: String, message: String) = JulLogger.getLogger(tag).log(Level.FINE, message)
}
