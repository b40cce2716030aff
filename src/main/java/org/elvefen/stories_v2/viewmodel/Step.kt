package org.elvefen.stories_v2.viewmodel

/** Two-step create flow: the list picker, then the editor. */
enum class Step { Lists, Editor }
