/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package dev.calvelor.nzb720.integration.migration

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
