/*
 * Shows a paged list of Stripe transfers for the current fleet, requested from the
 * transfer-history endpoint with an offset and a limit of 20. onCreate builds the list and
 * adapter, then asks for the first page with a shimmer placeholder. The adapter's load-more
 * callback and the swipe refresh both call the same request method. The fields totalCount, skip
 * and offset hold the paging state across those calls. Once the loaded row count reaches the
 * server's total, no more requests are sent.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.adapter.StripeHistoryAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import kotlinx.android.synthetic.main.activity_stripe_history.*

class StripeHistoryActivity : BaseActivity(), View.OnClickListener, StripeHistoryAdapter.OnLoadMoreListener {
    // The scroll listener checks the last fully visible item against itemCount minus this value;
    // with 20 items that is position 17.
    val RECYCLER_VISIBLE_THRESH_HOLD = 3   //setting threshold for recycler
    // -1 means no total received yet, so the end-of-data check is skipped until the first
    // non-empty response sets it.
    var totalCount = -1
    val dataLimit = 20 //page size for each request
    // Number of rows loaded so far; 0 makes the next response replace the list instead of
    // appending to it.
    var skip = 0
    // Offset sent to the server; it advances by dataLimit after each non-empty page, so requests
    // go 0, 20, 40.
    var offset = 0

    lateinit var transferAdapter: StripeHistoryAdapter
    lateinit var transferList: ArrayList<Transfer>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stripe_history)
        initView()
        setAdapter()
        setStrings()
        apiGetTransactionData(true)
    }

    /**
     * This method is used to set the strings
     */
    private fun setStrings() {
        tvNoTaskMessage.text = Restring.getString(this,R.string.no_transaction_found_for_this_day)
        tvTitle.text = Restring.getString(this,R.string.transaction_history)
    }

    /**
     * This method is used to set the adapter for transfer list
     */
    private fun setAdapter() {
        transferList = ArrayList()
        val layoutManager = LinearLayoutManager(this)
        rvStripeHistory!!.layoutManager = layoutManager
        transferAdapter = StripeHistoryAdapter(this,this,transferList)
        rvStripeHistory!!.adapter = transferAdapter
        tvNoTaskView.visibility = View.GONE
        rvStripeHistory!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {    // add listener to recycler view for pagination
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The match is exact, so the loading row is asked for only when that position is
                // the last one fully visible.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == transferAdapter.itemCount - RECYCLER_VISIBLE_THRESH_HOLD) {
                    transferAdapter.showLoading()
                }
            }
        })

        // Resetting all three paging fields makes the next response replace the list and clears
        // any earlier end-of-data stop.
        swipeRefreshLayout.setOnRefreshListener {
            offset = 0
            skip = 0
            totalCount = -1
            apiGetTransactionData(false)
        }

        // The profile button is shown only when the launching intent carries is_from_side_menu set
        // to true.
        if (intent.extras != null) {
            val bundle = intent.extras
            if (bundle!!.getBoolean("is_from_side_menu"))
                llProfile.visibility = View.VISIBLE
            else
                llProfile.visibility = View.GONE
        } else {
            llProfile.setVisibility(View.GONE)
        }
    }

    override fun onLoadMore() {
        apiGetTransactionData(false)
    }

    /**
     * method to set click listeners on the views
     */
    private fun initView(){
        // set click listener to views
        Utils.setOnClickListener(this,llBack,llProfile)
    }

    override fun onClick(v: View) {
        when(v.id){
            com.supervisorapp.agent.R.id.llBack -> onBackPressed()
            com.supervisorapp.agent.R.id.llProfile -> openEditScreen()
        }
    }

    /**
     * This method is used to open profile screen
     */
    private fun openEditScreen() {
        // Extras for StripeActivity: fleet info, the side-menu flag and button type 2; it is
        // opened for a result with request code 548.
        val intent1 = Bundle()
        intent1.putParcelable(FleetInfo::class.java.name, appManager.getFleetInfo() as Parcelable)
        intent1.putBoolean("is_from_side_menu", true)
        intent1.putInt("button_type", 2)
        Transition.transitForResult(this, StripeActivity::class.java, 548, intent1)
    }

    override fun onBackPressed() {
        // RESULT_OK is set on every back press, so the caller always gets OK.
        setResult(RESULT_OK)
        Transition.exit(this)
    }

    /**
     * method to get Transaction data from API and bind it to model
     */
    private fun apiGetTransactionData(isFirstTime:Boolean) {
        // Stops once the known total is reached: with totalCount 45 and skip 45, the loading row
        // is removed and no request is made.
        if (totalCount != -1 && totalCount <= skip) {
            transferAdapter.removeLoading()
            return
        }

        // Shimmer shows only on the first load; refreshes and later pages use the refresh spinner
        // or the adapter's loading row instead.
        if (isFirstTime) {
            shimmerFrameLayout.setAutoStart(false)
            shimmerFrameLayout.setDuration(1000)
            shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
            shimmerFrameLayout.setRepeatDelay(0)
            shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
            shimmerFrameLayout.setBaseAlpha(0.1f)
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmerAnimation()
        }

        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
        builder.add("fleet_id", Dependencies.getFleetId(this))
        builder.add("offset", offset)
        builder.add("limit", dataLimit)
        RestClient.getApiInterface(this).readTransferHistoryFleet(builder.build().map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(commonResponse: CommonResponse) {
                val pojo = commonResponse.toResponseModel(UniversalPojo::class.java)
                swipeRefreshLayout.isRefreshing = false
                shimmerFrameLayout.stopShimmerAnimation()
                shimmerFrameLayout.visibility = View.GONE
                // A null or empty page takes the else branch, which hides the list even if earlier
                // pages were loaded.
                if (pojo.stripeTransfers != null && pojo.stripeTransfers.isNotEmpty()) {
                    rvStripeHistory!!.visibility = View.VISIBLE
                    tvNoTaskView.visibility = View.GONE
                    transferAdapter.setMore()
                    totalCount = pojo.totalCount
                    // Offset moves only after a non-empty page, so a failed request retries the
                    // same offset.
                    offset += dataLimit
                    // skip 0 means a first load or a refresh, so the list reference is swapped for
                    // the server's list; otherwise the loading row is removed and the rows are
                    // appended.
                    if (skip == 0) {
                        transferList = pojo.stripeTransfers
                    } else {
                        transferAdapter.removeLoading()
                        transferList.addAll(pojo.stripeTransfers)
                    }
                    transferAdapter.updateHistory(transferList)
                    // After two full pages this is 40, which the end-of-data check compares with
                    // totalCount.
                    skip = transferList.size
                } else {
                    tvNoTaskView.visibility = View.VISIBLE
                    rvStripeHistory!!.visibility = View.GONE
                    offset = 0
                }
            }

            // Paging fields are left unchanged, so the next load-more or refresh asks for the same
            // page again.
            override fun failure(error: APIError<*>) {
                swipeRefreshLayout.isRefreshing = false
                shimmerFrameLayout.stopShimmerAnimation()
                shimmerFrameLayout.visibility = View.GONE
                tvNoTaskView.visibility = View.VISIBLE
                rvStripeHistory!!.visibility = View.GONE
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The keyboard is hidden whenever any screen started for a result returns, before the
        // normal handling runs.
        Utils.hideSoftKeyboard(this)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
