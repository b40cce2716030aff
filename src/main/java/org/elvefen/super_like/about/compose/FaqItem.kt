package org.elvefen.super_like.about.compose
