/*
 * Renders a config's whole tree as indented JSON, without comments or origins.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions

object ConfigUtilities {
    fun getJson(config: Config): String = config.root().render(ConfigRenderOptions.concise().setFormatted(true))
}
