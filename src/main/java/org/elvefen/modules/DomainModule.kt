/*
 * Registers the app's domain-layer use cases with the Koin container so callers can ask for them
 * by type. Every entry is a factory definition, so each lookup builds a new use case and passes it
 * the repository resolved from the same container at that moment. One entry takes the Android
 * context instead of a repository. No repository is declared here, so this module only resolves
 * when loaded together with the modules that bind those types, and the Koin application must be
 * started with an Android context.
 */
package org.elvefen.modules

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import org.elvefen.comments.v2.CommentsRepository
import org.elvefen.domain.audience.usecase.LoadAudienceUseCase
import org.elvefen.domain.repository.ContactRepository
import org.elvefen.domain.repository.FollowerRepository
import org.elvefen.domain.repository.ReactionRepository
import org.elvefen.domain.repository.ShareRepository
import org.elvefen.domain.repository.SocialActionRepository
import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.domain.repository.SuperLikeTransactionRepository
import org.elvefen.domain.repository.UserLevelRepository
import org.elvefen.domain.stories.repository.AudienceListRepository
import org.elvefen.domain.stories.repository.StoriesRepository
import org.elvefen.domain.stories.repository.StoryUploadRepository
import org.elvefen.domain.stories.usecase.CreateAudienceListUseCase
import org.elvefen.domain.stories.usecase.DeleteAudienceListUseCase
import org.elvefen.domain.stories.usecase.DeleteStorySegmentUseCase
import org.elvefen.domain.stories.usecase.GetAudienceListUseCase
import org.elvefen.domain.stories.usecase.GetAudienceListsUseCase
import org.elvefen.domain.stories.usecase.GetMutedStoryAuthorsUseCase
import org.elvefen.domain.stories.usecase.GetMyStoryUseCase
import org.elvefen.domain.stories.usecase.GetPushFavoriteAuthorsUseCase
import org.elvefen.domain.stories.usecase.GetPushMutedAuthorsUseCase
import org.elvefen.domain.stories.usecase.GetSegmentStatusUseCase
import org.elvefen.domain.stories.usecase.GetSegmentViewCountUseCase
import org.elvefen.domain.stories.usecase.GetStoryTrayUseCase
import org.elvefen.domain.stories.usecase.GetStoryViewersUseCase
import org.elvefen.domain.stories.usecase.GetUserReelUseCase
import org.elvefen.domain.stories.usecase.InitMediaUploadUseCase
import org.elvefen.domain.stories.usecase.LoadStorySegmentUseCase
import org.elvefen.domain.stories.usecase.MuteStoryAuthorUseCase
import org.elvefen.domain.stories.usecase.PublishStoryUseCase
import org.elvefen.domain.stories.usecase.RecordStoryViewsUseCase
import org.elvefen.domain.stories.usecase.RenameAudienceListUseCase
import org.elvefen.domain.stories.usecase.ResolveStoryAccessUseCase
import org.elvefen.domain.stories.usecase.SetAudienceListMembersUseCase
import org.elvefen.domain.stories.usecase.SetPushFavoriteUseCase
import org.elvefen.domain.stories.usecase.SetPushMutedUseCase
import org.elvefen.domain.stories.usecase.SetSegmentLikeUseCase
import org.elvefen.domain.stories.usecase.SetStoriesPushUseCase
import org.elvefen.domain.stories.usecase.UnmuteStoryAuthorUseCase
import org.elvefen.domain.stories.usecase.UnpushFavoriteAuthorUseCase
import org.elvefen.domain.stories.usecase.UnpushMuteAuthorUseCase
import org.elvefen.domain.stories.usecase.UploadStoryMediaUseCase
import org.elvefen.domain.usecase.DeletePostUseCase
import org.elvefen.domain.usecase.GenerateShareUseCase
import org.elvefen.domain.usecase.ResolveRecipientUseCase
import org.elvefen.domain.usecase.ToggleBookmarkUseCase
import org.elvefen.domain.usecase.ToggleFollowUseCase
import org.elvefen.domain.usecase.ToggleRepostUseCase
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.domain.usecase.UpdateCommentUseCase
import org.elvefen.domain.usecase.UpdatePostDescriptionUseCase
import org.elvefen.domain.usecase.UpdatePostSettingsUseCase
import org.elvefen.domain.usecase.reactions.GetPostReactorsUseCase
import org.elvefen.domain.usecase.reactions.GetReactionCatalogUseCase
import org.elvefen.domain.usecase.reactions.ReactToPostUseCase
import org.elvefen.domain.usecase.reactions.UnreactPostUseCase
import org.elvefen.domain.usecase.super_like.ConvertSuperLikeUseCase
import org.elvefen.domain.usecase.super_like.DeleteSuperLikeTransactionUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikeBalanceUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikeDonatorsUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikePackagesUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikeTariffsUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikeTransactionsUseCase
import org.elvefen.domain.usecase.super_like.SendSuperLikeUseCase
import org.elvefen.domain.usecase.user_level.GetOtherUserLevelUseCase
import org.elvefen.domain.usecase.user_level.GetUserLevelUseCase
import org.elvefen.guests.repository.ActivitiesRepository
import org.elvefen.profile.repository.ProfileRepository

/**
 * Building the module only records definitions. No use case or repository is created until
 * something requests one, so a missing binding shows up as a resolution error at the first
 * injection, not at startup.
 */
val domainModule = module {
    // These use cases share SocialActionRepository. Because they are factories, each injection
    // gets its own use case object. The repository's lifetime depends on its own definition
    // elsewhere, so any state that must outlive one use case has to live there.
    factory { ToggleFollowUseCase(get<SocialActionRepository>()) }
    factory { ToggleBookmarkUseCase(get<SocialActionRepository>()) }
    factory { ToggleRepostUseCase(get<SocialActionRepository>()) }
    factory { DeletePostUseCase(get<SocialActionRepository>()) }
    // This is the only entry in the opening group that resolves ShareRepository rather than
    // SocialActionRepository.
    factory { GenerateShareUseCase(get<ShareRepository>()) }

    factory { UpdatePostDescriptionUseCase(get<SocialActionRepository>()) }

    factory { UpdatePostSettingsUseCase(get<SocialActionRepository>()) }
    // ActivitiesRepository is imported from the guests package, so that module's binding must be
    // loaded for this use case to resolve.
    factory { TrackActivityUseCase(get<ActivitiesRepository>()) }
    // androidContext() returns the Context registered when Koin was started. If Koin was started
    // without one, this call throws, but only when ResolveRecipientUseCase is actually requested.
    factory { ResolveRecipientUseCase(androidContext()) }
    // The type argument must exactly match the type under which the comments.v2 CommentsRepository
    // is bound. A binding under a different or parent type would not satisfy this get.
    factory { UpdateCommentUseCase(get<CommentsRepository>()) }

    // Super Like
    factory { GetSuperLikeTariffsUseCase(get<SuperLikeRepository>()) }
    // All six Super Like use cases read from one SuperLikeRepository. Transaction listing and
    // deletion, at the end of the module, use a separate SuperLikeTransactionRepository.
    factory { GetSuperLikePackagesUseCase(get<SuperLikeRepository>()) }
    factory { GetSuperLikeDonatorsUseCase(get<SuperLikeRepository>()) }
    factory { GetSuperLikeBalanceUseCase(get<SuperLikeRepository>()) }
    factory { SendSuperLikeUseCase(get<SuperLikeRepository>()) }
    factory { ConvertSuperLikeUseCase(get<SuperLikeRepository>()) }

    // Stories
    factory { GetStoryTrayUseCase(get<StoriesRepository>()) }
    // All twenty story use cases in this group resolve the same StoriesRepository type. Each one
    // is still a fresh object per injection, so two screens injecting the same use case do not
    // share it.
    factory { GetUserReelUseCase(get<StoriesRepository>()) }
    factory { GetMyStoryUseCase(get<StoriesRepository>()) }
    factory { SetSegmentLikeUseCase(get<StoriesRepository>()) }
    factory { DeleteStorySegmentUseCase(get<StoriesRepository>()) }
    factory { MuteStoryAuthorUseCase(get<StoriesRepository>()) }
    factory { UnmuteStoryAuthorUseCase(get<StoriesRepository>()) }
    factory { GetMutedStoryAuthorsUseCase(get<StoriesRepository>()) }
    factory { GetPushMutedAuthorsUseCase(get<StoriesRepository>()) }
    factory { SetPushMutedUseCase(get<StoriesRepository>()) }
    factory { UnpushMuteAuthorUseCase(get<StoriesRepository>()) }
    factory { GetPushFavoriteAuthorsUseCase(get<StoriesRepository>()) }
    factory { SetPushFavoriteUseCase(get<StoriesRepository>()) }
    factory { UnpushFavoriteAuthorUseCase(get<StoriesRepository>()) }
    factory { SetStoriesPushUseCase(get<StoriesRepository>()) }
    // Recording views, loading a segment and reading viewers or view counts all go through
    // StoriesRepository. Any caching or batching of views therefore belongs to that repository,
    // not to these factories.
    factory { RecordStoryViewsUseCase(get<StoriesRepository>()) }
    factory { LoadStorySegmentUseCase(get<StoriesRepository>()) }
    factory { GetStoryViewersUseCase(get<StoriesRepository>()) }
    factory { GetSegmentViewCountUseCase(get<StoriesRepository>()) }
    factory { ResolveStoryAccessUseCase(get<StoriesRepository>()) }

    // Story upload pipeline
    factory { InitMediaUploadUseCase(get<StoryUploadRepository>()) }
    // The upload steps share StoryUploadRepository but are separate factories. Any state carried
    // from one step to the next cannot rely on the same use case instance being injected twice.
    factory { UploadStoryMediaUseCase(get<StoryUploadRepository>()) }
    factory { PublishStoryUseCase(get<StoryUploadRepository>()) }
    factory { GetSegmentStatusUseCase(get<StoryUploadRepository>()) }

    // Audience lists
    factory { GetAudienceListsUseCase(get<AudienceListRepository>()) }
    // All six audience-list operations take AudienceListRepository, a different type from
    // StoriesRepository, so each needs its own binding.
    factory { GetAudienceListUseCase(get<AudienceListRepository>()) }
    factory { CreateAudienceListUseCase(get<AudienceListRepository>()) }
    factory { RenameAudienceListUseCase(get<AudienceListRepository>()) }
    factory { SetAudienceListMembersUseCase(get<AudienceListRepository>()) }
    factory { DeleteAudienceListUseCase(get<AudienceListRepository>()) }

    // Audience loading — followers + contacts
    factory { LoadAudienceUseCase(get<FollowerRepository>(), get<ContactRepository>()) }

    // User level
    factory { GetUserLevelUseCase(get<UserLevelRepository>(), get<ProfileRepository>()) }
    // Both level use cases need UserLevelRepository and ProfileRepository. If either binding is
    // absent, resolving either use case fails.
    factory { GetOtherUserLevelUseCase(get<UserLevelRepository>(), get<ProfileRepository>()) }

    // Reactions
    factory { GetReactionCatalogUseCase(get<ReactionRepository>()) }
    // Reacting, unreacting, the catalog and the reactor list all resolve ReactionRepository.
    factory { ReactToPostUseCase(get<ReactionRepository>()) }
    factory { UnreactPostUseCase(get<ReactionRepository>()) }
    factory { GetPostReactorsUseCase(get<ReactionRepository>()) }

    // Super Like transactions
    factory { GetSuperLikeTransactionsUseCase(get<SuperLikeTransactionRepository>()) }
    // Only these two use cases depend on SuperLikeTransactionRepository, so removing them would
    // leave that binding unused by this module.
    factory { DeleteSuperLikeTransactionUseCase(get<SuperLikeTransactionRepository>()) }
}
