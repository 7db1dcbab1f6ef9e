/*
 * Distinguishes a session lookup that is still in progress from a finished one, which may have
 * found no session.
 */
package com.galvalia.kaidan

import com.galvalia.kaidan.data.session.Session

/** Whether the session is still loading or ready (possibly without a session). */
internal sealed interface SessionState {
    data object Loading : SessionState
    data class Ready(val session: Session?) : SessionState
}
