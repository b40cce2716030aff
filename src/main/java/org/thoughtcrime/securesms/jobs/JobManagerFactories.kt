package org.thoughtcrime.securesms.jobs

import org.elvefen.domain.usecase.post_upload.ConfirmPostUseCase
import org.elvefen.domain.usecase.post_upload.GetPostStatusUseCase
import org.elvefen.domain.usecase.post_upload.UploadFileUseCase
import org.elvefen.download.job.ContentDownloadJob
import org.elvefen.events.dispatch.ContentEventFlushJob
import org.elvefen.jobs.LinkSocialAvatarDownloadJob
import org.elvefen.jobs.LinkSocialProfileBatchFetchJob
import org.elvefen.jobs.LinkSocialProfileFetchJob
import org.elvefen.notifications.push.PushDetailsJob
import org.elvefen.postuploader.job.PostUploadJob
import org.elvefen.stories_v2.upload.StoryUploadJob
import org.koin.java.KoinJavaComponent
import org.thoughtcrime.securesms.jobmanager.Job

/**
 * The factory of each job by its factory key (stands in for the missing host class), so that the
 * job manager can make stored jobs again after a restart.
 */
object JobManagerFactories {

  @JvmStatic
  fun getJobFactories(): Map<String, Job.Factory<*>> = mapOf(
    ContentDownloadJob.KEY to ContentDownloadJob.Factory(),
    StoryUploadJob.KEY to StoryUploadJob.Factory(),
    // The upload's use cases come from Koin when a stored job is made again.
    PostUploadJob.KEY to Job.Factory { parameters, data ->
      PostUploadJob.Factory(
        KoinJavaComponent.get(UploadFileUseCase::class.java),
        KoinJavaComponent.get(ConfirmPostUseCase::class.java),
        KoinJavaComponent.get(GetPostStatusUseCase::class.java)
      ).create(parameters, data)
    },
    // The flush job's dispatcher is the events pipeline's single, from Koin (eventsModule).
    ContentEventFlushJob.KEY to Job.Factory { parameters, data ->
      KoinJavaComponent.get<ContentEventFlushJob.Factory>(ContentEventFlushJob.Factory::class.java).create(parameters, data)
    },
    PushDetailsJob.KEY to PushDetailsJob.Factory(),
    LinkSocialProfileFetchJob.KEY to LinkSocialProfileFetchJob.Factory(),
    LinkSocialProfileBatchFetchJob.KEY to LinkSocialProfileBatchFetchJob.Factory(),
    LinkSocialAvatarDownloadJob.KEY to LinkSocialAvatarDownloadJob.Factory(),
    RetrieveProfileJob.KEY to RetrieveProfileJob.Factory()
  )
}
