/*
 * Three kinds of refresh lease: configuration warmup, visible activity and manual.
 */
package dev.calvelor.nzb720.integration

enum class RefreshLease {
    CONFIGURATION_WARMUP,
    VISIBLE_ACTIVITY,
    MANUAL,
}
