/*
 * Three severity levels, declared in order from OK through WARN to BROKEN.
 */
package net.dramevan.mobile.files

/**
 * Enum ordinals follow declaration order, so comparing values ranks BROKEN above WARN above OK.
 */
enum class Severity { OK, WARN, BROKEN }
