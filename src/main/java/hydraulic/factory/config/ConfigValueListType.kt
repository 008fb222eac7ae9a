/*
 * Subclassing the token keeps List<ConfigValue>'s element type visible at runtime.
 */
package hydraulic.factory.config

import com.typesafe.config.ConfigValue

import io.leangen.geantyref.TypeToken

internal class ConfigValueListType : TypeToken<List<ConfigValue>>()
