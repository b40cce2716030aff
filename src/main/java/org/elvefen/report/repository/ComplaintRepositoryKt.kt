package org.elvefen.report.repository

/**
 * Class.toString gives the class name prefixed with "class ".
 */
private val TAG: String = ComplaintRepository::class.java.toString()
