// Stand-in for expo-modules-core's records: a class whose @Field properties a JavaScript object fills.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
