/*
 * Lists locally stored notifications in reverse stored order, with pull-to-refresh and a clear-all
 * action guarded by a confirmation dialog. initData wires the views and calls getAdapter, which
 * reads every row through a lazily created NotificationOperations and rebuilds
 * appNotificationsList. setMessage reads that list to switch between the empty-state text and the
 * clear label, so it must run after an adapter build. Refresh, clear-all and task status changes
 * all go through refreshNotificationsData. Back and close both return result -1 and slide the
 * screen down.
 */
package com.obvalin;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalin.adapter.NotificationsAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.database.NotificationOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AppNotification;
import com.obvalin.structure.BaseActivity;

import java.util.ArrayList;

public class NotificationsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TaskNotificationDialog.Listener {
    private final String APP_NOTIFICATIONS_LIST = "app_notifications_list";
    private AppManager appManager;
    private ArrayList<AppNotification> appNotificationsList;
    private final int iClearNotifications = R.id.tvClearNotifications;
    private final int iClose = R.id.llCloseMenu;
    private NotificationOperations operations;
    private RecyclerView rvNotificationsList;
    private SwipeRefreshLayout srlRefreshNotification;
    private TextView tvClearNotifications;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_notifications);
        if (bundle != null) {
            this.appNotificationsList = bundle.getParcelableArrayList("app_notifications_list");
        }
        this.initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // putParcelableArrayList requires the element type to be Parcelable, so AppNotification
        // has to stay Parcelable for this save to compile.
        bundle.putParcelableArrayList("app_notifications_list", appNotificationsList);
        super.onSaveInstanceState(bundle);
    }

    private void initData() {
        appManager = getAppManager();
        srlRefreshNotification = (SwipeRefreshLayout) findViewById(R.id.srlRefreshNotification);
        tvClearNotifications = (TextView) findViewById(iClearNotifications);
        tvClearNotifications.setOnClickListener(this);
        this.tvMessage = (TextView) this.findViewById(R.id.tvMessage);
        rvNotificationsList = (RecyclerView) findViewById(R.id.rvNotificationsList);
        rvNotificationsList.setLayoutManager(new LinearLayoutManager(this));
        // getAdapter also assigns appNotificationsList, which setMessage dereferences two lines
        // later, so the adapter must be set before setMessage runs.
        rvNotificationsList.setAdapter(getAdapter());
        srlRefreshNotification.setOnRefreshListener(this);
        ((LinearLayout) findViewById(iClose)).setOnClickListener(this);
        setMessage();
        setStrings();
    }

    private void setStrings() {
        this.tvClearNotifications.setText(Restring.getString(this, R.string.clear_all_text));
        ((TextView) findViewById(R.id.tvNotificationText)).setText(Restring.getString(this, R.string.notifications_text));
    }

    private RecyclerView.Adapter getAdapter() {
        // The list is raw; each element is cast to AppNotification below, so any other element
        // type would throw ClassCastException.
        ArrayList allNotifications = getNotificationsDatabase().getAllNotifications();
        // A new list is built on every call, so each new adapter gets its own list and the old
        // adapter's list is left unchanged.
        appNotificationsList = new ArrayList<>();
        // newest notifications first
        for (int i = allNotifications.size() - 1; i >= 0; i--) {
            appNotificationsList.add((AppNotification) allNotifications.get(i));
        }
        return new NotificationsAdapter(this, this.appNotificationsList);
    }

    private NotificationOperations getNotificationsDatabase() {
        // One NotificationOperations instance is created on first use and then reused for reads
        // and deletes.
        if (this.operations == null) {
            this.operations = new NotificationOperations(this);
        }
        return this.operations;
    }

    private void askUserToClearAllNotifications() {
        new OptionsDialog.Builder(this).message(R.string.clear_all_notifications_text).positiveButton(R.string.clear_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int i, Bundle bundle) {
                // After the rows are deleted, onRefresh reloads from the database, so the list and
                // the empty-state message update straight away.
                getNotificationsDatabase().deleteAllNotifications();
                onRefresh();
            }

            @Override
            public void performNegativeAction(int i, Bundle bundle) {
            }
        }).build().show();
    }

    private void setMessage() {
        // An empty list shows the no-notifications text and blanks the clear label; a non-empty
        // list blanks the message and shows the clear label.
        this.tvMessage.setText(Restring.getString(this, this.appNotificationsList.isEmpty() ? R.string.no_notifications_for_now : R.string.empty));
        this.tvClearNotifications.setText(Restring.getString(this, !this.appNotificationsList.isEmpty() ? R.string.clear_all_text : R.string.empty));
    }

    @Override
    public void onRefresh() {
        refreshNotificationsData();
    }

    private void refreshNotificationsData() {
        // The null is only momentary, because getAdapter on the next line assigns a fresh list
        // before setMessage reads it.
        appNotificationsList = null;
        rvNotificationsList.setAdapter(getAdapter());
        // This stops the swipe spinner even when the reload was not started by a swipe.
        srlRefreshNotification.setRefreshing(false);
        setMessage();
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void performBackAction() {
        // -1 is Activity.RESULT_OK, so the caller sees a normal close.
        setResult(-1);
        finish();
        // The transition is set after finish so that the exit uses the stay and slide-down
        // animations.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The close row goes back, the clear label asks for confirmation, and clicks from any
        // other view are ignored.
        if (id != R.id.llCloseMenu) {
            if (id == R.id.tvClearNotifications) {
                askUserToClearAllNotifications();
            }
        } else {
            performBackAction();
        }
    }

    @Override
    public void onTaskStatusChanged(int i, Bundle bundle) {
        refreshNotificationsData();
    }
}
