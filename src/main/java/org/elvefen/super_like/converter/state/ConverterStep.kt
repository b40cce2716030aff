package org.elvefen.super_like.converter.state

/**
 * The converter screen has exactly two phases. [Success] carries the main
 * units received by a successful convert.
 */
internal sealed interface ConverterStep {
    data object Configure : ConverterStep
    /**
     * gained is the client-side preview taken at submit time, not a server figure.
     */
    data class Success(val gained: Int) : ConverterStep
}
