/*
 * Six HTTP request methods as a closed set of choices.
 */
package dev.calvelor.nzb720.core.network

enum class HttpMethod { GET, POST, PUT, PATCH, DELETE, HEAD }
