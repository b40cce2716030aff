/*
 * Declares an empty internal abstract class with no members or behavior.
 */
package org.elvefen.targeting.statistics

internal abstract class StatisticsActivityOnCreate3ExternalSyntheticApiModelOutline1
