/*
 * Loads the freelance tasks for FreeLancerTaskActivity and rebuilds its list from the response.
 * Success replaces the activity's list with the parsed tasks, and failure replaces it with an
 * empty list. Both outcomes redraw the list and stop both swipe-refresh spinners.
 */
package com.obvalin.activities

import android.app.Activity

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvalin.R
import com.obvalin.model.FreeLancerTaskModel.Data
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver

class FreeLancerTaskActivityApiGetFreelanceTaskForDateClosure(
    private val activity: FreeLancerTaskActivity,
    private val isShowLoading: Boolean,
    callerActivity: Activity?,
    firstOption: Boolean?,
    secondOption: Boolean?
) : ResponseResolver<CommonResponse>(callerActivity, firstOption, secondOption) {


    override fun success(commonResponse: CommonResponse?) {
        // A null response throws here through !!, before any spinner is stopped.
        val data: Data = commonResponse!!.toResponseModel(Data::class.java)
        // A fresh list is assigned, so the response replaces every earlier task rather than adding
        // to them.
        activity.allAvailableTaskList=ArrayList()
        activity.allAvailableTaskList.addAll(data.getFreelancerTasks())
        activity.updateList(activity.allAvailableTaskList)
        // Both refresh layouts are reset regardless of which one was on screen.
        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_freelance).setRefreshing(false)
        activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNoTask).setRefreshing(false)
    }

    // On failure the list is cleared rather than left stale
    override fun failure(error: APIError<*>?) {
        activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_freelance).setRefreshing(false)
        activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNoTask).setRefreshing(false)
        activity.allAvailableTaskList=ArrayList()
        activity.updateList(activity.allAvailableTaskList);
    }


}
