package org.elvefen.targeting.view

/**
 * Class.toString prefixes "class ", giving "class
 * org.elvefen.targeting.view.ResultFragment".
 */
private val TAG = ResultFragment::class.java.toString()
