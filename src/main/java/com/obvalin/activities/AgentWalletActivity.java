/*
 * Shows an agent's wallet balances and the transactions for one chosen day, with a drop-down
 * filter panel and a month calendar for picking the day. onCreate finds the views, wires the
 * listeners, builds the calendar and then loads today's transactions. loadTransaction sends the
 * committed date, filter types and keyword to the wallet endpoint, and the response fills the
 * transaction list and the two balance fields. The filter panel keeps pending choices only as tick
 * visibility; nothing is committed to transactionType, walletType and searchKeyword until Apply.
 * Likewise, a tapped calendar day sits in selectedDate until the view-transactions button copies
 * it into currentDate and reloads.
 */
package com.obvalin.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.adapter.TransactionAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.CalenderListener;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Transaction;
import com.obvalin.model.Wallet;
import com.obvalin.model.WalletData;
import com.obvalin.plugin.MyGridView;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import retrofit2.Call;

public class AgentWalletActivity extends BaseActivity implements View.OnClickListener, CalenderListener {

    private final String TAG = AgentWalletActivity.class.getName();
    /**
     * Last response model received from the wallet endpoint, kept as set by setTransactionData.
     */
    private WalletData walletData;
    private TransactionAdapter transactionAdapter;
    private SwipeRefreshLayout srlRefreshTransaction;
    /**
     * True while a wallet request is in flight. Only swipe-to-refresh checks it, so a refresh
     * during a pending load is dropped; normal loads always go ahead.
     */
    private boolean isApiHitInProgress = false;
    private LinearLayout llTransactionData, llNoDataFound;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RelativeLayout llFilter,rlClearWalletType,rlWalletTypeArrow;
    private RelativeLayout rlFilterTranscationDebit, rlFilterTransactionCredit, rlFilterWalletCredit, rlFilterWalletWallet;
    private LinearLayout llFilterIcon, llCloseFilters;
    private Button btnApplyFilter;
    /**
     * Committed search text, sent as reference_id. The search box can hold other text until Apply
     * copies it here.
     */
    private String searchKeyword = "";
    private EditText etSearch;
    private RelativeLayout rlClearKeyword, rlTransactionTypeArrow, rlClearTransactionType;
    private View vTransaction, vWallet;
    private ImageView imgTickTransactionDebit, imgTickTransactionCredit, imgTickWalletCredit,imgTickWalletWallet;
    private RecyclerView rvTransactionList;
    /**
     * Committed filter codes: 0 means no filter. For transactionType, 1 is debit and 2 is credit.
     * For walletType, 1 is the wallet tick and 2 the credit tick. The same codes are sent to the
     * server and matched in setWalletAdapter.
     */
    private int transactionType, walletType;

    //CALENDER
    private MyGridView gvCalendar;
    /**
     * Rebuilt by invokeAdapter on every month render, so onClick always refreshes the grid of the
     * month currently shown.
     */
    private CalendarAdapter calendarAdapter;
    private TextView tvMonthYear, tvNoTaskMessage, tvFilterTranscationDebit, tvFilterTransactionCredit, tvFilterWalletCredit, tvFilterWalletWallet;
    /**
     * Month displayed by the calendar, zero-based as in Calendar (0 is January, 11 is December),
     * and its year. Both start at 0 until renderCurrentMonth sets them.
     */
    private int month, year;
    /**
     * Exactly 42 cells (six weeks) for the shown month, with padding days from the neighbouring
     * months flagged as extra.
     */
    private ArrayList<DateInfo> dateInfoList;
    private DateUtils dateUtils;
    /**
     * Day tapped in the calendar, stored as yyyy-MM-dd by onDateSelected. It is not used for
     * loading until the view-transactions button copies it into currentDate. It is also returned
     * to the caller on exit, and is null if no day was tapped.
     */
    private String selectedDate;
    private ProgressBar pbLoadingCalendar;
    private FleetInfo fleetInfo;
    private ImageView ivCalendarOverlay,imgFilterIcon, imgSunFace;
    private View layoutCalender;
    private Button btnCancelCalender, btnViewTransaction;
    private TextView tvDate, tvWalletBalanceValue, tvCreditBalanceValue, tvTransactionLabel, tvAllClear,tvCreditBalanceLabel,tvWalletBalanceLabel;
    /**
     * Date whose transactions are loaded and shown in the header. It is also the date
     * isDateSelected highlights against.
     */
    private String currentDate;
    private ArrayList<Transaction> transactionList;
    private ArrayList<Wallet> walletList;
    /**
     * Incremented per wallet request. A response is applied only if its captured id still equals
     * this, so a slow earlier reply cannot overwrite a newer one.
     */
    private int transactionRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. Views must be found before listeners are attached, and setData
        // must run before loadTransaction because it sets fleetInfo, whose fleet id the request
        // reads. setStrings comes last because it uses tvTodayDate from initCalendar and fleetInfo
        // from setData.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activtiy_agent_wallet);
        initID();
        setListener();
        initCalendar();
        setData();
        loadTransaction(false);
        setStrings();
    }


    private void setListener() {
        // Routes every listed view's taps to onClick in this activity. The calendar's previous,
        // next and month-title views are wired separately in initCalendar.
        Utils.setOnClickListener(this,
                findViewById(com.supervisorapp.agent.R.id.llBack),
                //CALENDER
                findViewById(com.supervisorapp.agent.R.id.llDate),
                llFilterIcon,
                ivCalendarOverlay,
                findViewById(com.supervisorapp.agent.R.id.llCloseCalender),
                btnApplyFilter,
                llCloseFilters,
                findViewById(R.id.llWalletBar),
                findViewById(R.id.llTransactionBar),
                rlFilterWalletCredit , rlFilterWalletWallet ,
                rlFilterTransactionCredit , rlFilterTranscationDebit,
                rlClearTransactionType , rlClearWalletType, btnCancelCalender,btnViewTransaction,findViewById(R.id.ll_agent_wallet_filter),rlClearKeyword,
                findViewById(com.supervisorapp.agent.R.id.llToday));
        srlRefreshTransaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true skips the shimmer, because the swipe spinner is already showing
                // progress.
                loadTransaction(true);
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear-keyword button follows whether there is text. The apply button is
                // shown in both branches, because setApplyButtonVisibility only ever makes it
                // visible, so any edit to the search box offers Apply.
                rlClearKeyword.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (s.length() > 0) {
                    btnApplyFilter.setVisibility(View.VISIBLE);
                } else {
                    setApplyButtonVisibility();
                }
            }
        });
    }

    private void setData() {
        // Keeps only the part before the first space of today's date-time string, the date form
        // used for requests and for setDateText.
        currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        setDateText(currentDate);
        fleetInfo = Dependencies.getFleetInfo(this);
        findViewById(R.id.llTaskDetails).setVisibility(View.GONE);
        btnCancelCalender.setText(Restring.getString(this, R.string.cancel));
        btnCancelCalender.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_btn_background_white));
        btnCancelCalender.setTextColor(ContextCompat.getColor(this, R.color.app_text_color));
        btnViewTransaction.setText(Restring.getString(this, R.string.view_transactions));
        rvTransactionList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // With nothing committed yet, this sets the filter icon and the empty-state texts to their
        // unfiltered versions.
        toggleFilter();
        // A null list shows 0.00 balances under the default wallet and credit labels until the
        // first response arrives.
        setWalletAdapter(null);
    }

    private void initID() {

        llFilterIcon = findViewById(com.supervisorapp.agent.R.id.llFilterIcon);
        tvDate = findViewById(com.supervisorapp.agent.R.id.tvDate);

        srlRefreshTransaction = findViewById(R.id.srlRefreshTransaction);
        rvTransactionList = findViewById(R.id.rvTransactionList);
        //CALENDER
        ivCalendarOverlay = findViewById(com.supervisorapp.agent.R.id.ivCalendarOverlay);
        layoutCalender = findViewById(R.id.layout_calendar_view);
        tvMonthYear = findViewById(com.supervisorapp.agent.R.id.tvMonthYear);
        //FILTER
        llFilter = findViewById(R.id.ll_agent_wallet_filter);
        btnApplyFilter = findViewById(com.supervisorapp.agent.R.id.btnApplyFilter);
        llCloseFilters = findViewById(com.supervisorapp.agent.R.id.llCloseFilters);
        etSearch = findViewById(R.id.etSearch);
        rlClearKeyword = findViewById(com.supervisorapp.agent.R.id.rlClearKeyword);
        rlWalletTypeArrow = findViewById(R.id.rl_wallet_type_arrow);
        rlClearWalletType = findViewById(R.id.rl_clear_wallet_type);
        vWallet = findViewById(R.id.vWallet);
        imgTickWalletCredit = findViewById(R.id.img_tick_wallet_credit);
        imgTickWalletWallet = findViewById(R.id.img_tick_wallet_wallet);
        imgTickTransactionDebit = findViewById(R.id.img_tick_transaction_debit);
        imgTickTransactionCredit = findViewById(R.id.img_tick_transaction_credit);
        rlTransactionTypeArrow = findViewById(R.id.rl_transaction_type_arrow);
        rlClearTransactionType = findViewById(R.id.rl_clear_transaction_type);

        vTransaction = findViewById(R.id.vTransaction);


        tvFilterWalletCredit = findViewById(R.id.tv_filter_wallet_credit);
        tvFilterWalletWallet = findViewById(R.id.tv_filter_wallet_wallet);
        tvFilterTransactionCredit = findViewById(R.id.tv_filter_transaction_credit);
        tvFilterTranscationDebit = findViewById(R.id.tv_filter_transaction_debit);
        rlFilterWalletCredit = findViewById(R.id.rl_filter_wallet_credit);
        rlFilterWalletWallet = findViewById(R.id.rl_filter_wallet_wallet);
        rlFilterTransactionCredit = findViewById(R.id.rl_filter_transaction_credit);
        rlFilterTranscationDebit = findViewById(R.id.rl_filter_transaction_debit);

        btnCancelCalender = findViewById(R.id.btnTravelSummary);
        btnViewTransaction = findViewById(R.id.btnViewTasks);

        tvCreditBalanceValue = findViewById(R.id.tvCreditBalanceValue);
        tvWalletBalanceValue = findViewById(R.id.tvWalletBalanceValue);
        tvTransactionLabel = findViewById(R.id.tvTransactionLabel);
        tvCreditBalanceLabel = findViewById(R.id.tvCreditBalanceLabel);
        tvWalletBalanceLabel = findViewById(R.id.tvWalletBalanceLabel);
        llNoDataFound=findViewById(R.id.llNoDataFound);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        imgFilterIcon = findViewById(com.supervisorapp.agent.R.id.imgFilterIcon);
        tvNoTaskMessage = findViewById(com.supervisorapp.agent.R.id.tvNoTaskMessage);
        imgSunFace = findViewById(com.supervisorapp.agent.R.id.imgSunFace);
        llTransactionData = findViewById(R.id.llTransactionData);
        tvAllClear = findViewById(com.supervisorapp.agent.R.id.tvAllClear);

        // Auto start is off, so the shimmer runs only when loadTransaction starts it. A repeat
        // count of -1 loops it until onWalletApiHitFinished stops it.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(-1);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.10f);

    }

    private void setDateText(String date) {
        // Midnight is appended so the date parses as a full date-time, then it is shown as the
        // month name and two-digit day in the app's locale.
        date += " " + "00:00:00";
        date = DateUtils.getInstance().parseDateAs(date, "MMMM dd", Dependencies.getLocale(this), this);
        tvDate.setText(date);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.supervisorapp.agent.R.id.llBack:
                onBackPressed();
                break;
            case com.supervisorapp.agent.R.id.llFilterIcon:
                // Utils.isClickable gates repeated taps; when it returns false the tap is ignored.
                if (!Utils.isClickable()) {
                    return;
                }
                // The ticks are reset from the committed codes, so choices left unapplied when the
                // panel was last closed are discarded. Apply stays hidden until something changes.
                showFiltersLayout(true);
                setWalletUI(walletType);
                setTransactionUI(transactionType);
                btnApplyFilter.setVisibility(View.GONE);

                break;
            case R.id.llWalletBar:
                onWalletBarClicked();
                break;

            case R.id.llTransactionBar:
                onTransactionBarClicked();
                break;
            case R.id.rl_filter_wallet_credit:
                // The two wallet options act like radio buttons. The other option is cleared, and
                // this one flips: it becomes selected if its tick was hidden and unselected if it
                // was shown, so a second tap deselects it.
                imgTickWalletWallet.setVisibility(View.INVISIBLE);
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet);

                boolean selectedWalletCredit = imgTickWalletCredit.getVisibility() != View.VISIBLE;
                setFilterUI(selectedWalletCredit, imgTickWalletCredit, tvFilterWalletCredit);

                checkForClearStatusButton();
                setApplyButtonVisibility();
                break;

            case R.id.rl_filter_wallet_wallet:
                imgTickWalletCredit.setVisibility(View.INVISIBLE);
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit);

                boolean selectedWalletDebit = imgTickWalletWallet.getVisibility() != View.VISIBLE;
                setFilterUI(selectedWalletDebit, imgTickWalletWallet, tvFilterWalletWallet);

                checkForClearStatusButton();
                setApplyButtonVisibility();
                break;


            case R.id.rl_filter_transaction_credit:
                // Same radio-like toggle as the wallet options, here for credit against debit.
                imgTickTransactionDebit.setVisibility(View.INVISIBLE);
                setFilterUI(false, imgTickTransactionDebit, tvFilterTranscationDebit);

                boolean selected = imgTickTransactionCredit.getVisibility() != View.VISIBLE;
                setFilterUI(selected, imgTickTransactionCredit, tvFilterTransactionCredit);

                checkForClearStatusButton();
                setApplyButtonVisibility();
                break;
            case R.id.rl_filter_transaction_debit:
                imgTickTransactionCredit.setVisibility(View.INVISIBLE);
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit);
                boolean selectedTranscationDebit = imgTickTransactionDebit.getVisibility() != View.VISIBLE;
                setFilterUI(selectedTranscationDebit, imgTickTransactionDebit, tvFilterTranscationDebit);
                checkForClearStatusButton();
                setApplyButtonVisibility();
                break;

            case R.id.rl_clear_wallet_type:
                // Only the ticks are reset to "none". walletType keeps its committed value until
                // Apply is pressed.
                rlClearWalletType.setVisibility(View.GONE);
                setWalletUI(0);
                setApplyButtonVisibility();
                break;

            case R.id.rl_clear_transaction_type:
                rlClearTransactionType.setVisibility(View.GONE);
                setTransactionUI(0);
                setApplyButtonVisibility();
                break;
            case com.supervisorapp.agent.R.id.btnApplyFilter:
                // Closing and applying run together. onFilterApplied commits the ticks and starts
                // the reload at once, while toggleFilter runs when the close animation ends, so
                // the filter icon already sees the new state.
                onFilterClicked();
                onFilterApplied();
                break;

            case com.supervisorapp.agent.R.id.rlClearKeyword:
                etSearch.setText("");
                setApplyButtonVisibility();
                break;

            case com.supervisorapp.agent.R.id.llCloseFilters:
                // Closing without Apply leaves the committed filter untouched. The edited ticks
                // are overwritten the next time the panel opens.
                onFilterClicked();
                break;

            case R.id.ll_agent_wallet_filter:
                onFilterClicked();
                break;

            //CALENDER
            case com.supervisorapp.agent.R.id.btnPrevious:
                renderPreviousMonth();
                break;
            case com.supervisorapp.agent.R.id.btnNext:
                renderNextMonth();
                break;
            case com.supervisorapp.agent.R.id.tvMonthYear:
                renderCurrentMonth();
                break;
            case com.supervisorapp.agent.R.id.llDate:
                // The calendar fetches per-day task data as soon as it opens, so it is not opened
                // while offline.
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text),0);
                    return;
                }
                manageCalenderVisibility(false);
                break;
            case com.supervisorapp.agent.R.id.ivCalendarOverlay:
            case com.supervisorapp.agent.R.id.llCloseCalender:
            case R.id.btnTravelSummary:
                // Closing this way keeps currentDate. If another day had been tapped, the grid is
                // redrawn so it no longer reflects that uncommitted pick.
                if (selectedDate != null && !currentDate.equals(selectedDate)) {
                    calendarAdapter.notifyDataSetChanged();
                }
                manageCalenderVisibility(true);
                break;
            case com.supervisorapp.agent.R.id.llToday:
                // Jumps back to today and reloads. selectedDate is left as it was.
                currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
                manageCalenderVisibility(true);
                loadTransaction(false);
                calendarAdapter.notifyDataSetChanged();
                break;
            case R.id.btnViewTasks:
                // Commits the tapped day. If no day was tapped, the current date is simply
                // reloaded.
                if (selectedDate != null) {
                    currentDate = selectedDate;
                }
                manageCalenderVisibility(true);
                loadTransaction(false);
                break;
        }
    }


    private void setApplyButtonVisibility() {
        // Only ever shows the button. It is hidden again only when the panel is opened from the
        // filter icon.
        btnApplyFilter.setVisibility(View.VISIBLE);
    }
    private void checkForClearStatusButton() {
        // A group's clear button is shown while either of its two ticks is visible.
        boolean isTransactionFilterOn = isChecked(imgTickTransactionCredit) || isChecked(imgTickTransactionDebit);
        boolean isWalletFilterOn = isChecked(imgTickWalletCredit) || isChecked(imgTickWalletWallet);
        rlClearWalletType.setVisibility(isWalletFilterOn ? View.VISIBLE : View.GONE);
        rlClearTransactionType.setVisibility(isTransactionFilterOn ? View.VISIBLE : View.GONE);

    }
    private boolean isChecked(ImageView imageView) {
        // Tick visibility is the only record of a pending, unapplied selection.
        return imageView.getVisibility() == View.VISIBLE;
    }
    //CALENDER
    private TextView tvTodayDate;

    private void renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
        // months are zero-based: 0 = January, 11 = December
        if (month == 0) {
            // Wraps across the year. For example, month 0 of year Y becomes month 11 of year Y-1.
            month = 11;
            year--;
        } else {
            --month;
        }
        renderAndFetch();
    }

    private void renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
        // Wraps forward. For example, month 11 of year Y becomes month 0 of year Y+1.
        if (month == 11) {
            month = 0;
            year++;
        } else {
            ++month;
        }
        renderAndFetch();
    }

    private void onWalletBarClicked() {
        // Toggles the wallet-type section. The arrow is rotated 180 degrees when the section
        // collapses and 0 when it expands.
        boolean isWalletBarClicked = vWallet.getVisibility() == View.VISIBLE;
        vWallet.setVisibility(isWalletBarClicked ? View.GONE : View.VISIBLE);
        rlWalletTypeArrow.setRotation(isWalletBarClicked ? 180.0f : 0.0f);
        Utils.hideSoftKeyboard(this);
    }

    private void onTransactionBarClicked() {
        boolean isTransactionBarClicked = vTransaction.getVisibility() == View.VISIBLE;
        vTransaction.setVisibility(isTransactionBarClicked ? View.GONE : View.VISIBLE);
        rlTransactionTypeArrow.setRotation(isTransactionBarClicked ? 180.0f : 0.0f);
        Utils.hideSoftKeyboard(this);
    }
    private void onFilterClicked() {
        // Shares the tap gate with the filter icon, so a gated tap leaves the panel open.
        if (!Utils.isClickable()) {
            return;
        }
        showFiltersLayout(false);
        Utils.hideSoftKeyboard(this, etSearch);
    }
    private void setTransactionUI(int transactionType) {
        // Draws the transaction ticks from a code: 0 shows none, 1 ticks debit, 2 ticks credit.
        // Any other code changes nothing.
        switch (transactionType) {
            case 0:
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit);
                setFilterUI(false, imgTickTransactionDebit, tvFilterTranscationDebit);
                rlClearTransactionType.setVisibility(View.GONE);
                break;

            case 1:
                rlClearTransactionType.setVisibility(View.VISIBLE);
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit);
                setFilterUI(true, imgTickTransactionDebit, tvFilterTranscationDebit);
                break;

            case 2:
                rlClearTransactionType.setVisibility(View.VISIBLE);
                setFilterUI(false, imgTickTransactionDebit, tvFilterTranscationDebit);
                setFilterUI(true, imgTickTransactionCredit, tvFilterTransactionCredit);
                break;

        }
    }
    private void onFilterApplied() {

        // Reverses setTransactionUI. The radio-like toggles keep at most one tick per group
        // visible, so checking debit first does not hide a credit choice.
        if (imgTickTransactionDebit.getVisibility() == View.VISIBLE) {
            transactionType = 1;
        } else if (imgTickTransactionCredit.getVisibility() == View.VISIBLE) {
            transactionType = 2;
        } else {
            transactionType = 0;
        }


        // Wallet tick maps to 1 and credit tick to 2, matching setWalletUI and the wallet_type
        // parameter.
        if (imgTickWalletWallet.getVisibility() == View.VISIBLE) {
            walletType = 1;
        } else if (imgTickWalletCredit.getVisibility() == View.VISIBLE) {
            walletType = 2;
        } else {
            walletType = 0;
        }


        // The keyword is read from the box at apply time, then the list reloads with the new
        // filter state and the shimmer.
        searchKeyword = Utils.get(etSearch);
        loadTransaction(false);
    }
    private boolean isFilterApplied() {

        // A filter counts as applied if either type code is non-zero or the keyword is non-empty.
        // It drives the filter icon and the empty-state wording.
        return (transactionType != 0 || walletType != 0) || !(searchKeyword == null || searchKeyword.isEmpty());
    }
    private void setWalletUI(int currentMainTab) {
        // Draws the wallet ticks from a code: 0 shows none, 1 ticks the wallet option, 2 ticks
        // credit.
        switch (currentMainTab) {
            case 0:
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit);
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet);
                rlClearWalletType.setVisibility(View.GONE);
                break;
            case 1:
                rlClearWalletType.setVisibility(View.VISIBLE);
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit);
                setFilterUI(true, imgTickWalletWallet, tvFilterWalletWallet);
                rlClearWalletType.setVisibility(View.VISIBLE);

                break;
            case 2:
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet);
                setFilterUI(true, imgTickWalletCredit, tvFilterWalletCredit);
                rlClearWalletType.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the calendar first, then the filter panel. Only when neither is showing does
        // it leave, returning the last tapped day under selected_date with RESULT_OK.
        if (layoutCalender.getVisibility() == View.VISIBLE) {
            manageCalenderVisibility(true);
        } else if (llFilter.getVisibility() == View.VISIBLE) {
            showFiltersLayout(false);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("selected_date", selectedDate);
            setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
            Transition.exit(this);
        }
    }
    private void showFiltersLayout(final boolean isShow) {
        if(isShow){
            // On opening, both sections start collapsed with their arrows turned, and the search
            // box is refilled with the committed keyword so unapplied text is dropped.
            vWallet.setVisibility(View.GONE);
            rlWalletTypeArrow.setRotation(180.0f);
            vTransaction.setVisibility(View.GONE);
            rlTransactionTypeArrow.setRotation(180.0f);
            etSearch.setText(searchKeyword);
        }

        YoYo.with(isShow ? com.daimajia.androidanimations.library.Techniques.BounceInDown
                : Techniques.SlideOutUp)
                .duration(600)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (isShow) {
                            // The panel must be made visible when the bounce starts, or the
                            // animation would play on a hidden view. Focus and the keyboard are
                            // requested in both directions, and the close path hides the keyboard
                            // again when it ends.
                            llFilter.setVisibility(View.VISIBLE);
                        }
                        etSearch.requestFocus();
                        Utils.showSoftKeyboard(AgentWalletActivity.this, etSearch);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!isShow) {
                            AppManager.getInstance().logFirebaseEvent("close_filter");
                            // The panel is hidden only after the slide-out finishes. The filter
                            // icon and empty-state texts are then refreshed from the committed
                            // filter.
                            llFilter.setVisibility(View.GONE);
                            etSearch.clearFocus();
                            toggleFilter();
                            Utils.hideSoftKeyboard(AgentWalletActivity.this, etSearch);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(llFilter);
    }

    private void manageCalenderVisibility(boolean hide) {
        if (hide) {
            // The overlay fade (350 ms) starts with the 300 ms slide-out, and both views are set
            // to GONE only once the slide ends.
            YoYo.with(Techniques.SlideOutUp)
                    .duration(300)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            YoYo.with(Techniques.FadeOut)
                                    .duration(350)
                                    .playOn(ivCalendarOverlay);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutCalender.setVisibility(View.GONE);
                            ivCalendarOverlay.setVisibility(View.GONE);
                            AppManager.getInstance().logFirebaseEvent("close_calendar");
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(layoutCalender);
        } else {
            // The grid is rebuilt and its fetch started before the bounce-in, so it already holds
            // the month's cells when it becomes visible.
            renderAndFetch();
            YoYo.with(Techniques.BounceInDown)
                    .duration(500)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            layoutCalender.setVisibility(View.VISIBLE);
                            ivCalendarOverlay.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.FadeIn)
                                    .duration(550)
                                    .playOn(ivCalendarOverlay);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            AppManager.getInstance().logFirebaseEvent("open_calendar");
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(layoutCalender);
        }
    }

    private void renderAndFetch() {
        // setMonthYear and renderMonthOnCalendar must run before the fetch, because the fetch's
        // success writes into the cells that the render creates.
        setMonthYear();
        renderMonthOnCalendar();
        fetchTasksCountFor();
    }

    private void fetchTasksCountFor() {
        // Captures the month being requested so the reply can be checked against whatever month is
        // displayed when it arrives.
        final int month = this.month;
        final int year = this.year;
        pbLoadingCalendar.setVisibility(View.VISIBLE);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("month", month + 1)
                .add("year", year)
                .add("version", "v2")
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).viewTasksForMonth(commonParams.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // ignore responses for a month that is no longer displayed
                if (AgentWalletActivity.this.month == month && AgentWalletActivity.this.year == year) {
                    // The reply holds one entry per real day, in order. Padding cells are skipped,
                    // so the nth non-extra cell, which is day n of the month, receives entry n-1.
                    DateTasks[] dateTasks = commonResponse.toResponseModel(DateTasks[].class);
                    int index = 0;
                    for (DateInfo dateInfo : dateInfoList) {
                        if (!dateInfo.isExtra()) {
                            dateInfo.setDateTasks(dateTasks[index++]);
                        }
                    }
                    pbLoadingCalendar.setVisibility(View.GONE);
                    calendarAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(APIError error) {
                // Unlike success, failure is not checked against the displayed month. It hides the
                // spinner and closes the calendar.
                Log.e(TAG, "viewTasksForMonth -> error: " + error.getMessage());
                pbLoadingCalendar.setVisibility(View.GONE);
                manageCalenderVisibility(true);
            }
        });
    }

    private void setMonthYear() {
        // Uses the first of the month, shown as month name and four-digit year in the device's
        // default locale.
        GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, 1);
        Date date = gregorianCalendar.getTime();
        String monthYear = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
        tvMonthYear.setText(monthYear);
    }

    private void renderMonthOnCalendar() {
        dateInfoList = new ArrayList<>();
        ArrayList<DateItem> dateItems = dateUtils.getAllDatesInMonth(month, year);
        // The weekday of the first day decides how many cells from the previous month lead the
        // grid.
        DateItem firstDay = dateItems.get(0);
        GregorianCalendar gregorianCalendar = new GregorianCalendar(firstDay.getYear(), firstDay.getMonth(), firstDay.getDay());
        int firstDayOfTheMonth = dateUtils.get(gregorianCalendar, Calendar.DAY_OF_WEEK);
        int daysInPreviousMonths;
        // The previous month of January is December of the prior year, so its day count comes from
        // month 11 of year-1.
        if (month == 0) {
            daysInPreviousMonths = dateUtils.getDaysCount(11, year - 1);
        } else {
            daysInPreviousMonths = dateUtils.getDaysCount(month - 1, year);
        }

        for (DateItem dateItem : dateItems) {
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(dateItem);
            dateInfoList.add(dateInfo);
        }
        // Each padding day is inserted at index 0, so the descending loop ends up ascending. For
        // example, with a 31-day previous month and a value of 4, it inserts 31, then 30, then 29,
        // giving 29, 30, 31 before day 1.
        for (int i = 0; i < firstDayOfTheMonth - 1; i++) {
            DateItem dateItem = DateItem.create(daysInPreviousMonths - i);
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(dateItem);
            dateInfo.setIsExtra(true);
            dateInfoList.add(0, dateInfo);
        }

        // fill the grid up to six full weeks
        int daysNeeded = 7 * 6 - dateInfoList.size();
        // Pads the tail with days 1, 2, and so on. For example, a 30-day month with 3 leading
        // cells has 33 cells, so 9 trailing cells numbered 1 to 9 complete the 42.
        for (int i = 1; i <= daysNeeded; i++) {
            DateItem dateItem = DateItem.create(i);
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(dateItem);
            dateInfo.setIsExtra(true);
            dateInfoList.add(dateInfo);
            dateItems.add(DateItem.create(i));
        }
        invokeAdapter();
    }

    private void invokeAdapter() {
        // A new adapter is created for every render, so the old month's adapter is dropped along
        // with its list.
        calendarAdapter = new CalendarAdapter(this, dateInfoList);
        gvCalendar.setAdapter(calendarAdapter);
    }

    private void initCalendar() {
        dateUtils = DateUtils.getInstance();
        tvTodayDate = findViewById(com.supervisorapp.agent.R.id.tvTodayDate);
        tvMonthYear = findViewById(com.supervisorapp.agent.R.id.tvMonthYear);
        pbLoadingCalendar = findViewById(R.id.pbLoadingCalendar);
        gvCalendar = findViewById(com.supervisorapp.agent.R.id.gvCalendar);
        findViewById(com.supervisorapp.agent.R.id.btnPrevious).setOnClickListener(this);
        findViewById(com.supervisorapp.agent.R.id.btnNext).setOnClickListener(this);
        tvMonthYear.setOnClickListener(this);
        LinearLayout llWeekDays = findViewById(R.id.llWeekDays);
        // Draws the current month and starts its fetch while the calendar is still hidden.
        renderCurrentMonth();
    }

    private void renderCurrentMonth() {
        int month = dateUtils.getCurrentMonth();
        int year = dateUtils.getCurrentYear();
        // Returns early if the current month is already shown. Tapping the title on the current
        // month does nothing, while from any other month it jumps back and re-fetches.
        if (this.month == month && this.year == year) {
            return;
        }
        this.month = month;
        this.year = year;
        renderAndFetch();
    }

    @Override
    public void onDateSelected(String date) {
        // Normalises the tapped date to yyyy-MM-dd, the same form currentDate uses. It only
        // records the choice; nothing is loaded until the view-transactions button.
        date = DateUtils.getInstance().getFormattedDate(DateUtils.getInstance().getDate(date, this), "yyyy-MM-dd");
        selectedDate = date;
    }

    @Override
    public void updateCalender(DateTasks dateTasks) {

    }

    @Override
    public boolean isDateSelected(DateItem dateItem) {
        // Highlighting follows the committed currentDate, not selectedDate, and the date is
        // re-parsed on every call.
        Date selectedDate = DateUtils.getInstance().getDate(currentDate + " 00:00:00", this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        // Calendar.MONTH is zero-based, so a DateItem matches only when its month is stored
        // zero-based too.
        return dateItem.getDay() == calendar.get(Calendar.DAY_OF_MONTH)
                && dateItem.getMonth() == calendar.get(Calendar.MONTH)
                && dateItem.getYear() == calendar.get(Calendar.YEAR);
    }

    private void setFilterUI(boolean selected, ImageView imgTick, TextView tvFilter) {
        // INVISIBLE rather than GONE keeps the tick's space, so option rows do not shift when
        // toggled.
        imgTick.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (selected) {
            tvFilter.setTextAppearance(AgentWalletActivity.this, R.style.CustomTextAppearance_SemiBold);
        } else {
            tvFilter.setTextAppearance(AgentWalletActivity.this, R.style.CustomTextAppearance_Light);
        }

    }

    private void loadTransaction(boolean isShowCustomLoader) {
        // A non-refresh load hides the list and the empty panel behind the shimmer. A swipe
        // refresh keeps the current content under its own spinner.
        if (!isShowCustomLoader) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmerAnimation();
            llTransactionData.setVisibility(View.GONE);
            llNoDataFound.setVisibility(View.GONE);
        }
        if (isApiHitInProgress && isShowCustomLoader)
            return;
        isApiHitInProgress = true;
        // Every load that gets past the refresh check takes a new id. For example, if load 1 is
        // pending when a filter starts load 2, load 1's reply finds 1 ≠ 2 and is ignored.
        final int requestId = ++transactionRequestId;

        // Refreshes the header date so it matches the day being requested.
        setDateText(currentDate);
        CommonParams.Builder params = new CommonParams.Builder();
        params.add("access_token", Dependencies.getAccessToken(this));
        params.add("fleet_id", fleetInfo.getFleet_id());
        // The start and end dates are the same, so exactly one day is requested.
        params.add("starting_date", currentDate);
        params.add("ending_date", currentDate);
        // The time-zone offset is sent negated.
        params.add("timezone", -Dependencies.getTimeZoneInMinutes());
        // A very large limit asks for all of the day's transactions in one page.
        params.add("limit", 999999999);

        // Each filter is added only when set. Code 0 and an empty or null keyword leave the
        // request unfiltered on that criterion.
        if (walletType != 0)
            params.add("wallet_type", walletType);
        if (transactionType != 0)
            params.add("transaction_type", transactionType);
        if (searchKeyword != null && !searchKeyword.isEmpty())
            params.add("reference_id", searchKeyword);
        Call<CommonResponse> call = RestClient.getApiInterface(this).getAgentWalletData(params.build().getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (requestId != transactionRequestId) {
                    return;
                }
                WalletData walletData = commonResponse.toResponseModel(WalletData.class);
                // The loaders are stopped before the list is filled. A stale reply returns before
                // this point, so the newer request clears them.
                onWalletApiHitFinished();
                setTransactionData(walletData);
            }

            @Override
            public void failure(APIError error) {
                if (requestId != transactionRequestId) {
                    return;
                }
                onWalletApiHitFinished();
                // Any failure shows the empty-state panel, with wording set by the last
                // toggleFilter call.
                llNoDataFound.setVisibility(View.VISIBLE);
                llTransactionData.setVisibility(View.GONE);
            }
        });
    }
    private void setTransactionData(WalletData walletData) {
        this.walletData = walletData;
        transactionList = walletData.getTransactionHistory();
        walletList = walletData.getWalletBalance();
        setTransactionAdapter(transactionList);
        setWalletAdapter(walletList);
    }
    private void setTransactionAdapter(ArrayList<Transaction> transactionList) {
        // A null or empty history shows the empty-state panel instead of the list. Otherwise a
        // fresh adapter replaces the old one.
        if (transactionList == null || transactionList.isEmpty()) {
            llNoDataFound.setVisibility(View.VISIBLE);
            llTransactionData.setVisibility(View.GONE);
        } else {
            transactionAdapter = new TransactionAdapter(this, transactionList);
            rvTransactionList.setAdapter(transactionAdapter);
            llTransactionData.setVisibility(View.VISIBLE);
            llNoDataFound.setVisibility(View.GONE);
        }
    }
    private void onWalletApiHitFinished() {
        // Resets both loaders and the in-flight flag, which re-enables swipe refresh.
        srlRefreshTransaction.setRefreshing(false);
        isApiHitInProgress = false;
        shimmerFrameLayout.setVisibility(View.GONE);
        shimmerFrameLayout.stopShimmerAnimation();
    }
    private void toggleFilter() {

        boolean isFilterApplied = isFilterApplied();
        // Switches the filter icon, the empty-state image and both texts between their filtered
        // and unfiltered versions.
        imgFilterIcon.setImageResource(isFilterApplied ? R.drawable.filter_applied_white: R.drawable.ic_combined_shape );
        imgSunFace.setBackgroundResource(isFilterApplied ? R.drawable.ic_sad_face: R.drawable.ic_sun);
        tvNoTaskMessage.setText(Restring.getString(this,
                isFilterApplied ? R.string.no_transaction_found_for_the_filter_applied
                        : R.string.no_transaction_found_for_this_day));
        tvAllClear.setText(Restring.getString(this, isFilterApplied ? R.string.no_result_found: R.string.all_clear));

    }

    private void setWalletAdapter(ArrayList<Wallet> walletLists) {
        // Both balances reset to 0.00 first, so a wallet type missing from the reply shows zero
        // rather than the previous value.
        tvWalletBalanceValue.setText("0.00");
        tvCreditBalanceValue.setText("0.00");

        if (walletLists == null || walletLists.size() <= 0) {
            // With no balances, default labels are shown in upper case in the app's locale.
            tvWalletBalanceLabel.setText(Restring.getString(this, R.string.wallet).toUpperCase(Dependencies.getLocale(this)));
            tvCreditBalanceLabel.setText(Restring.getString(this, R.string.credit).toUpperCase(Dependencies.getLocale(this)));
        } else {
            for (Wallet balanceEntity : walletLists) {
                // Type 1 fills the wallet field and type 2 the credit field, using the
                // server-provided name and a two-decimal balance. Other types are ignored, and if
                // a type repeats, the last entry wins.
                if (balanceEntity.getWalletType() == 1) {
                    tvWalletBalanceLabel.setText(balanceEntity.getWalletName());
                    tvWalletBalanceValue.setText(Utils.convertToTwoDecimal(balanceEntity.getWalletBalance(), Dependencies.getLocale(this)));
                }
                if (balanceEntity.getWalletType() == 2) {
                    tvCreditBalanceLabel.setText(balanceEntity.getWalletName());

                    tvCreditBalanceValue.setText(Utils.convertToTwoDecimal(balanceEntity.getWalletBalance(), Dependencies.getLocale(this)));
                }
            }
        }
    }

    private void setStrings() {
        ((TextView) findViewById(R.id.tvWalletHeader)).setText(fleetInfo != null ? fleetInfo.getCallFleetAs(this) + " " + Restring.getString(this, R.string.wallet) : Restring.getString(this, R.string.agent_wallet));
        ((TextView) findViewById(R.id.tv_wallet_type)).setText(Restring.getString(this, R.string.wallet_type));
        ((TextView) findViewById(R.id.tv_transaction_type)).setText(Restring.getString(this, R.string.transaction_type));
        ((TextView) findViewById(R.id.tv_clear_transaction_type)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tv_clear_wallet_type)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tv_filter_wallet_credit)).setText(Restring.getString(this, R.string.credit));
        ((TextView) findViewById(R.id.tv_filter_wallet_wallet)).setText(Restring.getString(this, R.string.wallet));
        ((TextView) findViewById(R.id.tv_filter_transaction_credit)).setText(Restring.getString(this, R.string.credit));
        ((TextView) findViewById(R.id.tv_filter_transaction_debit)).setText(Restring.getString(this, R.string.debit));

        tvTransactionLabel.setText(Restring.getString(this, R.string.transactions));
        btnApplyFilter.setText(Restring.getString(this, R.string.apply));
        etSearch.setHint(Restring.getString(this, R.string.search));
        // Shows today's day of the month as two digits, in the app's locale, on the calendar's
        // today button.
        tvTodayDate.setText(DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this)));
    }
}
