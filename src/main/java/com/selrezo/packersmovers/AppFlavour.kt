/*
 * Pairs each app flavour constant with its flavour name string.
 */
package com.selrezo.packersmovers

enum class AppFlavour(val flavours: String) {
    HOOD_SELLER("homeServices")
}
