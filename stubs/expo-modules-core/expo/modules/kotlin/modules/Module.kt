/*
 * Stand-in for expo-modules-core, which the registry serves only as Android sources that need
 * React Native. It does the host's part: the host finds a function of the definition by its name
 * and calls it with what JavaScript sends, a plain object becoming the Record that the parameter declares.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions) }

class ModuleDefinitionBuilder {
  @PublishedApi internal var name = ""
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified A, reified B, reified C> AsyncFunction(name: String, crossinline body: (A, B, C) -> Any?) {
    functions[name] = { args ->
      body(fromJs(args[0], A::class.java) as A, fromJs(args[1], B::class.java) as B, fromJs(args[2], C::class.java) as C)
    }
  }
}

/** A plain object (a map, numbers as doubles) becomes a [type] Record; a missing key keeps its default. */
@PublishedApi internal fun fromJs(value: Any?, type: Class<*>): Any? {
  if (value !is Map<*, *> || !Record::class.java.isAssignableFrom(type)) return value
  val record = type.getDeclaredConstructor().newInstance()
  for (field in type.declaredFields) {
    if (!field.isAnnotationPresent(Field::class.java) || !value.containsKey(field.name)) continue
    val v = value[field.name]
    field.isAccessible = true
    field.set(record, if (field.type == Int::class.javaPrimitiveType) (v as Number).toInt() else v)
  }
  return record
}
