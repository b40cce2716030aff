/*
 * Draws each QR code pixel as a circle at one of three scales. A scale is picked at random and
 * kept while consecutive calls pass equal neighbours, so each instance carries state from one call
 * to the next.
 */
package org.elvefen.utils

import android.graphics.Path
import com.github.alexzhirkevich.customqrgenerator.style.Neighbors
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape
import kotlin.random.Random

class CircleRandomRadius : QrVectorPixelShape {

    private val shapes = listOf(
        QrVectorPixelShape.Circle(0.6f),
        QrVectorPixelShape.Circle(0.75f),
        QrVectorPixelShape.Circle(0.9f)
    )

    private var lastNeighbors: Neighbors = Neighbors.empty
    private var lastShape: QrVectorPixelShape.Circle = shapes.random(Random.Default)

    override fun createPath(size: Float, neighbors: Neighbors): Path {
        if (lastNeighbors != neighbors) {
            lastNeighbors = neighbors
            lastShape = shapes.random(Random.Default)
        }
        return lastShape.createPath(size, neighbors)
    }
}
