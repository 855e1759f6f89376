// Stand-in for Cloud Firestore's DocumentSnapshot, which no registry serves here. toObject builds
// the class through its no-argument constructor and sets each field through the setter
// "set" + capitalised key (so a Kotlin `var isPlaying`, setter setPlaying, takes the key
// "playing"), converting numbers to the setter's type; keys without a setter are ignored.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>) {

    operator fun get(field: String): Any? = data[field]

    fun <T> toObject(valueType: Class<T>): T {
        val target = valueType.getDeclaredConstructor().newInstance()
        for ((key, value) in data) {
            val setterName = "set" + key.replaceFirstChar { it.uppercaseChar() }
            // Only setters are used; Firestore's mapper also fills public fields and logs keys it
            // cannot map.
            val setter = valueType.methods.firstOrNull { it.name == setterName && it.parameterTypes.size == 1 } ?: continue
            setter.invoke(target, convert(key, value, setter.parameterTypes[0]))
        }
        return target
    }

    private fun convert(key: String, value: Any?, type: Class<*>): Any? {
        val boxed = type.kotlin.javaObjectType
        return when {
            value == null || boxed.isInstance(value) -> value
            // A Long outside Int range wraps silently here; Firestore's mapper throws for it
            // instead.
            value is Number && boxed == Int::class.javaObjectType -> value.toInt()
            value is Number && boxed == Long::class.javaObjectType -> value.toLong()
            value is Number && boxed == Float::class.javaObjectType -> value.toFloat()
            value is Number && boxed == Double::class.javaObjectType -> value.toDouble()
            else -> throw RuntimeException(
                "Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${type.name} (found in field '$key')"
            )
        }
    }
}
