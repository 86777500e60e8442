package com.obroro.ss.commons.parse

import com.parse.ParseObject
import kotlin.reflect.KProperty

/**
 * Backs a property of a ParseObject subclass with the Parse field of the same name. Assigning null
 * removes the field, since ParseObject.put does not take null.
 */
class ParseDelegate<T> {

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(parseObject: ParseObject, property: KProperty<*>): T =
            parseObject.get(property.name) as T

    operator fun setValue(parseObject: ParseObject, property: KProperty<*>, value: T) {
        if (value == null) {
            parseObject.remove(property.name)
        } else {
            parseObject.put(property.name, value)
        }
    }
}
