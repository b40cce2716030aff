/*
 * Copies a network MediaData into the local Media entity field for field, with no conversion, so a
 * new media field must be added on both sides.
 */
package org.elvefen.data.local.entity.mappers

import org.elvefen.data.local.entity.Media
import org.elvefen.request.models.MediaData

class MediaDataToMediaMapper {
    fun transform(data: MediaData): Media {
        return Media(
            id = data.id,
            position = data.position,
            type = data.type,
            url = data.url,
            orientation = data.orientation,
            preload_photo = data.preload_photo
        )
    }
}
