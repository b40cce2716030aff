package org.elvefen.domain.usecase.user_level

import org.elvefen.domain.model.UserLevel
import org.elvefen.domain.repository.UserLevelRepository
import org.elvefen.isPremium
import org.elvefen.profile.repository.ProfileRepository

class GetUserLevelUseCase(
  private val repository: UserLevelRepository,
  private val profileRepository: ProfileRepository,
) {
  /**
   * The viewer's level, marked with whether the viewer's profile holds Premium (the level server
   * does not say).
   */
  suspend operator fun invoke(): UserLevel {
    val level = repository.getUserLevel()
    return level.copy(premiumActive = profileRepository.getMembershipTypes().isPremium())
  }
}
