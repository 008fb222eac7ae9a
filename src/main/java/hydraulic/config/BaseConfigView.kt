package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

/** A typed view of a loaded configuration. */
open class BaseConfigView(val outerConfig: Config, val origin: ConfigOrigin)
