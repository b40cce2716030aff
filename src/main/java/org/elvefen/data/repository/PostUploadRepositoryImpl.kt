/*
 * Runs the post upload flow against the social API: initiating a post, sending the file through a
 * TUS upload, confirming the post and reading its status. The three network calls run on the IO
 * dispatcher and wrap every outcome, including thrown exceptions, in ResultPostUpload instead of
 * throwing. The file upload delegates to a lazily created TusUploadManager, with the stored offset
 * read and written through callbacks supplied by the caller.
 */
package org.elvefen.data.repository

import android.content.Context
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.domain.repository.PostUploadRepository
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.exceptions.PostLimitException
import org.elvefen.postuploader.models.PostConfirmRequest
import org.elvefen.postuploader.models.PostConfirmResponse
import org.elvefen.postuploader.models.PostInitiateRequest
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.models.PostStatusResponse
import org.elvefen.postuploader.tus_io.TusUploadManager
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.ErrorResponse2

class PostUploadRepositoryImpl(
    private val api: SocialV2Api,
    private val context: Context
) : PostUploadRepository {

    /**
     * Built on the first uploadFile call and then reused for every later upload through this
     * repository instance.
     */
    private val tusUploadManager by lazy { TusUploadManager(context) }

    override suspend fun initiatePost(request: PostInitiateRequest): ResultPostUpload<PostInitiateResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.initiatePost(request)

                if (response.isSuccessful && response.body() != null) {
                    ResultPostUpload.Success(response.body()!!)
                } else {
                    // HTTP 429 is reported as a PostLimitException carrying the server's
                    // explanation, so callers can tell a posting limit apart from other failures.
                    if (response.code() == 429) {
                        // The error body is parsed as ErrorResponse2 to read its cause; any
                        // failure to read or parse just leaves the server message null, and the
                        // 429 error is still returned.
                        val serverMessage = try {
                            val errorBody = response.errorBody()?.string()
                            Gson().fromJson(errorBody, ErrorResponse2::class.java)?.cause
                        } catch (e: Exception) { null }
                        val exception = PostLimitException("Limit post failed: ${response.code()}", serverMessage)
                        ResultPostUpload.Error(exception, response.message())
                    } else {
                        ResultPostUpload.Error(
                            Exception("Initiate failed: ${response.code()}"),
                            response.message()
                        )
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the call itself are returned as an Error rather than
                // propagated.
                ResultPostUpload.Error(e, e.message)
            }
        }

    /**
     * Unlike the other methods this is not suspending and does not switch dispatchers, so it runs
     * on whatever thread calls it. Success means only that TusUploadManager.uploadFile returned
     * without throwing; any exception becomes an Error carrying its message.
     */
    override fun uploadFile(
        uploadUrl: String,
        file: File,
        contentType: String,
        onProgress: ((bytesUploaded: Long, totalBytes: Long) -> Unit)?,
        onRetrying: (() -> Unit)?,
        getLocalOffset: () -> Long,
        saveLocalOffset: (Long) -> Unit
    ): ResultPostUpload<Unit> {
        return try {
            tusUploadManager.uploadFile(
                uploadUrl = uploadUrl,
                file = file,
                contentType = contentType,
                onProgress = onProgress,
                onRetrying = onRetrying,
                getLocalOffset = getLocalOffset,
                saveLocalOffset = saveLocalOffset
            )
            ResultPostUpload.Success(Unit)
        } catch (e: Exception) {
            ResultPostUpload.Error(e, e.message)
        }
    }

    override suspend fun confirmPost(request: PostConfirmRequest): ResultPostUpload<PostConfirmResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.uploadConfirm(request)

                if (response.isSuccessful && response.body() != null) {
                    // A 2xx response is not enough here: the body's success flag must also be
                    // true, otherwise the server's message is put into the error.
                    if (response.body()!!.success) {
                        ResultPostUpload.Success(response.body()!!)
                    } else {
                        ResultPostUpload.Error(Exception("Confirm post failed: ${response.body()!!.message}"))
                    }
                } else {
                    ResultPostUpload.Error(
                        Exception("Confirm post failed: ${response.code()}"),
                        response.message()
                    )
                }
            } catch (e: Exception) {
                ResultPostUpload.Error(e, e.message)
            }
        }

    override suspend fun getPostStatus(postId: Long): ResultPostUpload<PostStatusResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Same pattern as initiatePost without the 429 case: a successful response with no
                // body is treated as a failure.
                val response = api.getPostStatus(postId)
                if (response.isSuccessful && response.body() != null) {
                    ResultPostUpload.Success(response.body()!!)
                } else {
                    ResultPostUpload.Error(
                        Exception("Get status failed: ${response.code()}"),
                        response.message()
                    )
                }
            } catch (e: Exception) {
                ResultPostUpload.Error(e, e.message)
            }
        }
}
