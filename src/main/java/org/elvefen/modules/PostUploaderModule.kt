package org.elvefen.modules

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import org.elvefen.data.repository.PostUploadRepositoryImpl
import org.elvefen.domain.repository.PostUploadRepository
import org.elvefen.domain.usecase.post_upload.ConfirmPostUseCase
import org.elvefen.domain.usecase.post_upload.GetPostStatusUseCase
import org.elvefen.domain.usecase.post_upload.InitiatePostUseCase
import org.elvefen.domain.usecase.post_upload.UploadFileUseCase
import org.elvefen.postuploader.job.PostUploadJob
import org.elvefen.postuploader.viewmodel.PostUploadViewModel

/**
 * Koin DI module for Post Uploader UI Module.
 *
 * Provides:
 * - Repository (uses SocialV2Api)
 * - Use Cases
 * - Job factory
 * - ViewModel
 */
val postUploaderModule = module {
  // ============== REPOSITORY ==============
  // Uses SocialV2Api
  single<PostUploadRepository> { PostUploadRepositoryImpl(get(), androidContext()) }

  // ============== USE CASES ==============
  factory { InitiatePostUseCase(get()) }
  // Use cases are factories, so each injection gets a new instance, but they all wrap the one
  // PostUploadRepository singleton.
  factory { UploadFileUseCase(get()) }
  factory { ConfirmPostUseCase(get()) }
  // The job factory and view model resolve each get() by parameter type, so every use case they
  // take must be declared here.
  factory { GetPostStatusUseCase(get()) }

  // Job - uses use cases instead of repository directly
  factory { PostUploadJob.Factory(get(), get(), get()) }

  // ============== VIEWMODEL ==============
  viewModel { PostUploadViewModel(get(), get(), get(), get(), get()) }
}
