package org.elvefen.super_like.converter.compose

/**
 * Visual+behavioural phase of the convert sticky button.
 */
internal enum class ConvertButtonPhase { Close, Choose, Convert, Converting }
