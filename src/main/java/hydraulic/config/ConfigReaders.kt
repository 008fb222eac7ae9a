/*
 * Converts Typesafe Config values to Java types chosen at runtime, including generic lists and
 * maps whose element types come from the type's arguments. The reified read captures the full
 * generic type of T through a TypeToken and passes it to the reflective read. That read checks for
 * the path and hands the value to convert, which recurses for list elements and map values.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValue

import io.leangen.geantyref.GenericTypeReflector
import io.leangen.geantyref.TypeToken

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

object ConfigReaders {
    /** Reads [path] as [type], or null when the path is absent. */
    fun read(config: Config, path: String, type: Type): Any? =
        if (config.hasPath(path)) convert(config.getValue(path), type) else null

    inline fun <reified T> read(config: Config, path: String): T? = read(config, path, object : TypeToken<T>() {}.type) as T?

    private fun convert(value: ConfigValue, type: Type): Any? {
        // A wildcard such as `? extends String` is read as its upper bound, and primitives are
        // boxed so that int matches Integer.
        val exact = GenericTypeReflector.box(if (type is WildcardType) type.upperBounds[0] else type)
        // A config of one key does the coercions and gives the errors that Typesafe Config gives.
        val single = ConfigFactory.empty().withValue("value", value)
        fun typeArgument(i: Int) = (exact as ParameterizedType).actualTypeArguments[i]
        return when (GenericTypeReflector.erase(exact)) {
            ConfigValue::class.java -> value
            String::class.java -> single.getString("value")
            java.lang.Boolean::class.java -> single.getBoolean("value")
            java.lang.Integer::class.java -> single.getInt("value")
            List::class.java -> single.getList("value").map { convert(it, typeArgument(0)) }
            Map::class.java -> single.getObject("value").mapValues { convert(it.value, typeArgument(1)) }
            else -> throw IllegalArgumentException("Can't read config values as $exact")
        }
    }
}
