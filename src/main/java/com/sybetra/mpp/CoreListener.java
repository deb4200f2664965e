package com.sybetra.mpp;

/**
 * Listener handed to the core's preparation; the library passes none.
 */
interface CoreListener {
}
