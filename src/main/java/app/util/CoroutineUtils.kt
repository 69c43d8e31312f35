package app.util

import f0.m_2
import f0.x_2

import java.lang.reflect.Method
import java.util.Collections

import k0.s_2

import n.f

import o.g

import p.c

import q.d_2
import q.h_2
import q.i_2
import q.j_2

import r.b_2
import r.e

import x.p_2

/**
 * Joins length elements from array, starting at offset, as "[a, b]". An element that is the
 * collection itself prints as "(this Collection)", so a collection holding itself doesn't recurse.
 * Capacity is only a hint: length 4 starts at 14 chars.
 */
fun collectionToString(array: Array<Any?>, offset: Int, length: Int, collection: g): String {
    val sb = StringBuilder(length * 3 + 2)
    sb.append("[")
    var index = 0
    while (index < length) {
        if (index > 0) {
            sb.append(", ")
        }
        val element: Any? = array[offset + index]
        if (element === collection) {
            sb.append("(this Collection)")
        } else {
            sb.append(element)
        }
        index += 1
    }
    return sb.append("]").toString()
}

fun addSuppressedException(throwable: Throwable, exception: Throwable) {
    // Adding a throwable to itself is skipped, since Throwable.addSuppressed rejects
    // self-suppression with IllegalArgumentException.
    if (throwable !== exception) {
        val sdkVersion: Int? = u.a_2.a
        if (sdkVersion != null && sdkVersion < 19) {
            // Below API 19 the suppressed exception is added through reflection
            val method: Method? = t.a_2.a
            // If no reflective method is available below API 19, the exception is dropped
            // silently.
            if (method != null) {
                method.invoke(throwable, exception)
                return
            }
        } else {
            throwable.addSuppressed(exception)
        }
    }
}

fun sealOrEmpty(builder: c): c {
    builder.f()
    builder.d = true
    // The builder is marked with d = true first. When c_2 is zero or less, the shared c.e is
    // returned instead of this builder.
    if (builder.c_2 > 0) {
        return builder
    }
    return c.e
}

fun createCoroutine(receiver: d_2, continuation: d_2, block: p_2): d_2 {
    if (block is s.a_2) {
        return block.create(receiver, continuation)
    }
    val context: i_2 = continuation.context
    // An empty context (j_2.b) takes the b_2 path; any other context is passed on to r.c.
    if (context === j_2.b) {
        return b_2(continuation, receiver, block)
    }
    return r.c(continuation, context, block, receiver)
}

fun failure(exception: Throwable): n.d_2 {
    return n.d_2(exception)
}

fun newPool(): c {
    return c(10)
}

/**
 * A primitive class maps to its boxed wrapper, e.g. int to java.lang.Integer. Non-primitive
 * classes return unchanged.
 */
fun getJavaClass(kClass: c0.c): Class<*> {
    val type: Class<*> = (kClass as kotlin.jvm.internal.d_2).a()
    if (!type.isPrimitive) {
        return type
    }
    val name: String = type.name
    if (name == "double") {
        return java.lang.Double::class.java
    } else if (name == "int") {
        return java.lang.Integer::class.java
    } else if (name == "byte") {
        return java.lang.Byte::class.java
    } else if (name == "char") {
        return java.lang.Character::class.java
    } else if (name == "long") {
        return java.lang.Long::class.java
    } else if (name == "void") {
        return java.lang.Void::class.java
    } else if (name == "boolean") {
        return java.lang.Boolean::class.java
    } else if (name == "float") {
        return java.lang.Float::class.java
    } else if (name == "short") {
        return java.lang.Short::class.java
    }
    return type
}

fun intercepted(continuation: d_2): d_2 {
    val impl = continuation as? s.c
    if (impl != null) {
        val result: d_2? = impl.intercepted()
        if (result != null) {
            return result
        }
    }
    return continuation
}

fun createIterator(block: p_2): d0.g {
    val iterator = d0.g()
    iterator.e = createCoroutine(iterator, iterator, block)
    return iterator
}

fun lazyValue(initializer: x.a_2): f {
    return f(initializer)
}

fun singletonList2(element: Any?): List<Any?> {
    return Collections.singletonList(element)
}

fun minusKey(element: q.g, key: h_2): i_2 {
    // Removing the only key present leaves the empty context.
    return if (element.key == key) j_2.b else element
}

fun plusContext(base: i_2, context: i_2): i_2 {
    // Adding the empty context returns base unchanged without folding.
    if (context === j_2.b) {
        return base
    }
    return context.fold(base, q.b_2(1)) as i_2
}

fun startCoroutineInternal(block: p_2, receiver: f0.a_2, completion: f0.a_2) {
    // On failure, completion is resumed with the failure before rethrowing, so both it and the
    // caller see the exception.
    try {
        val continuation: d_2 = intercepted(createCoroutine(receiver, completion, block))
        k0.a_2.h(n.h_2.a, continuation)
    } catch (throwable: Throwable) {
        completion.resumeWith(failure(throwable))
        throw throwable
    }
}

/**
 * Returns COROUTINE_SUSPENDED when the block suspends or B reports x_2.d. A thrown exception is
 * wrapped in m_2 and rethrown if B hands it back.
 */
fun startUndispatchedOrReturn(coroutine: s_2, receiver: s_2, block: p_2): Any? {
    var result: Any?
    try {
        if (block !is s.a_2) {
            val context: i_2 = coroutine.d
            val continuation: s.a_2 = if (context === j_2.b) r.d_2(coroutine) else e(coroutine, context)
            result = block.invoke(receiver, continuation)
        } else {
            result = block.invoke(receiver, coroutine)
        }
    } catch (throwable: Throwable) {
        result = m_2(false, throwable)
    }
    var returnValue: Any? = r.a_2.COROUTINE_SUSPENDED
    if (result !== returnValue) {
        val state: Any? = coroutine.B(result)
        if (state !== x_2.d) {
            if (state is m_2) {
                throw state.a
            }
            returnValue = x_2.j(state)
        }
    }
    return returnValue
}

fun throwOnFailure(value: Any?) {
    if (value is n.d_2) {
        throw value.b
    }
}

// Range from start up to, but not including, end
fun reversedRange(start: Int, end: Int): b0.d_2 {
    // end - 1 would wrap Int.MIN_VALUE to Int.MAX_VALUE, so an empty range is returned. Example:
    // (2, 5) gives 2..4.
    if (end <= Int.MIN_VALUE) {
        return b0.d_2.e
    }
    return b0.d_2(start, end - 1, 1)
}
