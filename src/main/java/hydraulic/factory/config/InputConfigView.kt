/*
 * Exposes the keys of an input object as properties read through optOr, each with a null default
 * except httpHeaders, which defaults to an empty map.
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.factory.config.tasks.optOr

/** The keys of an input object. */
class InputConfigView(config: Config) {
    val from: String? by optOr(true, config, null)
    val to: String? by optOr(true, config, null)
    val content: String? by optOr(true, config, null)
    val remap: List<String>? by optOr(true, config, null)
    val extract: Int? by optOr(true, config, null)
    val httpHeaders: Map<String, String> by optOr(true, config, emptyMap())
}
