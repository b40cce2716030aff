/*
 * Registers the app's dependency graph as a single Koin module, covering push notifications, video
 * playback, content and story state, ads, and the view models for most screens. A `single` is
 * built lazily on its first request and then shared, a `factory` builds a new object on every
 * request, and a `viewModel` is built through Koin's ViewModel factory and kept by the requesting
 * owner's ViewModelStore. Each untyped `get()` is resolved by the constructor parameter's type
 * when the object is built. A missing or ambiguous definition therefore fails at that moment, not
 * when the app starts. Shared state passes between definitions through singletons: the
 * `_preferences` file, the `ADS_SCOPE` coroutine scope, the content stores and the story stores.
 */
package org.elvefen.modules

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.elvefen.ProfileJavaPresenter
import org.elvefen.authsettings.AuthMethodsSettingsViewModel
import org.elvefen.billing.viewmodel.BuyPremiumViewModel
import org.elvefen.block.viewModel.UserReportViewModel
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.comments.viewmodel.CommentsViewModel
import org.elvefen.contacts.viewmodel.ContactsViewModel
import org.elvefen.content_base.ads.AdInteractionDispatcher
import org.elvefen.content_base.ads.AdInventory
import org.elvefen.content_base.state.ContentDataHolder
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.content_base.view_model.ContentFeedDeps
import org.elvefen.content_base.view_model.ContentRefreshViewModel
import org.elvefen.content_base.bottomsheet.more_actions.ContentActionsViewModel
import org.elvefen.data.stories.repository.AccountExtrasRepository
import org.elvefen.domain.audience.model.AudienceSource
import org.elvefen.download.job.ContentDownloadJob
import org.elvefen.grid_posts.vm.GridPostsViewModel
import org.elvefen.guests.viewmodels.ActivitiesStateHolder
import org.elvefen.guests.viewmodels.ActivitiesViewModel
import org.elvefen.home.viewmodel.HomeViewModel
import org.elvefen.media.player.MuteStateManager
import org.elvefen.media.player.VideoPlayerFactory
import org.elvefen.media.player.VideoPreFetcher
import org.elvefen.media.player.VideoPreFetcherImpl
import org.elvefen.notifications.push.PushDetailsRepository
import org.elvefen.notifications.push.PushNotificationPresenter
import org.elvefen.notifications.push.PushNotificationStore
import org.elvefen.notifications.push.PushNotifications
import org.elvefen.notifications.viewmodels.NotificationsViewModel
import org.elvefen.payment.v2.domain.SelfPaymentCoordinator
import org.elvefen.payment.v2.ui.PaymentCheckoutViewModel
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.posts_v2.view_model.PostLikesViewModel
import org.elvefen.posts_v2.view_model.PostViewModel
import org.elvefen.posts.viewmodel.PostsViewModel
import org.elvefen.profile.viewmodel.FollowersAndFollowingViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.profile.viewmodel.ProfileViewModel
import org.elvefen.profile.viewmodel.ShowQrViewModel
import org.elvefen.reels.view_model.ReelsViewModel
import org.elvefen.report.viewmodel.ComplaintViewModel
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.services.viewmodel.BusinessAccountsListViewModel
import org.elvefen.sticker_store.viewModel.MyStickersViewModel
import org.elvefen.sticker_store.viewModel.StickerListViewModel
import org.elvefen.sticker_store.viewModel.StickerPackViewModel
import org.elvefen.stories_v2.report.StoryViewPreferences
import org.elvefen.stories_v2.report.StoryViewReporter
import org.elvefen.stories_v2.ring.StoryRingViewModel
import org.elvefen.stories_v2.settings.hub.StoriesSettingsHubViewModel
import org.elvefen.stories_v2.settings.notifications.StoryNotificationPreferences
import org.elvefen.stories_v2.settings.notifications.StoryNotificationsViewModel
import org.elvefen.stories_v2.settings.people.hidden.HiddenStoriesViewModel
import org.elvefen.stories_v2.settings.people.mutednotify.MutedNotifyViewModel
import org.elvefen.stories_v2.settings.people.notify.NotifyAuthorsViewModel
import org.elvefen.stories_v2.state.StoryPresenceStore
import org.elvefen.stories_v2.state.StoryRingStateProvider
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.stories_v2.upload.StoryUploadStore
import org.elvefen.stories_v2.viewmodel.AudienceListsViewModel
import org.elvefen.stories_v2.viewmodel.StoriesFeedViewModel
import org.elvefen.stories_v2.viewmodel.StoriesViewerViewModel
import org.elvefen.stories_v2.viewmodel.StoryPeoplePickerViewModel
import org.elvefen.stories_v2.viewmodel.StoryUploadViewModel
import org.elvefen.stories_v2.viewmodel.StoryViewersViewModel
import org.elvefen.subscription.viewmodel.SubscriptionViewModel
import org.elvefen.super_like.converter.view_model.SuperLikeConverterViewModel
import org.elvefen.super_like.transactions.view_model.SuperLikeTransactionsViewModel
import org.elvefen.super_like.view_model.SuperLikeBalanceViewModel
import org.elvefen.super_like.view_model.SuperLikeDonatorsViewModel
import org.elvefen.super_like.view_model.SuperLikeSendViewModel
import org.elvefen.super_like.view_model.SuperLikeTariffsViewModel
import org.elvefen.targeting.advertisement.viewModel.AdvertisementViewModel
import org.elvefen.targeting.viewModel.AddUrlFragmentViewModel
import org.elvefen.targeting.viewModel.BudgetFragmentViewModel
import org.elvefen.targeting.viewModel.NewAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.ResultFragmentViewModel
import org.elvefen.targeting.viewModel.SelectAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingFragmentViewModel
import org.elvefen.trending.viewmodels.TrendingViewModel
import org.elvefen.user_level.view_model.OtherUserLevelViewModel
import org.elvefen.user_level.view_model.UserLevelViewModel
import org.thoughtcrime.securesms.components.settings.app.appearance.AppearanceSettingsViewModel
import org.thoughtcrime.securesms.components.settings.app.help.viewmodel.HelpSettingsViewModel
import org.thoughtcrime.securesms.components.settings.app.privacy.PrivacySettingsViewModel
import org.thoughtcrime.securesms.contacts.sync.ContactSyncService
import org.thoughtcrime.securesms.preferences.viewModel.BackupServerViewModel

/**
 * Qualifier name used by the scope definition and both ads consumers. All three must spell it the
 * same way, or resolution fails when the ads classes are first requested.
 */
private const val ADS_SCOPE = "adsScope"

val appModule = module {

    // The three `get()` calls in `PushNotifications` below are matched by parameter type, so any
    // of its constructor parameters must have a type that some definition provides.
    single<PushDetailsRepository> { PushDetailsRepository(get()) }
    single<PushNotificationStore> {
        // Push state lives in its own private preferences file named "push_v2", apart from the
        // general preferences file defined below.
        PushNotificationStore(
            androidApplication().getSharedPreferences("push_v2", Context.MODE_PRIVATE),
        )
    }
    single<PushNotificationPresenter> { PushNotificationPresenter(androidApplication()) }
    single<PushNotifications> {
        PushNotifications(get(), get(), get())
    }
    // Qualified by name, so a plain `get<SharedPreferences>()` does not match it. Consumers must
    // ask for `named("_preferences")`. The file name is the package name plus "_preferences",
    // which is the same file Android's default shared preferences use.
    single(named("_preferences")) {
        androidApplication().run {
            getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
        }
    }
    single<VideoPlayerFactory> { VideoPlayerFactory(get()) }
    // Both arguments are read from the one `VideoPlayerFactory` singleton, so the prefetcher and
    // the factory work on the same cache object. The two `get` calls return the same instance.
    single<VideoPreFetcher> { VideoPreFetcherImpl(get<VideoPlayerFactory>().cacheDataSourceFactory, get<VideoPlayerFactory>().cache) }
    single<MuteStateManager> { MuteStateManager(get()) }

    // These stores have no dependencies and are singletons, so every consumer that receives them
    // reads and writes one shared instance for the life of the container.
    single<ContentStateStore> { ContentStateStore() }
    single<ContentDataHolder> { ContentDataHolder() }

    // Story seen and presence state is shared the same way: each store exists once, and every
    // story view model that injects it sees the others' updates.
    single<StorySeenStore> { StorySeenStore() }
    single<StoryPresenceStore> { StoryPresenceStore() }

    single<AccountExtrasRepository> { AccountExtrasRepository(get(), get()) }
    single<StoryRingStateProvider> { StoryRingStateProvider(get(), get()) }
    single<StoryViewReporter> { StoryViewReporter(get()) }
    // This class and `StoryNotificationPreferences` below both receive the same `_preferences`
    // file, so their keys share one namespace with each other and with `PrivacySettingsViewModel`.
    single<StoryViewPreferences> { StoryViewPreferences(get(named("_preferences"))) }
    single<StoryNotificationPreferences> {
        StoryNotificationPreferences(get(named("_preferences")))
    }
    single<StoryUploadStore> { StoryUploadStore() }
    // `SupervisorJob` keeps one failing child coroutine from cancelling the scope or its siblings,
    // and `Dispatchers.IO` runs the work off the main thread. Nothing here cancels the scope, so
    // it lives as long as the container.
    single(named(ADS_SCOPE)) { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    // Gets the same scope instance as `AdInteractionDispatcher`, so both run their work in the
    // same scope.
    single<AdInventory> { AdInventory(get(), get(), get(named(ADS_SCOPE))) }
    single<AdInteractionDispatcher> {
        AdInteractionDispatcher(
            get(),
            get(named(ADS_SCOPE)),
            get(),
        )
    }
    // Bundles fifteen dependencies resolved by type. If any of them has no definition, the error
    // appears the first time `ContentFeedDeps` is requested.
    single<ContentFeedDeps> {
        ContentFeedDeps(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // `factory` hands out a fresh `ContentDownloadJob.Factory` on every request, so no state
    // carries over between callers.
    factory { ContentDownloadJob.Factory() }
    single { ContactSyncService(get()) }
    single { ActivitiesStateHolder(get()) }
    // These view models are declared as `single`, not `viewModel`. One instance is shared by every
    // screen that injects it, and no ViewModelStore owns or clears it.
    single { PostsViewModel(get()) }
    single { MyProfileViewModel(get(), get(named("analyticsPrefs"))) }
    single { MyStickersViewModel(get()) }

    single { UserReportViewModel(get()) }

    // Declared as `factory`, so every injection builds a new instance that no ViewModelStore keeps
    // across configuration changes.
    factory { ShowQrViewModel() }
    factory { ProfileJavaPresenter(get()) }
    factory { NotificationsViewModel(get()) }
    factory { BusinessViewModel(get(), get()) }
    // From here on, `viewModel` definitions are kept by the owner's ViewModelStore, so the same
    // owner gets the same instance back after a configuration change.
    viewModel { PostViewModel(get(), get()) }
    viewModel { AuthMethodsSettingsViewModel(get(), get(), get()) }
    viewModel { ReelsViewModel(get(), get()) }
    viewModel { StoriesFeedViewModel(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
    ) }
    viewModel { StoryRingViewModel(get(), get()) }
    viewModel { StoriesViewerViewModel(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
    ) }
    // Takes the `Application` itself as its first argument instead of resolving it by type.
    viewModel { StoryUploadViewModel(
        androidApplication(),
        get(),
        get(),
        get(),
        get(),
        get(),
    ) }
    // Takes a runtime parameter: the caller must pass an `AudienceSource` through `parametersOf`.
    // The destructured lambda takes the first parameter, and a missing or wrongly typed value
    // fails when the view model is built.
    viewModel { (source: AudienceSource) ->
        StoryPeoplePickerViewModel(get(), source)
    }
    viewModel { AudienceListsViewModel(get(), get(), get(), get(), get(), get(), get()) }
    viewModel { StoryViewersViewModel(get(), get(), get()) }
    viewModel { StoriesSettingsHubViewModel(get()) }
    viewModel { StoryNotificationsViewModel(get(), get()) }
    viewModel { HiddenStoriesViewModel(get(), get()) }
    viewModel { NotifyAuthorsViewModel(get(), get()) }
    viewModel { MutedNotifyViewModel(get(), get()) }
    viewModel { ContentRefreshViewModel() }
    viewModel { ContentActionsViewModel(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
    ) }
    viewModel { PostLikesViewModel(get(), get()) }
    viewModel { GridPostsViewModel(get(), get()) }
    // Along with `MyProfileViewModel` and `HelpSettingsViewModel`, it resolves preferences
    // qualified as `analyticsPrefs`. Building it fails if no loaded module provides that name.
    viewModel { HomeViewModel(get(), get(named("analyticsPrefs"))) }
    viewModel { ContactsViewModel(get(), get(), get()) }
    viewModel { FollowersAndFollowingViewModel(get()) }
    viewModel { TrendingViewModel(get()) }
    viewModel { ProfileViewModel(get(), get(), get()) }
    viewModel { BuyPremiumViewModel(get(), get()) }
    viewModel { ActivitiesViewModel(get()) }
    viewModel { ComplaintViewModel(get()) }
    viewModel { PaymentViewModel(get()) }

    viewModel { PaymentCheckoutViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { SubscriptionViewModel(get(), get()) }
    viewModel { CommentsViewModel(get(), get()) }
    viewModel { TargetingFragmentViewModel(get()) }
    viewModel { ResultFragmentViewModel(get()) }
    viewModel { NewAudienceFragmentViewModel(get()) }
    viewModel { SelectAudienceFragmentViewModel(get()) }
    viewModel { BudgetFragmentViewModel(get()) }
    viewModel { AddUrlFragmentViewModel(get()) }
    // Receives only the `updates` property of `SelfPaymentCoordinator`. That property is read
    // once, when the view model is built, and passed as the named `paymentUpdates` argument.
    viewModel { AdvertisementViewModel(get(), paymentUpdates = get<SelfPaymentCoordinator>().updates) }

    viewModel { HelpSettingsViewModel(get(named("analyticsPrefs"))) }
    viewModel { BusinessAccountsListViewModel(get(), get()) }
    // Its first argument is the shared `_preferences` file, the same one the story preference
    // classes use.
    viewModel { PrivacySettingsViewModel(get(named("_preferences")), get()) }
    viewModel { AppearanceSettingsViewModel(get()) }
    viewModel { StickerListViewModel(get(), get(), get()) }
    viewModel { StickerPackViewModel(get()) }
    viewModel { BackupServerViewModel(get()) }
    // Referenced by its fully qualified name rather than through an import.
    viewModel { org.elvefen.mini_app.viewmodel.MiniAppViewModel(get()) }

    viewModel { SuperLikeSendViewModel(get(), get(), get(), get()) }
    viewModel { SuperLikeDonatorsViewModel(get()) }
    viewModel { SuperLikeBalanceViewModel(get()) }
    viewModel { SuperLikeTariffsViewModel(get()) }
    viewModel { UserLevelViewModel(get()) }
    // The caller supplies the username through `parametersOf`. Each `(ViewModelStoreOwner, key)`
    // pair keeps the instance it first created, so a new username needs its own owner or key.
    viewModel { (username: String) ->
        OtherUserLevelViewModel(get(), username)
    }
    viewModel { SuperLikeTransactionsViewModel(get(), get()) }
    // The caller-supplied `SuperLikeBalance` is passed as the first constructor argument, and the
    // remaining argument is resolved by type.
    viewModel { (balance: SuperLikeBalance) ->
        SuperLikeConverterViewModel(balance, get())
    }
}
