/*
 * Maps a targeted-ads response to AdRepository.AdResult, keeping only posts whose mapped target is
 * non-null.
 */
package org.elvefen.data.mapper

import clientapi.posts.v1.TargetAdsResponse
import org.elvefen.domain.repository.AdRepository

private const val UINT_MASK = 0xFFFF_FFFFL

fun TargetAdsResponse.toAdResult(): AdRepository.AdResult = AdRepository.AdResult(
    posts = posts.map { it.toDomain() }.filter { it.target != null },
    afterPosts = config?.after_posts?.coerceAtLeast(0) ?: 0,
    ttl = config?.ttl_ms?.toLong()?.and(UINT_MASK) ?: 0L,
)
