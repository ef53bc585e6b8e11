/*
 * Module-internal IllegalArgumentException with a fixed message; it carries no fault code, text or
 * cause.
 */
package dev.calvelor.nzb720.service.download

internal class XmlRpcFaultException : IllegalArgumentException("XML-RPC fault")
