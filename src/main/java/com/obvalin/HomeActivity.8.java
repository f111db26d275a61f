package com.obvalin;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.plugin.MyGridView;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
		GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

	private final String TAG = HomeActivity.class.getName();

	private TextView tvOnlineStatus;

	private FleetInfo fleetInfo;

	private GoogleMap googleMap;

	private ImageView imgTickAssign, imgTickAccepted, imgTickStarted, imgTickArrived, imgTickCancelled, imgTickSuccessful, imgTickFailed,
			imgTickDistance, imgSortingTime;
	private Filters filters;

	private Boolean isHistoryScreen;

	private EditText etSearch;


	private SwitchCompat vFleetStatus, switchFleetStatus, switchFleetStatusNoTask;
	private boolean isFleetStatusInProgress, isFilterEnabled;
	private LocationFetcher locationFetcher;
	private ArrayList<Task> timeSortedTasksList;
	private View layoutFleetStatus, layoutFleetStatusNoTask;
	private int month, year;
	private CalendarAdapter calendarAdapter;

	private String currentDate;
	private ArrayList<DateInfo> dateInfoList;

	private MyGridView gvCalendar;

	private TextView tvMonthYear;
	private LinearLayout llTemplateBar;

	private ArrayList<Template> templateList;
	private BottomSheetBehavior mBottomSheetBehavior;
	private TextView tvPendingTasksValue, tvTotalTasksValue;


	@Override
	public void updateCalender(DateTasks dateTasks) {
		if (dateTasks == null)
			return;
		tvPendingTasksValue.setText(dateTasks.getIncomplete_tasks());
		tvTotalTasksValue.setText(dateTasks.getTotal_tasks());
	}

	private void renderAndFetch() {
		setMonthYear();
		tvPendingTasksValue.setText("0");
		tvTotalTasksValue.setText("0");
		renderMonthOnCalendar();
		fetchTasksCountFor();
	}

	private void invokeAdapter() {
		calendarAdapter = new CalendarAdapter(HomeActivity.this, dateInfoList);
		gvCalendar.setAdapter(calendarAdapter);
	}

	private void setMonthYear() {
		Date currentDate = new GregorianCalendar(year, month, 1).getTime();
		SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy",
				Locale.getDefault());
		String monthYearString = format.format(currentDate);
		tvMonthYear.setText(monthYearString);

	}

	private void renderPreviousMonth() {

		AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");

		if (month == 0) {
			month = 11;
			year--;
		} else
			month--;
		renderAndFetch();
	}

	private void renderNextMonth() {
		AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");

		if (month == 11) {
			month = 0;
			year++;
		} else
			month++;
		renderAndFetch();
	}

	private void toggleFleetStatus(boolean status) {

		if (!getAppManager().validatePreRequisites(this) && status) {
			return;
		}

		mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));

		boolean isStatusSame = AppManager.getInstance().getFleetStatus(HomeActivity.this) == status;

		if (isStatusSame)
			return;

		switchFleetStatus.setOnCheckedChangeListener(null);
		switchFleetStatusNoTask.setOnCheckedChangeListener(null);
		vFleetStatus.setOnCheckedChangeListener(null);

		vFleetStatus.setChecked(status);
		switchFleetStatus.setChecked(status);
		switchFleetStatusNoTask.setChecked(status);

		vFleetStatus.setOnCheckedChangeListener(this);
		switchFleetStatus.setOnCheckedChangeListener(this);
		switchFleetStatusNoTask.setOnCheckedChangeListener(this);

		switchFleetStatusNoTask.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		switchFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, !status ? R.color.separator : R.color.green), PorterDuff.Mode.SRC_IN);

		tvOnlineStatus.setText(Restring.getString(this, status ? R.string.on_duty : R.string.off_duty));

		Bundle b = new Bundle();
		b.putBoolean("status", status);
		AppManager.getInstance().logFirebaseEvent(status ? "hamburger_on_duty" : "hamburger_off_duty", b);

		vFleetStatus.setEnabled(false);
		switchFleetStatus.setEnabled(false);
		switchFleetStatusNoTask.setEnabled(false);


		FleetInfo fleetInfo = getFleetInfo();


		if (fleetInfo.isChangeDutyGeofence() && status) {
			showLocationSnackbar();
			if (locationFetcher != null)
				locationFetcher.destroy();

			locationFetcher = new LocationFetcher(HomeActivity.this, 1000, 2, new LocationFetcher.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location, int provider) {

					if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
						return;

					LocationUtils.saveLocation(HomeActivity.this, location);

					if (locationFetcher != null)
						locationFetcher.destroy();

					changeFleetStatusApi(true);
				}
			});

		} else {

			if (status) {
				if (locationFetcher != null)
					locationFetcher.destroy();

				locationFetcher = new LocationFetcher(HomeActivity.this, 1000, 2, new LocationFetcher.OnLocationChangedListener() {
					@Override
					public void onLocationChanged(Location location, int provider) {

						if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
							return;

						LocationUtils.saveLocation(HomeActivity.this, location);

						if (locationFetcher != null)
							locationFetcher.destroy();

						AppManager.getInstance().updateCurrentLocation(HomeActivity.this);
					}
				});

			}

			changeFleetStatusApi(status);

		}
	}

	private void changeFleetStatusApi(final boolean status) {

		if (isFleetStatusInProgress)
			return;

		isFleetStatusInProgress = true;

		LatLng latLng = LocationUtils.getLastLatLng(this);

		CommonParams commonParams = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(this))
				.add("is_available", (status ? 1 : 0))
				.add("latitude", latLng.latitude)
				.add("longitude", latLng.longitude)
				.add("from_agent_app", 1).build();

		RestClient.getApiInterface(this).changeFleetStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
			@Override
			public void success(CommonResponse commonResponse) {
				AppManager.getInstance().setFleetStatus(HomeActivity.this, status);
				isFleetStatusInProgress = false;
				vFleetStatus.setEnabled(true);
				switchFleetStatus.setEnabled(true);
				switchFleetStatusNoTask.setEnabled(true);
				if (fleetInfo == null)
					fleetInfo = AppManager.getInstance().getFleetInfo();
				setFleetStatus(status);
				dismissSnackbar();
			}

			@Override
			public void failure(APIError error) {
				isFleetStatusInProgress = false;
				vFleetStatus.setEnabled(true);
				switchFleetStatus.setEnabled(true);
				switchFleetStatusNoTask.setEnabled(true);
				setFleetStatus(!status);
				dismissSnackbar();
			}
		});

	}


	public void setFleetStatus(boolean status) {
		vFleetStatus.setChecked(status);
		switchFleetStatus.setChecked(status);
		switchFleetStatusNoTask.setChecked(status);

		switchFleetStatusNoTask.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		switchFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, !status ? R.color.separator : R.color.green), PorterDuff.Mode.SRC_IN);

		tvOnlineStatus.setText(Restring.getString(this, status ? R.string.on_duty : R.string.off_duty));


		if (status) {
			layoutFleetStatus.setVisibility(View.GONE);
			layoutFleetStatusNoTask.setVisibility(View.GONE);
		} else if (!isHistoryScreen) {
			layoutFleetStatus.setVisibility(View.VISIBLE);
			layoutFleetStatusNoTask.setVisibility(View.VISIBLE);
		}
	}

	private void moveToCurrentPosition() {
		if (googleMap != null) {
			LatLng currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
			CameraPosition currentLocation = new CameraPosition.Builder().target(currentLatLng).zoom(13).tilt(41.25f).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentLocation));
		}
	}

	private void saveFilters() {

		if (filters == null)
			filters = new Filters();

		ArrayList<String> taskStatusList = new ArrayList<String>();

		if (!isHistoryScreen) { // Required status for Home Screen

			if (isChecked(imgTickAssign))
				taskStatusList.add("" + Constants.TaskStatus.ASSIGNED.value);

			if (isChecked(imgTickAccepted))
				taskStatusList.add("" + Constants.TaskStatus.ACCEPTED.value);
			if (isChecked(imgTickStarted))
				taskStatusList.add("" + Constants.TaskStatus.STARTED.value);
			if (isChecked(imgTickArrived))
				taskStatusList.add("" + Constants.TaskStatus.ARRIVED.value);
			filters.setHomeTaskStatusList(taskStatusList);

		} else {// Required status for History Screen

			if (isChecked(imgTickCancelled))
				taskStatusList.add("" + Constants.TaskStatus.CANCELED.value);
			if (isChecked(imgTickSuccessful))
				taskStatusList.add("" + Constants.TaskStatus.SUCCESSFUL.value);
			if (isChecked(imgTickFailed))
				taskStatusList.add("" + Constants.TaskStatus.FAILED.value);
			filters.setHistoryTaskStatusList(taskStatusList);
		}

		if (isChecked(imgTickDistance))
			filters.setTaskSorting(Constants.TaskSortingFilter.DISTANCE.code);
		else if (isChecked(imgSortingTime))
			filters.setTaskSorting(Constants.TaskSortingFilter.TIME.code);
		else
			filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);

		filters.setKeyword(etSearch.getText().toString());
		filters.setTemplateList(templateList);

		Dependencies.saveFilters(this, filters);


		String keys = filters.getKeyword();

		performSearch(keys);

	}

	private void performSearch(String keys) {
		toggleFilter(false);
		if (Utils.isEmpty(keys)) {
			if (filters != null) {
				filterTaskByStatus(timeSortedTasksList);
			}
			return;
		}

		Log.i(TAG, "keys:" + keys);
		toggleFilter(true);
		keys = keys.toLowerCase();

		ArrayList<Task> originalTaskList = new ArrayList<>();

		if (timeSortedTasksList != null)
			originalTaskList.addAll(timeSortedTasksList);

		ArrayList<Task> filteredTaskList = new ArrayList<Task>();

		for (Task task : originalTaskList) {

			boolean isContainKey = false;

			isContainKey = task.getJobAddress().trim().toLowerCase().contains(keys)
					|| task.getCustomerName().trim().toLowerCase().contains(keys)
					|| task.getJob_id().trim().toLowerCase().contains(keys)
					|| task.getEndTime(this).trim().toLowerCase().contains(keys)
					|| task.getJob_description().trim().toLowerCase().contains(keys)
					|| task.getPhoneNumber().trim().toLowerCase().contains(keys)
					|| task.getStartTime(this).trim().toLowerCase().contains(keys)
					|| task.getOrder_id().trim().toLowerCase().contains(keys)
					|| isCustomFieldsContain(task, keys);

			android.util.Log.i(TAG, "isContainKey:" + isContainKey);

			if (isContainKey) {
				filteredTaskList.add(task);
			}
		}

		if (filteredTaskList.isEmpty()) {
			renderUI(null);
		} else {
			if (filters != null) {
				filterTaskByStatus(filteredTaskList);
			} else
				renderUI(filteredTaskList);
		}
	}

	private boolean isCustomFieldsContain(Task task, String keys) {
		boolean isContain = false;

		if (task.hasCustomFields()) {
			for (CustomField customField : task.getFields().getCustom_field()) {
				if (customField.getDisplayName().toLowerCase().contains(keys)
						|| Utils.assign(customField.getFleet_data()).toLowerCase().trim().contains(keys)
						|| Utils.assign(customField.getData()).toLowerCase().trim().contains(keys)) {
					isContain = true;
					break;
				}
			}
		}

		return isContain;
	}

	private void filterTaskByStatus(ArrayList<Task> originalTaskList) {
		Log.i(TAG, "filters:" + filters.toString());
		ArrayList<Task> filteredTaskList = new ArrayList<>();

		if (originalTaskList != null) {
			filteredTaskList.addAll(originalTaskList);
		}
		ArrayList<Task> copiedTaskList = new ArrayList<Task>();

		boolean isStatusSelected = false;

		boolean isTemplateSelected = false;
		ArrayList<String> taskStatusList = new ArrayList<>();

		if (isHistoryScreen) { // Required status for History Screen
			for (String status : filters.getHistoryTaskStatusList()) {
				Constants.TaskStatus taskStatus = Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status));
				switch (taskStatus) {
					case SUCCESSFUL:
					case FAILED:
					case CANCELED:
						taskStatusList.add(status);
						if (!isStatusSelected) {
							isStatusSelected = true;
						}
						break;
				}
			}
		} else { // Required status for Home Screen
			for (String status : filters.getHomeTaskStatusList()) {
				Constants.TaskStatus taskStatus = Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status));
				switch (taskStatus) {
					case ASSIGNED:
					case STARTED:
					case ARRIVED:
					case ACCEPTED:
					case ACKNOWLEDGED:
						if (!isStatusSelected) {
							isStatusSelected = true;
						}
						taskStatusList.add(status);
						break;
				}
			}
		}


		if (filters.getTemplateList() != null) {
			for (Template model : filters.getTemplateList()) {
				if (model.getIsSelected() == 1) {
					isTemplateSelected = true;
					break;
				}
			}
		}


		if (!isStatusSelected && !isTemplateSelected) {
			copiedTaskList.addAll(filteredTaskList);
		} else {
			isFilterEnabled = true;
			toggleFilter(true);

			Log.i("isTemplateSelected", "==" + isTemplateSelected);

			if (isTemplateSelected) {

				ArrayList<Task> taskList = new ArrayList<Task>();
				for (Task task : filteredTaskList) {
					if (task.hasCustomFields()) {
						String templateName = task.getFields().getCustom_field().get(0).getTemplateName();
						for (Template template : filters.getTemplateList()) {
							if (template.getIsSelected() == 1) {
								if (template.getTemplateName().equalsIgnoreCase(templateName)) {
									taskList.add(task);
									break;
								}
							}
						}
					}
				}
				filteredTaskList.clear();
				filteredTaskList.addAll(taskList);
				copiedTaskList.addAll(taskList);
			}


			if (isStatusSelected) {
				copiedTaskList.clear();

				// Filter Tasks for Selected Status Filters
				for (Task task : filteredTaskList) {
					int taskStatus = task.getTaskStatus().value;
					for (String filteredStatus : taskStatusList) {
						if (taskStatus == Utils.toInt(filteredStatus)) {
							copiedTaskList.add(task);
							break;
						}
					}
				}
			}

		}

		// Sorting Tasks by Selected Sorting Filter
		filterTaskBySorting(copiedTaskList);
	}

	private boolean isChecked(ImageView view) {
		return view.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isDateSelected(DateItem dateItem) {

		Date d = DateUtils.getInstance().getDate(currentDate + " 00:00:00", this);
		Calendar currDate = Calendar.getInstance();
		currDate.setTime(d);

		return dateItem.getDay() == currDate.get(Calendar.DAY_OF_MONTH)
				&& dateItem.getMonth() == currDate.get(Calendar.MONTH)
				&& dateItem.getYear() == currDate.get(Calendar.YEAR);
	}


	private void getTemplates() {

		FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();

		if (fleetInfo == null)
			return;

		int layoutType = fleetInfo.getLayoutType();
		layoutType = (layoutType == 3 || layoutType == 4) ? 0 : layoutType;

		Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());

		CommonParams params = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(this))
				.add("fleet_id", fleetInfo.getFleet_id())
				.add("layout_type", layoutType).build();

		RestClient.getApiInterface(this).getTemplates(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
			@Override
			public void success(CommonResponse commonResponse) {
				String[] templateArray = commonResponse.toResponseModel(String[].class);
				updateTemplates(templateArray);
			}

			@Override
			public void failure(APIError error) {
				try {
					llTemplateBar.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void updateTemplates(String[] templateArray) {

		JSONArray array = new JSONArray();

		Filters filters = this.filters;

		if (filters != null) {
			templateList = filters.getTemplateList();
		}


		try {


			for (String templateName : templateArray) {

				JSONObject object = new JSONObject();
				object.put("templateName", templateName);

				if (templateList != null) {

					for (Template template : templateList) {
						if (template.getTemplateName().equalsIgnoreCase(templateName)) {
							object.put("isSelected", template.getIsSelected());
							break;
						}
					}
				}
				array.put(object);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("templateArray", "=-=" + array);
		templateList = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<Template>>() {
		}.getType());

		setUI();
	}
}
