package org.elvefen.stories_v2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.domain.stories.model.AudienceListKind
import org.elvefen.domain.stories.model.StoryAudience
import org.elvefen.domain.stories.model.StoryAudienceScope
import org.elvefen.domain.stories.model.StoryDraft
import org.elvefen.domain.stories.model.StoryKind
import org.elvefen.domain.stories.model.StoryRateLimitException
import org.elvefen.domain.stories.model.StorySettings
import org.elvefen.domain.stories.model.StoryTextPayload
import org.elvefen.domain.stories.model.StoryValidationException
import org.elvefen.domain.stories.usecase.GetAudienceListsUseCase
import org.elvefen.domain.stories.usecase.InitMediaUploadUseCase
import org.elvefen.domain.stories.usecase.PublishStoryUseCase
import org.elvefen.postuploader.util.ImagePostProcessor
import org.elvefen.postuploader.util.VideoPostProcessor
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.stories_v2.analytics.StoriesAnalytics
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.analytics.analyticsValue
import org.elvefen.stories_v2.upload.StoryUploadFiles
import org.elvefen.stories_v2.upload.StoryUploadJob
import org.elvefen.stories_v2.upload.StoryUploadState
import org.elvefen.stories_v2.upload.StoryUploadStatus
import org.elvefen.stories_v2.upload.StoryUploadStore
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.mediasend.Media
import org.thoughtcrime.securesms.util.MediaUtil
import org.thoughtcrime.securesms.util.TextSecurePreferences

/**
 * Orchestrates one story publish: process media off the main thread, init the media upload,
 * register a local tracker row + the durable job, then surface Published / InvalidMedia /
 * RateLimited / AlreadyUploading / Failed. Only one story may be in flight at a time — a second
 * publish while the tracker has an active upload emits AlreadyUploading instead.
 */
class StoryUploadViewModel(
  private val app: Application,
  private val uploadStore: StoryUploadStore,
  private val initMediaUpload: InitMediaUploadUseCase,
  private val publishStory: PublishStoryUseCase,
  private val getAudienceLists: GetAudienceListsUseCase,
  private val profileRepository: ProfileRepository
) : AndroidViewModel(app) {

  val analytics = StoriesAnalytics(profileRepository)

  private companion object {
    const val TAG = "StoryUploadVM"
  }

  sealed interface Event {
    data object Published : Event
    data object AlreadyUploading : Event
    data class InvalidMedia(val detail: String?) : Event
    data class RateLimited(val detail: String?) : Event
    data class Failed(val message: String?) : Event
  }

  /**
   * This must be declared before the init block, which runs in declaration order and writes
   * _hidden through refreshHidden.
   */
  private val _hidden = MutableStateFlow<HiddenUi>(HiddenUi.Loading)
  val hidden: StateFlow<HiddenUi> = _hidden.asStateFlow()

  init {
    refreshHidden()
  }

  private val _form = MutableStateFlow(
    StoryComposerForm(allowReplies = messengerAllowsReplies())
  )
  val form: StateFlow<StoryComposerForm> = _form.asStateFlow()

  private val _premium = MutableStateFlow(computePremium())
  val premium: StateFlow<Boolean> = _premium.asStateFlow()

  private val _publishing = MutableStateFlow(false)
  val publishing: StateFlow<Boolean> = _publishing.asStateFlow()

  /**
   * With no replay, an event emitted while nothing collects is dropped, and tryEmit never
   * suspends; one extra slot absorbs a collector that is briefly behind.
   */
  private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 1)
  val events: SharedFlow<Event> = _events

  /** Loads the member count of the DENY audience list; Unavailable when the lists can't be loaded. */
  fun refreshHidden() {
    viewModelScope.launch {
      runCatching { getAudienceLists().firstOrNull { it.kind == AudienceListKind.DENY } }
        .onSuccess { list -> _hidden.value = HiddenUi.Ready(list?.memberCount ?: 0) }
        .onFailure { _hidden.value = HiddenUi.Unavailable }
    }
  }

  /** True while any tracker row is still mid-flight. */
  private fun hasActiveUpload(): Boolean =
    uploadStore.uploads.value.any { s ->
      if (!s.isTerminal) {
        true
      } else {
        // A Published row that still holds its local file also counts as active.
        s.status is StoryUploadStatus.Published && s.localUri != null
      }
    }

  /** Replies default to on only when messenger access is enabled in the local settings. */
  private fun messengerAllowsReplies(): Boolean =
    TextSecurePreferences.getMessengerAccess(app) ==
      TextSecurePreferences.MessengerAccessValues.Enabled.ordinal

  private fun computePremium(): Boolean {
    val membershipTypes = profileRepository.getMembershipTypes()
    // Any one of premium, business or verified membership counts as premium.
    return membershipTypes.isPremium() || membershipTypes.isBusiness() || membershipTypes.isVerified()
  }

  /** Marks the user as premium right after a purchase made from this screen. */
  fun onPremiumPurchased() { _premium.value = true }

  fun setDuration(ttlHours: Int) = _form.update { it.copy(ttlHours = ttlHours) }

  fun setScope(scope: StoryAudienceScope) {
    // The old scope is read before the update so analytics receives both the old and the new
    // value.
    val previousScope = _form.value.scope
    _form.update { it.copy(scope = scope) }
    analytics.audienceChanged(previousScope, scope)
  }

  fun setList(id: String, name: String) {
    val previousScope = _form.value.scope
    // Choosing a list always switches the scope to LIST, whatever it was before.
    _form.update { it.copy(scope = StoryAudienceScope.LIST, listId = id, listName = name) }
    analytics.audienceChanged(previousScope, StoryAudienceScope.LIST)
  }

  fun setCaption(caption: String) = _form.update { it.copy(caption = caption) }

  fun setExcludeUsers(ids: List<String>) = _form.update { it.copy(excludeUserIds = ids) }

  fun setSelectedUsers(ids: List<String>) = _form.update { it.copy(selectedUserIds = ids) }

  fun setAllowReplies(allow: Boolean) = _form.update { it.copy(allowReplies = allow) }

  fun setAllowDownload(allow: Boolean) = _form.update { it.copy(allowDownload = allow) }

  /**
   * Re-entry-guarded while a previous call is still initializing (so a double-tap can't register
   * two stories), and refuses outright while any story is already mid-flight in the tracker.
   */
  fun publish(media: List<Media>) {
    val f = _form.value
    // A double-tap reaches here twice on the main thread; the second call returns because
    // _publishing is set synchronously below, before the coroutine starts. Only the first media
    // item is ever published.
    if (_publishing.value || media.isEmpty() || f.isCaptionOverLimit) return
    val mediaType = if (MediaUtil.isVideo(media.first().mimeType)) "video" else "image"
    // The click is tracked before the in-flight check, so a publish refused as AlreadyUploading is
    // still counted.
    trackPublishClick(mediaType)
    if (hasActiveUpload()) {
      _events.tryEmit(Event.AlreadyUploading)
      return
    }
    _publishing.value = true

    viewModelScope.launch {
      try {
        val source = media.first()
        val isVideo = MediaUtil.isVideo(source.mimeType)
        val mime = if (isVideo) "video/mp4" else "image/jpeg"
        val kind = if (isVideo) StoryKind.VIDEO else StoryKind.PHOTO

        // Process into the story upload directory that the upload job reads from.
        val file = withContext(Dispatchers.IO) {
          val dir = StoryUploadFiles.dir(app)
          if (isVideo) {
            VideoPostProcessor.process(app, source, dir).videoFile
          } else {
            // An empty result raises IllegalStateException, which the generic handler below turns
            // into Event.Failed.
            ImagePostProcessor.processImages(app, listOf(source.uri), dir).firstOrNull()
              ?.path?.let(::File) ?: error("Image processing produced no file")
          }
        }
        // Duration is probed only for video; a non-positive result is sent as null.
        val durationMs = if (isVideo) {
          // A duration of 0 or below is sent as null rather than as a number.
          withContext(Dispatchers.IO) { VideoPostProcessor.getDurationMs(file).takeIf { it > 0 }?.toInt() }
        } else null
        // A StoryRateLimitException or StoryValidationException thrown anywhere in this block
        // becomes RateLimited or InvalidMedia; any other exception becomes Failed.
        val targets = initMediaUpload(kind, mime, file.length(), file.name, durationMs)

        android.util.Log.d("qwer", "publish scope: ${f.scope}")
        android.util.Log.d("qwer", "publish selectedUserIds: ${f.selectedUserIds}")

        // A fresh token for every publish ties the tracker row to the job that uploads this draft.
        // A caption that is blank after trimming is sent as null.
        val draft = StoryDraft(
          clientToken = UUID.randomUUID().toString(),
          kind = kind,
          caption = f.caption.trim().ifEmpty { null },
          audience = StoryAudience.forScope(f.scope, f.listId, f.selectedUserIds, f.excludeUserIds),
          ttlHours = f.ttlHours,
          settings = StorySettings(allowReplies = f.allowReplies, allowDownload = f.allowDownload)
        )
        // Register the local tracker row, then hand the file off to the upload job.
        uploadStore.put(
          StoryUploadState(
            clientToken = draft.clientToken,
            status = StoryUploadStatus.Uploading(0f),
            localUri = file.absolutePath,
            isVideo = kind == StoryKind.VIDEO,
            caption = draft.caption,
            System.currentTimeMillis()
          )
        )
        // The tracker row is written before the job is enqueued, so a publish started after this
        // point already finds an active upload.
        StoryUploadJob.enqueue(draft, targets, file.absolutePath, mime)

        _events.tryEmit(Event.Published)
      } catch (e: CancellationException) {
        // Rethrown so that cancelling viewModelScope ends the coroutine instead of being reported
        // as a Failed event.
        throw e
      } catch (e: StoryRateLimitException) {
        _events.tryEmit(Event.RateLimited(e.detail))
      } catch (e: StoryValidationException) {
        _events.tryEmit(Event.InvalidMedia(e.detail))
      } catch (e: Exception) {
        Log.e(TAG, "Story init/publish failed", e)
        _events.tryEmit(Event.Failed(e.message))
      } finally {
        // Cleared on every outcome, including cancellation, so the re-entry guard can never stay
        // stuck on.
        _publishing.value = false
      }
    }
  }

  /**
   * Text story: no media upload; the draft is published directly through PublishStoryUseCase and
   * recorded in the tracker as Published with the returned story id.
   */
  fun publishText(payload: StoryTextPayload) {
    val f = _form.value
    // Unlike the media path, the caption length limit is not checked here; only blank text is
    // refused.
    if (_publishing.value || payload.text.isBlank()) return
    trackPublishClick("text")
    if (hasActiveUpload()) {
      _events.tryEmit(Event.AlreadyUploading)
      return
    }
    _publishing.value = true

    viewModelScope.launch {
      try {
        val clientToken = UUID.randomUUID().toString()
        val draft = StoryDraft(
          clientToken = clientToken,
          kind = StoryKind.TEXT,
          textPayload = payload,
          audience = StoryAudience.forScope(f.scope, f.listId, f.selectedUserIds, f.excludeUserIds),
          ttlHours = f.ttlHours,
          settings = StorySettings(allowReplies = f.allowReplies, allowDownload = false)
        )
        // The tracker row is written only after the server accepts the story, so a failed text
        // publish leaves no row behind.
        val created = publishStory(draft, null)
        uploadStore.put(
          StoryUploadState(
            clientToken = draft.clientToken,
            status = StoryUploadStatus.Published(created)
          )
        )
        _events.tryEmit(Event.Published)
      } catch (e: CancellationException) {
        throw e
      } catch (e: StoryRateLimitException) {
        _events.tryEmit(Event.RateLimited(e.detail))
      } catch (e: Exception) {
        Log.e(TAG, "Text story publish failed", e)
        _events.tryEmit(Event.Failed(e.message))
      } finally {
        _publishing.value = false
      }
    }
  }

  private fun trackPublishClick(mediaType: String) {
    analytics.send(
      StoryAnalyticsEvent.PUBLISH_CLICK,
      "audience_scope" to _form.value.scope.analyticsValue(),
      "media_type" to mediaType,
      "ttl_hours" to _form.value.ttlHours
    )
  }
}
