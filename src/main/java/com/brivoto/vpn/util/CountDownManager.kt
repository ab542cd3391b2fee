/*
 * Runs at most one countdown per manager on the main thread, reporting whole seconds left once a
 * second until it reaches 0.
 */
package com.brivoto.vpn.util

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CountDownManager {

    private var job: Job? = null

    fun start(endMillis: Long, update: suspend (Int) -> Unit) {
        stop()
        job = MainScope().launch {
            while (true) {
                // Rounds up: 1500 ms left gives 2, 1 ms gives 1, and any time at or past the end
                // gives 0.
                val secondsLeft = ((endMillis - System.currentTimeMillis() + 999) / 1000).toInt().coerceAtLeast(0)
                update(secondsLeft)
                if (secondsLeft == 0) break
                delay(1000)
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
