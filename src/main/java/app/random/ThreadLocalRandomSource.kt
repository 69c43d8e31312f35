package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

import z.a_2

/**
 * A source of random numbers backed by [java.util.concurrent.ThreadLocalRandom].
 */
class ThreadLocalRandomSource : a_2() {
    /**
     * Returns the calling thread's instance, which must not be shared across threads.
     */
    override fun a(): Random {
        return ThreadLocalRandom.current()
    }
}
