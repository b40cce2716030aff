package org.elvefen.domain.usecase.user_level

import org.elvefen.domain.model.OtherUserLevel
import org.elvefen.domain.repository.UserLevelRepository
import org.elvefen.isPremium
import org.elvefen.profile.repository.ProfileRepository

class GetOtherUserLevelUseCase(
  private val repository: UserLevelRepository,
  private val profileRepository: ProfileRepository,
) {
  /**
   * Another user's level, marked with whether the viewer (not that user) holds Premium.
   */
  suspend operator fun invoke(userId: String): OtherUserLevel {
    val level = repository.getOtherUserLevel(userId)
    return level.copy(premiumActive = profileRepository.getMembershipTypes().isPremium())
  }
}
