/*
 * Pairs one region key with its set of region values.
 */
package org.elvefen.targeting.data

data class RegionCode(val key:String,val values:Set<String>)
