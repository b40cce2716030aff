/*
 * Pairs the output Uri with its media Uri as one result.
 */
package org.elvefen

import android.net.Uri

class CreateMediaUriResult(val outputUri: Uri, val mediaUri: Uri)
