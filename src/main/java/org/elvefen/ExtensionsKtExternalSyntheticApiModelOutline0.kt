package org.elvefen

// Synthetic selector class used by D8/R8 API modeling.
abstract class ExtensionsKtExternalSyntheticApiModelOutline0
