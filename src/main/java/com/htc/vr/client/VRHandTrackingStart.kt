/*
 * Passes each event from the link's flow to handleEvent, one at a time and in order, inside
 * mScope's coroutine context.
 */
package com.htc.vr.client

import com.htc.vr.core.EventLink
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

internal suspend fun VRHandTracking.collectEvents(link: EventLink) {
	link.eventFlow().collect {
		withContext( mScope.coroutineContext ) {
			handleEvent(it)
		}
	}
}
