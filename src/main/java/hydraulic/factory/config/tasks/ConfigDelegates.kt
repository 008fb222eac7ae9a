package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

import hydraulic.factory.config.OptionalConfigValue
import hydraulic.factory.config.configKey

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty

// Delegates reading the config key named after the property, in kebab case: `usesConsole` reads `uses-console`.

private fun <T> readOnce(read: (key: String) -> T) = PropertyDelegateProvider<Any?, Lazy<T>> { _, property ->
    lazy { read(configKey(property, true)) }
}

/** A required string. */
fun req(config: Config) = readOnce(config::getString)

/** A required value, converted once. */
fun <T> reqAndConvert(config: Config, convert: (ConfigValue) -> T) = readOnce { convert(config.getValue(it)) }

/** The value as the property's type, or [default] when it is absent. */
fun <T> optOr(kebab: Boolean, config: Config, default: T) = ReadOnlyProperty<Any?, T> { thisRef, property ->
    OptionalConfigValue<T?>(kebab, config).getValue(thisRef, property) ?: default
}

/**
 * Always reads the kebab-case key, and reads on every access rather than once.
 */
fun <T> Config.optOr(default: T) = optOr(true, this, default)
