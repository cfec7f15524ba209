/*
 * Maps an exception to a result of type R. Handlers are tried in the order they were registered,
 * and the first whose class matches the exception or one of its supertypes wins. With no match the
 * default runs, which rethrows unless otherwise replaced it.
 */
package com.obvatro.manager

class ExceptionMapper<R> {
    private val chain: MutableList<Pair<Class<*>, (Exception) -> R>> = mutableListOf()

    private var defaultHandler: (Exception) -> R = { e -> throw e }

    fun apply(exception: Exception): R {
        for ((exClass, handler) in chain) {
            // register subclasses first, since an earlier Exception handler would catch everything
            if (exClass.isAssignableFrom(exception.javaClass)) {
                return handler(exception)
            }
        }

        return defaultHandler(exception)
    }

    fun <T : Exception> on(cls: Class<T>, handler: (T) -> R): ExceptionMapper<R> {
        // 안전 확인 불필요
        @Suppress("UNCHECKED_CAST")
        chain.add(cls to handler as (Exception) -> R)
        return this
    }

    fun otherwise(handler: (Exception) -> R): ExceptionMapper<R> {
        defaultHandler = handler
        return this
    }
}
