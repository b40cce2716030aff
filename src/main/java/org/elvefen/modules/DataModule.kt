package org.elvefen.modules

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.elvefen.authv2.data.AndroidAuthV2CloudBackupGateway
import org.elvefen.authv2.data.AndroidAuthV2NetworkAvailability
import org.elvefen.authv2.data.AppAuthV2NetworkController
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthV2AccountFinalizer
import org.elvefen.authv2.data.AuthV2BootstrapStore
import org.elvefen.authv2.data.AuthV2NetworkAvailability
import org.elvefen.authv2.data.AuthV2NetworkController
import org.elvefen.authv2.data.BillingClientPreAuthGooglePlayGateway
import org.elvefen.authv2.data.ChatFederatedAuthenticationGateway
import org.elvefen.authv2.data.ChatOtpAuthGateway
import org.elvefen.authv2.data.ChatOtpVerificationGateway
import org.elvefen.authv2.data.ChatPasskeyGateway
import org.elvefen.authv2.data.CloudBackupGateway
import org.elvefen.authv2.data.DefaultPreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.data.EncryptedAuthV2BootstrapStore
import org.elvefen.authv2.data.EncryptedPreAuthPremiumPurchaseStore
import org.elvefen.authv2.data.FederatedAuthenticationGateway
import org.elvefen.authv2.data.HttpPreAuthPremiumGateway
import org.elvefen.authv2.data.NoIntegrityTokenProvider
import org.elvefen.authv2.data.OtpAuthGateway
import org.elvefen.authv2.data.OtpVerificationGateway
import org.elvefen.authv2.data.PasskeyGateway
import org.elvefen.authv2.data.PreAuthGooglePlayBillingGateway
import org.elvefen.authv2.data.PreAuthPremiumPurchaseProcessor
import org.elvefen.authv2.data.SignalAuthV2AccountFinalizer
import org.elvefen.authv2.data.AuthV2ProfileFinalizer
import org.elvefen.authv2.data.HttpAuthV2SocialProfileGateway
import org.elvefen.authv2.data.JournaledAuthV2ProfileFinalizer
import org.elvefen.authv2.data.SignalAuthV2ProfileFinalizationOperations
import org.elvefen.authv2.platform.AndroidPasskeyCapabilityProvider
import org.elvefen.authv2.platform.PasskeyCapabilityProvider
import org.elvefen.billing.repository.BillingRepository
import org.elvefen.block.repository.UserBlockRepository
import org.elvefen.business.repository.BusinessRepository
import org.elvefen.business.repository.BusinessRepositoryImpl
import org.elvefen.business.worktimesettings.repository.WorkTimeSettingsRepository
import org.elvefen.comments.v2.CommentsRepository
import org.elvefen.comments.v2.CommentsRepositoryImpl
import org.elvefen.contacts.repository.ContactsRepository
import org.elvefen.contacts.repository.ContactsRepositoryImpl
import org.elvefen.contacts.repository.SearchHistoryRepository
import org.elvefen.contacts.repository.SearchHistoryRepositoryImpl
import org.elvefen.data.local.ReactionCatalogStore
import org.elvefen.data.mapper.RecommendationReelsMapper
import org.elvefen.data.mapper.SubscriptionPostMapper
import org.elvefen.data.repository.AdRepositoryImpl
import org.elvefen.data.repository.BusinessAccountsRemoteDataSource
import org.elvefen.data.repository.ContactRepositoryImpl
import org.elvefen.data.repository.ContentFeedRepositoryImpl
import org.elvefen.data.repository.FollowerRepositoryImpl
import org.elvefen.data.repository.ReactionRepositoryImpl
import org.elvefen.data.repository.ShareRepositoryImpl
import org.elvefen.data.repository.SocialActionRepositoryImpl
import org.elvefen.data.repository.SuperLikeRepositoryImpl
import org.elvefen.data.repository.SuperLikeTransactionRepositoryImpl
import org.elvefen.data.repository.UserLevelRepositoryImpl
import org.elvefen.data.stories.repository.AudienceListRepositoryImpl
import org.elvefen.data.stories.repository.CachingAudienceListRepository
import org.elvefen.data.stories.repository.CachingStoriesRepository
import org.elvefen.data.stories.repository.StoriesRepositoryImpl
import org.elvefen.data.stories.repository.StoryUploadRepositoryImpl
import org.elvefen.domain.repository.AdRepository
import org.elvefen.domain.repository.ContactRepository
import org.elvefen.domain.repository.ContentFeedRepository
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
import org.elvefen.grid_posts.repository.GridPostsRepository
import org.elvefen.grid_posts.repository.GridPostsRepositoryImpl
import org.elvefen.guests.repository.ActivitiesRepository
import org.elvefen.guests.repository.ActivitiesRepositoryImpl
import org.elvefen.integrity.IntegrityTokenProvider
import org.elvefen.mini_app.repository.MiniAppRepository
import org.elvefen.mini_app.repository.MiniAppRepositoryImpl
import org.elvefen.payment.repository.PaymentRepository
import org.elvefen.payment.v2.catalog.DefaultGooglePlayFallbackCatalog
import org.elvefen.payment.v2.catalog.GooglePlayFallbackCatalog
import org.elvefen.payment.v2.catalog.GooglePlayOneTimeCatalogPriceResolver
import org.elvefen.payment.v2.catalog.HttpSubscriptionCatalogGateway
import org.elvefen.payment.v2.catalog.OneTimeCatalogPriceResolver
import org.elvefen.payment.v2.catalog.SubscriptionCatalogGateway
import org.elvefen.payment.v2.catalog.SubscriptionKind
import org.elvefen.payment.v2.data.BillingClientSelfGooglePlayGateway
import org.elvefen.payment.v2.data.EncryptedSelfPaymentStore
import org.elvefen.payment.v2.data.HttpSelfPaymentGateway
import org.elvefen.payment.v2.data.PaymentIdentityProvider
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentStore
import org.elvefen.payment.v2.data.SignalPaymentIdentityProvider
import org.elvefen.payment.v2.domain.AndroidPaymentProviderPolicy
import org.elvefen.payment.v2.domain.DefaultSelfPaymentCoordinator
import org.elvefen.payment.v2.domain.PaymentProviderPolicy
import org.elvefen.payment.v2.domain.SelfPaymentCoordinator
import org.elvefen.payment.v2.gift.DefaultGiftPaymentCoordinator
import org.elvefen.payment.v2.gift.EncryptedGiftPaymentStore
import org.elvefen.payment.v2.gift.GiftPaymentCoordinator
import org.elvefen.payment.v2.gift.GiftPaymentGateway
import org.elvefen.payment.v2.gift.GiftPaymentStore
import org.elvefen.payment.v2.gift.HttpGiftPaymentGateway
import org.elvefen.posts.repository.PostRepository
import org.elvefen.postuploader.tus_io.TusUploadManager
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.report.repository.ComplaintRepository
import org.elvefen.services.repository.BusinessAccountsListRepository
import org.elvefen.sticker_store.repository.StickerRepository
import org.elvefen.sticker_store.repository.StickerRepositoryImpl
import org.elvefen.stickers.repository.StickersRepository
import org.elvefen.stickers.repository.StickersRepositoryImpl
import org.elvefen.stickers.viewmodels.StickersByCategoryViewModel
import org.elvefen.stickers.viewmodels.StickersViewModel
import org.elvefen.subscription.repository.SubscriptionRepository
import org.elvefen.targeting.repository.TargetingRepository
import org.elvefen.targeting.repository.TargetingRepositoryImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module of the social layer's data: the repositories and gateways that the view models, use
 * cases (domainModule) and screens ask for, each bound to its implementation in the tree. The APIs
 * come from networkModule and [org.elvefen.data.local.database.SocialDatabase] from databaseModule.
 */
val dataModule = module {

  // Analytics preferences, a file of their own (HomeViewModel, MyProfileViewModel, ProfileRepository, help settings).
  single(named("analyticsPrefs")) {
    androidApplication().getSharedPreferences("analyticsPrefs", Context.MODE_PRIVATE)
  }

  // Posts, feeds, comments, reactions
  single<SocialActionRepository> { SocialActionRepositoryImpl(get(), get()) }
  single<ShareRepository> { ShareRepositoryImpl(get()) }
  single { PostRepository(get()) }
  single<GridPostsRepository> { GridPostsRepositoryImpl(get(), get()) }
  single { SubscriptionPostMapper() }
  single { RecommendationReelsMapper() }
  single<ContentFeedRepository> { ContentFeedRepositoryImpl(get(), get(), get(), get(), get()) }
  single { ReactionCatalogStore(androidContext()) }
  single<ReactionRepository> { ReactionRepositoryImpl(get(), get()) }
  single<CommentsRepository> { CommentsRepositoryImpl(get()) }
  single<AdRepository> { AdRepositoryImpl(get()) }

  // Profiles, followers, contacts, guests, blocking and complaints
  single { ProfileRepository(get(), get(), get(), get(named("analyticsPrefs"))) }
  single<FollowerRepository> { FollowerRepositoryImpl(get()) }
  single<ContactRepository> { ContactRepositoryImpl(get()) }
  single<ContactsRepository> { ContactsRepositoryImpl(get(), get()) }
  single<SearchHistoryRepository> { SearchHistoryRepositoryImpl(get()) }
  single<ActivitiesRepository> { ActivitiesRepositoryImpl(get()) }
  single { UserBlockRepository(get(), get()) }
  single { ComplaintRepository(get(), get()) }

  // Stories: the caching decorators wrap the network repositories, so every screen shares one cache.
  single<StoriesRepository> { CachingStoriesRepository(StoriesRepositoryImpl(get())) }
  single { TusUploadManager(androidContext()) }
  single<StoryUploadRepository> { StoryUploadRepositoryImpl(get(), get()) }
  single<AudienceListRepository> { CachingAudienceListRepository(AudienceListRepositoryImpl(get())) }

  // Super Like and user level
  single<SuperLikeRepository> { SuperLikeRepositoryImpl(get(), get()) }
  single<SuperLikeTransactionRepository> { SuperLikeTransactionRepositoryImpl(get()) }
  single<UserLevelRepository> { UserLevelRepositoryImpl(get()) }

  // Stickers: the store's repository, and the older sticker screens with their repository (the
  // screens ask Koin for their view models directly).
  single<StickerRepository> { StickerRepositoryImpl(get(), get(), get()) }
  single<StickersRepository> { StickersRepositoryImpl(get()) }
  factory { StickersViewModel(get()) }
  factory { StickersByCategoryViewModel(get()) }

  // Mini apps, business, services, targeting
  single<MiniAppRepository> { MiniAppRepositoryImpl(get()) }
  single { BusinessAccountsRemoteDataSource(get()) }
  single<BusinessRepository> { BusinessRepositoryImpl(get(), get()) }
  single { WorkTimeSettingsRepository(get(), get()) }
  single { BusinessAccountsListRepository(get(), get()) }
  single<TargetingRepository> { TargetingRepositoryImpl(get()) }

  // Payments
  single<PaymentIdentityProvider> { SignalPaymentIdentityProvider() }
  single<PaymentProviderPolicy> { AndroidPaymentProviderPolicy }
  single<SelfGooglePlayBillingGateway> { BillingClientSelfGooglePlayGateway(androidContext()) }
  single<SubscriptionCatalogGateway> { HttpSubscriptionCatalogGateway(get()) }
  single<GooglePlayFallbackCatalog> { DefaultGooglePlayFallbackCatalog(get(), get()) }
  // StickerRepositoryImpl and SuperLikeRepositoryImpl price their one-time products with it.
  single<OneTimeCatalogPriceResolver> { GooglePlayOneTimeCatalogPriceResolver(get(), get(), get()) }
  single<SelfPaymentStore> { EncryptedSelfPaymentStore(androidContext()) }
  single<SelfPaymentGateway> { HttpSelfPaymentGateway(get()) }
  single<GiftPaymentStore> { EncryptedGiftPaymentStore(androidContext()) }
  single<GiftPaymentGateway> { HttpGiftPaymentGateway(get()) }
  single<SelfPaymentCoordinator> {
    val identity = get<PaymentIdentityProvider>()
    DefaultSelfPaymentCoordinator(get(), get(), get(), { identity.current()?.accountId }, CoroutineScope(SupervisorJob() + Dispatchers.IO))
  }
  single<GiftPaymentCoordinator> {
    val identity = get<PaymentIdentityProvider>()
    DefaultGiftPaymentCoordinator(get(), get(), get(), { identity.current()?.accountId }, CoroutineScope(SupervisorJob() + Dispatchers.IO))
  }
  single { PaymentRepository(get(), get(), get(), get(), get()) }
  single { BillingRepository(get(), get()) }
  // A factory on purpose: each BuyPremiumViewModel sets its own listeners.
  factory { SubscriptionRepository(androidContext(), get(), SubscriptionKind.PREMIUM) }

  // Sign-in (AuthV2Activity, auth method settings)
  single<AuthV2NetworkController> { AppAuthV2NetworkController(androidApplication()) }
  single<AuthV2NetworkAvailability> { AndroidAuthV2NetworkAvailability(androidContext()) }
  single<AuthV2BootstrapStore> { EncryptedAuthV2BootstrapStore(androidContext()) }
  // Play Integrity is not served in this build: OTP requests go without a token.
  single<IntegrityTokenProvider> { NoIntegrityTokenProvider }
  single<OtpAuthGateway> { ChatOtpAuthGateway(get(), get(), get()) }
  single<OtpVerificationGateway> { ChatOtpVerificationGateway(androidApplication(), get(), get()) }
  single<PasskeyGateway> { ChatPasskeyGateway(androidApplication(), get(), get()) }
  single<PasskeyCapabilityProvider> { AndroidPasskeyCapabilityProvider(androidContext()) }
  single<FederatedAuthenticationGateway> { ChatFederatedAuthenticationGateway(androidApplication(), get(), get()) }
  single { AuthMethodsRepository(get()) }
  single<AuthV2AccountFinalizer> { SignalAuthV2AccountFinalizer(androidApplication(), get()) }
  single<AuthV2ProfileFinalizer> {
    JournaledAuthV2ProfileFinalizer(get(), SignalAuthV2ProfileFinalizationOperations(androidApplication(), HttpAuthV2SocialProfileGateway(get(), get())))
  }
  single<PreAuthGooglePlayBillingGateway> { BillingClientPreAuthGooglePlayGateway(androidContext()) }
  single<PreAuthPremiumPurchaseProcessor> {
    DefaultPreAuthPremiumPurchaseProcessor(
      EncryptedPreAuthPremiumPurchaseStore(androidContext()),
      HttpPreAuthPremiumGateway(get()),
      get(),
    )
  }
  single<CloudBackupGateway> { AndroidAuthV2CloudBackupGateway(androidContext(), get(), get()) }
}
