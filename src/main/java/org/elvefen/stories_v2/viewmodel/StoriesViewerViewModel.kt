package org.elvefen.stories_v2.viewmodel

private const val TAG = "StoriesViewerVM"
