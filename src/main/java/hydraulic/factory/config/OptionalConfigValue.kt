package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaType

/** The config key named after the property (in kebab case when [kebab] is set) as the property's type, or null. */
class OptionalConfigValue<T>(private val kebab: Boolean, private val config: Config) :
    ReadOnlyProperty<Any?, T> {
    /**
     * The read value's class isn't checked against T here; a mismatch shows only where the value
     * is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The config is read on every access, and the property's full Java type keeps generic
        // arguments such as List<String>.
        return ConfigReaders.read(config, configKey(property, kebab), property.returnType.javaType) as T
    }
}

/** The config key named after [property]: `usesConsole` reads `uses-console` when [kebab] is set. */
internal fun configKey(property: KProperty<*>, kebab: Boolean) =
    if (kebab) property.name.splitByStyle(CasingStyle.CAMEL_CASE).joinWithCasingStyle(CasingStyle.KEBAB_CASE) else property.name
