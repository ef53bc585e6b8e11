package dev.calvelor.nzb720.service.download

/**
 * Subclasses IllegalArgumentException, so callers catching that type also catch XML-RPC faults.
 */
private class XmlRpcFaultException : IllegalArgumentException("XML-RPC fault")
