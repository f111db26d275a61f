/*
 * Response handler for a job status change on FreeLancerTaskActivity. On success it drops one task
 * from the activity's list and redraws it. Failures are ignored, so the list is left as it was.
 */
package com.obvalin.activities

import android.app.Activity

import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver

// Removes the task at the given position once its status change succeeds
class FreeLancerTaskActivityApiChangeJobStatusClosure(
    private val activity: FreeLancerTaskActivity,
    private val position: Int,
    callerActivity: Activity?,
    firstOption: Boolean?,
    secondOption: Boolean?
) : ResponseResolver<CommonResponse>(callerActivity, firstOption, secondOption) {

    /**
     * Captured when the handler is built, not when the response arrives. An out-of-range position
     * yields null.
     */
    private val task = activity.allAvailableTaskList.getOrNull(position)

    public override fun success(commonResponse: CommonResponse) {
        // Removal matches by equality. A null task skips removal, but the list is still redrawn.
        task?.let { activity.allAvailableTaskList.remove(it) }
        activity.updateList(activity.allAvailableTaskList)
    }

    public override fun failure(error: APIError<*>) {

    }


}
