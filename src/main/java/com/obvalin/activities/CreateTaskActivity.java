/*
 * Lets a user build one order from several pickup, delivery or appointment entries and submit them
 * in a single create-task request. The fleet's layout type drives the flow: types 1 and 2 open an
 * entry form with start and end times directly, while other types first offer pickup or delivery
 * buttons and then record the choice as layout type 3 or 4 on the fleet info. Each saved entry
 * goes into createdTaskList and appears in a list panel, where it can be reopened through editTask
 * or deleted; the option, form and list panels replace each other through slide and bounce
 * animations. Creating the order turns the list into JSON arrays in createArray, and apiCreateTask
 * posts them and closes the screen on success. Address search and template search run as separate
 * screens whose results return through onActivityResult.
 */
package com.obvalin.activities;

import android.animation.Animator;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.activities.addNewTask.GetAddress;
import com.obvalin.adapter.CreatedTasksListAdapter;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Map;
import com.obvalin.model.TaskCreated;
import com.obvalin.plugin.DividerView;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives click, date-set, time-set and item-selection callbacks for its own views and picker
 * fragments, so every callback works on the activity fields below.
 */
public class CreateTaskActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {


  /**
   * View ids held as fields so onClick can use them as case labels next to the raw R.id values.
   */
  private final int iPickup = R.id.btnPickup,
      iDelivery = R.id.btnDelivery,
      iDelete = R.id.llDelete,
      iClose = R.id.llClose,
      iSaveDetails = R.id.btnSaveDetails;
  /**
   * Filled by createArray and read by apiCreateTask; which of them get filled depends on the
   * layout type at the moment the order is created.
   */
  JSONArray appointments, pickpups, deliveries;

  private MaterialEditText etDescription, metPhone, metEmail, metUserName, metDate, metEndTime, metAddress, etTemplate;

  private Button btnPickup, btnDelivery, btnSaveDetails;
  private ImageView imgClose;
  private TextView tvHeading, tvAddDeliveryPoint;
  /**
   * Coordinates for the address field, seeded from the last known location and replaced by an
   * address search result or by an edited entry's value.
   */
  private LatLng latlng;
  private LinearLayout llPickupDeliveryOptions, llDelete, llEndDate, llAddress, llAddDeliveryPoint, llAddPickupPoint;
  private View layoutEnterTaskDetails, layoutReviewDetails;
  private RecyclerView rvTasks;
  private CreatedTasksListAdapter createdTasksListAdapter;
  private FleetInfo fleetInfo;
  /**
   * Picker state for start and end times; month is zero-based as in Calendar, and minutes start at
   * -1 so showTimePicker does not prefill a time before resetDateTime has set one.
   */
  private int year = 0, month = 0, day = 0, hour = 0, minute = -1, endYear = 0, endMonth = 0, endDay = 0, endHour = 0, endMinute = -1;
  /**
   * Chooses which field set the pickers and setDateTimeText read and write, so it has to be set
   * before a picker opens.
   */
  private boolean isStartDate;
  private final int iStartDate = R.id.llStartTime, iEndDate = R.id.llEndTime, iAddress = R.id.llAddress;
  /**
   * Start time as "yyyy-MM-dd HH:mm:ss", produced by setDateTimeText or copied from an edited
   * entry, and stored on each saved entry.
   */
  private String startDate;
  private String endDate;
  /**
   * Entries in the order they were added; the adapter receives this same list, so changes show
   * once notifyAdapter runs.
   */
  private List<TaskCreated> createdTaskList = new ArrayList<>();
  private final int iAddPickupPoint = R.id.llAddPickupPoint, iAddDeliveryPoint = R.id.llAddDeliveryPoint, iCreateOrder = R.id.btnCreateOrder;
  private Locale mLocale;
  private DividerView taskConnector;
  /**
   * Entry open in the form for editing; saveDetails updates it in place instead of adding a new
   * one, and notifyAdapter clears it.
   */
  private TaskCreated editableTask;
  private RelativeLayout relTemplateParent;
  /**
   * Template names from the last non-empty template response, handed to the template search screen
   * and indexed by onItemSelected.
   */
  private String[] templatesArray;
  private final String TAG = CreateTaskActivity.class.getName();
  private RadioButton rdBtnAutoAssign;
  private RadioButton rdBtnAssignToSelf;
  private LinearLayout llCreateUnassignedTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_task);
    // Fleet info has to be resolved before render, which reads its layout type without a null
    // check.
    getBundleExtras(savedInstanceState);
    // Runs before the label, string, listener and access steps because they all use the fields
    // assigned here.
    initView();
    setFloatingLabelText();
    setStrings();
    setOnClickListener();
    setAccessControl();
    render();
  }

  private void setOnClickListener() {
    // Both container rows and the fields inside them are registered, which is why onClick pairs
    // ids such as iStartDate with R.id.metDate.
    Utils.setOnClickListener(this, btnPickup, btnDelivery, findViewById(R.id.llClose), btnSaveDetails, findViewById(R.id.llStartTime),
        metDate, llEndDate, metEndTime, llAddress, metAddress, llAddDeliveryPoint, llAddPickupPoint, relTemplateParent, etTemplate,
        findViewById(R.id.btnCreateOrder), llDelete);
  }

  /**
   * Saved state takes priority over the launching intent's extras, and the app-wide fleet info is
   * the fallback when neither holds one under the class-name key written by onSaveInstanceState.
   */
  private void getBundleExtras(Bundle b) {
    if (b == null) {
      b = getIntent().getExtras();
    }
    if (b != null) {
      fleetInfo = b.getParcelable(FleetInfo.class.getName());
    }
    if (fleetInfo == null) {
      fleetInfo = getAppManager().getFleetInfo();
    }
  }

  /**
   * Initialize components of the layout.
   */
  private void initView() {
    // In English the heading is "add new" followed by the configured task term; otherwise it uses
    // a fixed translated string.
    String str1 = getAppManager().isEnglishLanguage(this) ?
        Restring.getString(this, R.string.add_new) + " " + (getAppManager().callTaskas(this)) :
        Restring.getString(this, R.string.add_new_task);
    tvHeading = (TextView) findViewById(R.id.tvHeading);
    tvHeading.setText(str1);
    imgClose = (ImageView) findViewById(R.id.imgClose);
    llDelete = (LinearLayout) findViewById(R.id.llDelete);
    llPickupDeliveryOptions = (LinearLayout) findViewById(R.id.llPickupDeliveryOptions);
    layoutEnterTaskDetails = findViewById(R.id.layoutEnterDetails);
    btnPickup = (Button) findViewById(R.id.btnPickup);
    btnDelivery = (Button) findViewById(R.id.btnDelivery);
    etDescription = (MaterialEditText) findViewById(R.id.metDescription);
    Utils.blockCharacter(etDescription);
    metPhone = (MaterialEditText) findViewById(R.id.metPhone);
    metEmail = (MaterialEditText) findViewById(R.id.metEmail);
    metUserName = (MaterialEditText) findViewById(R.id.metUserName);
    metDate = (MaterialEditText) findViewById(R.id.metDate);
    metEndTime = (MaterialEditText) findViewById(R.id.metEndTime);
    llEndDate = (LinearLayout) findViewById(R.id.llEndTime);
    llAddress = (LinearLayout) findViewById(R.id.llAddress);
    metAddress = (MaterialEditText) findViewById(R.id.metAddress);
    relTemplateParent = (RelativeLayout) findViewById(R.id.relTemplateParent);
    etTemplate = (MaterialEditText) findViewById(R.id.et_template);
    llAddPickupPoint = (LinearLayout) findViewById(R.id.llAddPickupPoint);
    llAddDeliveryPoint = (LinearLayout) findViewById(R.id.llAddDeliveryPoint);
    tvAddDeliveryPoint = (TextView) findViewById(R.id.tvAddDeliveryPoint);
    taskConnector = (DividerView) findViewById(R.id.taskConnector);
    mLocale = Dependencies.getLocale(this);
    btnSaveDetails = (Button) findViewById(R.id.btnSaveDetails);
    layoutReviewDetails = findViewById(R.id.layoutReviewDetails);
    llCreateUnassignedTask = (LinearLayout) findViewById(R.id.llCreateUnassignedTask);

    rdBtnAutoAssign = (RadioButton) findViewById(R.id.rdBtnAutoAssign);
    rdBtnAssignToSelf = (RadioButton) findViewById(R.id.rdBtnAssignToSelf);

  }

  private void setAccessControl() {
    // The choice between sending to others and assigning to self is shown only to users allowed to
    // create unassigned tasks; apiCreateTask checks the same permission before sending
    // auto_assign.
    llCreateUnassignedTask.setVisibility(AccessControl.isCreateUnassignedTask(this) ? View.VISIBLE : View.GONE);

  }

  private void setStrings() {
    btnPickup.setText(Restring.getString(this, R.string.pickup));
    btnDelivery.setText(Restring.getString(this, R.string.delivery_text));
    rdBtnAutoAssign.setText(Restring.getString(this, R.string.send_to_others));
    rdBtnAssignToSelf.setText(Restring.getString(this, R.string.assign_to_self));
    ((TextView) findViewById(R.id.tvAddAnotherPickup)).setText(Restring.getString(this, R.string.add_another_pickup_point));
    ((Button) findViewById(R.id.btnCreateOrder)).setText(Restring.getString(this, R.string.create_order));
  }

  private void setFloatingLabelText() {
    etDescription.setFloatingLabelText(Restring.getString(this, R.string.enter_description));
    metPhone.setFloatingLabelText(Restring.getString(this, R.string.phone));
    metEmail.setFloatingLabelText(Restring.getString(this, R.string.email));
    metUserName.setFloatingLabelText(Restring.getString(this, R.string.name));
    metDate.setFloatingLabelText(Restring.getString(this, R.string.start_time));
    metEndTime.setFloatingLabelText(Restring.getString(this, R.string.end_time));
    metAddress.setFloatingLabelText(Restring.getString(this, R.string.address));
    etTemplate.setFloatingLabelText(Restring.getString(this, R.string.template));

    etDescription.setHint(Restring.getString(this, R.string.enter_description));
    metPhone.setHint(Restring.getString(this, R.string.phone));
    metEmail.setHint(Restring.getString(this, R.string.email));
    metUserName.setHint(Restring.getString(this, R.string.name));
    metDate.setHint(Restring.getString(this, R.string.start_time));
    metEndTime.setHint(Restring.getString(this, R.string.end_time));
    metAddress.setHint(Restring.getString(this, R.string.fetching_address));
    etTemplate.setHint(Restring.getString(this, R.string.template));
  }

  private void render() {
    // Setup runs 100 ms after onCreate; rvTasks is only assigned inside this runnable, so
    // setAdapter, reached through notifyAdapter after a save, depends on it having run.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        rvTasks = (RecyclerView) findViewById(R.id.rvTasks);
        rvTasks.setLayoutManager(new LinearLayoutManager(CreateTaskActivity.this, LinearLayoutManager.VERTICAL, false));
        rvTasks.setNestedScrollingEnabled(false);
        // Layouts 1 and 2 skip the pickup or delivery choice and open the form at once.
        if (fleetInfo.getLayoutType() == 1
            || fleetInfo.getLayoutType() == 2) {
          showEnterDetailsUI(false);
        } else {
          showPickupDeliveryOptions();
        }
        resetAddress();
        apiGetTemplates();
        resetDateTime();
      }
    }, 100);
  }

  private void resetAddress() {
    // Reverse-looks up the last known location into an address; the callback writes text only on
    // success, so a failed lookup leaves the fetching hint in place.
    latlng = LocationUtils.getLastLatLng(this);
    MapUtils.getGAPIAddress(this, latlng, new ApiCallBack<String>() {
      @Override
      public void onDataObtained(String response) {
        if (metAddress != null) {
          metAddress.setText(response);
        }
      }

      @Override
      public void onFailure(String error) {
      }
    });
  }

  private void resetDateTime() {
    // Start time is 15 minutes from now and, for layouts 1 and 2, the end is 30 minutes after
    // that; at 10:50 this gives 11:05 and 11:35, with Calendar rolling hours and days over as
    // needed.
    Calendar c = Calendar.getInstance();
    c.add(Calendar.MINUTE, 15);
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DATE);
    hour = c.get(Calendar.HOUR_OF_DAY);
    minute = c.get(Calendar.MINUTE);
    // isStartDate is switched so each setDateTimeText call formats the matching pair; in layouts 1
    // and 2 it is left false afterwards.
    isStartDate = true;
    setDateTimeText();
    if (fleetInfo.getLayoutType() == 1
        || fleetInfo.getLayoutType() == 2) {
      llEndDate.setVisibility(View.VISIBLE);
      c.add(Calendar.MINUTE, 30);
      endYear = c.get(Calendar.YEAR);
      endMonth = c.get(Calendar.MONTH);
      endDay = c.get(Calendar.DATE);
      endHour = c.get(Calendar.HOUR_OF_DAY);
      endMinute = c.get(Calendar.MINUTE);
      isStartDate = false;
      setDateTimeText();
    }
  }

  private void showPickupDeliveryOptions() {
    // The buttons become visible as the bounce starts, and the generic heading and close icon are
    // restored when it ends.
    YoYo.with(Techniques.BounceInUp).duration(300).withListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
        llPickupDeliveryOptions.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        String str1 = getAppManager().isEnglishLanguage(CreateTaskActivity.this) ? Restring
            .getString(CreateTaskActivity.this, R.string.add_new)
            + " "
            + (getAppManager().callTaskas(CreateTaskActivity.this)) : Restring.getString(CreateTaskActivity.this,
            R.string.add_new_task);
        tvHeading.setText(str1);
        imgClose.setBackgroundResource(R.drawable.ic_close_menu);
      }

      @Override
      public void onAnimationCancel(Animator animator) {
      }

      @Override
      public void onAnimationRepeat(Animator animator) {
      }
    }).playOn(llPickupDeliveryOptions);
  }

  @Override
  public void onClick(View v) {
    // Clicks are ignored whenever Utils.isClickable returns false.
    if (!Utils.isClickable()) {
      return;
    }
    // The keyboard is hidden before any panel or picker change.
    Utils.hideSoftKeyboard(this, metDate);
    switch (v.getId()) {
      case iPickup:
        // Both buttons open the same form; the flag only decides the texts and whether layout type
        // 3 or 4 is recorded.
        openAddNewPointLayout(true);
        break;
      case iDelivery:
        openAddNewPointLayout(false);
        break;
      case iClose:
        performBackAction();
        break;
      case iSaveDetails:
        if (isValidDetails()) {
          saveDetails();
        }
        break;
      case iStartDate:
      case R.id.metDate:
        // Decides whether the date and time picked next fill the start fields or the end fields.
        isStartDate = true;
        openDatePicker();
        break;
      case iEndDate:
      case R.id.metEndTime:
        isStartDate = false;
        openDatePicker();
        break;
      case iAddress:
      case R.id.metAddress:
        // Address search needs a map configuration with a non-empty key on the app-wide fleet
        // info; without one only a message is shown.
        Map map = AppManager.getInstance().getFleetInfo().getMap();
        if (map != null
            && !Utils.isEmpty(map.getGoogleKey())) {
          Bundle bundle = new Bundle();
          if (latlng != null) {
            bundle.putDouble("obvalin_latitude", latlng.latitude);
            bundle.putDouble("obvalin_longitude", latlng.longitude);
          }
          bundle.putString("address", Utils.get(metAddress));
          // Tells the search screen the kind of address: layout 0 or 3 gives "pickup", 4 gives
          // "delivery", and 1, 2 or any other value gives "address".
          switch (getFleetInfo().getLayoutType()) {
            case 0:
            case 3:
              bundle.putString("address_type", "pickup");
              break;
            case 4:
              bundle.putString("address_type", "delivery");
              break;
            default:
              bundle.putString("address_type", "address");
              break;
          }
          // Request code 520 is matched in onActivityResult to take the chosen address and
          // coordinates.
          Transition.transitForResult(this, GetAddress.class, 520, bundle);
        } else {
          Utils.snackBar(this, getString(R.string.google_map_key_is_empty));
        }
        break;
      case iAddDeliveryPoint:
        hideReviewTaskLayout(false);
        break;
      case iDelete:
        // Removes the entry open for editing; when none is open editableTask is null and the list
        // holds no null entries, so nothing is removed.
        createdTaskList.remove(editableTask);
        notifyAdapter();
        break;
      case iAddPickupPoint:
        hideReviewTaskLayout(true);
        break;
      case iCreateOrder:
        // createArray calls apiCreateTask itself once the arrays are built.
        createArray();
        break;
      case R.id.relTemplateParent:
      case R.id.et_template:
        // Request code 537 brings back the selected template name.
        startActivityForResult(new Intent(this, SearchTemplateActivity.class).putExtra("templates_array", templatesArray),
            537);
        break;
      default:
        break;
    }
  }

  /**
   * The form opens only after the list panel has slid away, so the two panels are never shown at
   * the same time.
   */
  private void hideReviewTaskLayout(final boolean isPickup) {
    YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        layoutReviewDetails.setVisibility(View.GONE);
        showEnterDetailsUI(isPickup);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    }).playOn(layoutReviewDetails);
  }

  /**
   * To save Pickup/Delivery details
   */
  private void saveDetails() {
    // Only layouts 1 and 2 compare times: an end equal to or before the start, such as 11:05 to
    // 11:05, blocks the save with a message.
    boolean isInvalidDate = false;
    switch (getFleetInfo().getLayoutType()) {
      case 1:
      case 2:
        if (DateUtils.getInstance().getDate(startDate, CreateTaskActivity.this)
            .compareTo(DateUtils.getInstance().getDate(endDate, CreateTaskActivity.this)) >= 0) {
          isInvalidDate = true;
        }
        break;
    }
    if (!isInvalidDate) {
      // When editing, the object already in the list is overwritten, so it is not inserted again.
      TaskCreated taskCreated = editableTask == null ? new TaskCreated() : editableTask;
      taskCreated.setAddress(metAddress.getText().toString());
      taskCreated.setName(metUserName.getText().toString());
      taskCreated.setLatlng(latlng);
      taskCreated.setPhone(metPhone.getText().toString());
      taskCreated.setTemplate_name(etTemplate.getText().toString());
      taskCreated.setDescription(etDescription.getText().toString());
      // The entry's type comes from the current layout type, which in the pickup or delivery flow
      // is the 3 or 4 written by showEnterDetailsUI.
      taskCreated.setTaskType(getFleetInfo().getLayoutType());
      taskCreated.setDate(startDate);
      taskCreated.setEndDate(endDate);
      taskCreated.setEmail(metEmail.getText().toString());
      if (editableTask == null) {
        if (createdTaskList.isEmpty()) {
          // The first entry of an order is marked as the start of the linked line.
          taskCreated.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
        }
        // A delivery added after two or more pickups closes the linked line
        int pickupTaskCount = 0;
        // With pickups P1 and P2 already listed, a new delivery sees the count reach 2 at P2 and
        // is marked last; with only one pickup it gets no end status.
        for (TaskCreated tc : createdTaskList) {
          if (tc.getTaskType() == Constants.TaskType.PICK_UP) {
            pickupTaskCount++;
          }
          if (pickupTaskCount >= 2) {
            if (taskCreated.getTaskType() == Constants.TaskType.DELIVERY) {
              taskCreated.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
              break;
            }
          }
        }
        createdTaskList.add(taskCreated);
      }
      notifyAdapter();
    } else {
      Utils.snackBar(this, Restring.getString(this, R.string.invalid_end_date), metDate, 2);
    }
  }

  private void notifyAdapter() {
    // Clearing the edit state first means every path through here ends an edit in progress.
    editableTask = null;
    if (!createdTaskList.isEmpty()) {
      // The newest entry decides which add buttons appear: after a pickup both show, after a
      // delivery only another delivery is offered and even that is hidden once the list holds two
      // or more pickups, and appointment types offer only another appointment.
      switch (createdTaskList.get(createdTaskList.size() - 1).getTaskType()) {
        case PICK_UP:
          llAddDeliveryPoint.setVisibility(View.VISIBLE);
          llAddPickupPoint.setVisibility(View.VISIBLE);
          tvAddDeliveryPoint.setText(Restring.getString(this, R.string.add_delivery_point));
          break;
        case DELIVERY:
          llAddPickupPoint.setVisibility(View.GONE);
          llAddDeliveryPoint.setVisibility(View.VISIBLE);
          tvAddDeliveryPoint.setText(Restring.getString(this, R.string.add_another_delivery_point));
          int pickupTaskCount = 0;
          for (TaskCreated tc : createdTaskList) {
            if (tc.getTaskType() == Constants.TaskType.PICK_UP) {
              pickupTaskCount++;
            }
            if (pickupTaskCount >= 2) {
              llAddDeliveryPoint.setVisibility(View.GONE);
              break;
            }
          }
          break;
        case MOBILE_WORKFORCE:
          llAddDeliveryPoint.setVisibility(View.VISIBLE);
          llAddPickupPoint.setVisibility(View.GONE);
          tvAddDeliveryPoint.setText(Restring.getString(this, R.string.add_another_appointment));
          break;
        case APPOINTMENT:
          llAddDeliveryPoint.setVisibility(View.VISIBLE);
          llAddPickupPoint.setVisibility(View.GONE);
          tvAddDeliveryPoint.setText(Restring.getString(this, R.string.add_another_appointment));
          break;
        default:
          break;
      }
    }
    // The adapter is created on the first change and only refreshed afterwards.
    if (createdTasksListAdapter == null) {
      setAdapter();
    } else {
      createdTasksListAdapter.notifyDataSetChanged();
    }
    Log.i("createdTaskList", "" + createdTaskList);
    // An empty list, as after deleting the only entry, returns to the starting panel; otherwise
    // the list panel is shown.
    hideEnterDetailsUI(createdTaskList.isEmpty());
    // Resetting the form also refreshes both times and requests the current address again for the
    // next entry.
    clearUI();
    llDelete.setVisibility(View.GONE);
  }

  private void clearUI() {
    etDescription.setText("");
    metPhone.setText("");
    metUserName.setText("");
    metEmail.setText("");
    etTemplate.setText("");
    resetDateTime();
    resetAddress();
  }

  /**
   * To validate details filled by driver
   *
   * @return Boolean
   */
  private boolean isValidDetails() {
    String phn = Utils.get(metPhone);
    // Keeps only digits and dots, so "+1 (555) 010-2000" becomes "15550102000"; an empty result
    // skips the phone check, making the phone optional.
    phn = phn.replaceAll("[^\\d.]", "");
    if (!phn.isEmpty()) {
      boolean phoneIsValid;
      try {
        // Any exception from the validator counts as an invalid number rather than escaping the
        // click handler.
        phoneIsValid = Utils.isValidPhoneNumber(phn);
      } catch (Exception e) {
        phoneIsValid = false;
        Log.e(TAG, "Validating Phone Number: " + e);
      }

      // Fields are checked as phone, email, then address; the first failure sets an error, takes
      // focus and stops the save.
      if (!phoneIsValid) {
        Utils.setErrorOn(metPhone, Restring.getString(this, R.string.invalid_phone_number));
        metPhone.requestFocus();
        return false;
      }

    }

    /**
     * To check email validation
     */
    if (metEmail.getText().toString().isEmpty()) {
      // email is optional
    } else {
      if (!Utils.isEmailValid(metEmail.getText().toString())) {
        metEmail.setError(Restring.getString(this, R.string.invalid_email));
        metEmail.requestFocus();
        return false;
      }
    }

    // Address is the only field that must be filled.
    if (metAddress.getText().toString().isEmpty()) {
      metAddress.setError(Restring.getString(this, R.string.required));
      metAddress.requestFocus();
      return false;
    }


    return true;

  }

  /**
   * To build the pickup, delivery or appointment JSON arrays from the created tasks
   */
  private void createArray() {
    try {
      // Layouts 1 and 2 fill only the appointments array with start and end times; every other
      // layout splits entries into pickups and deliveries with a single "time" and leaves the
      // appointments field untouched.
      switch (getFleetInfo().getLayoutType()) {
        case 1:
        case 2:
          appointments = new JSONArray();
          for (TaskCreated taskCreated : createdTaskList) {
            JSONObject jObject = new JSONObject();
            jObject.put("address", taskCreated.getAddress());
            jObject.put("name", taskCreated.getName());
            LatLng latlng = taskCreated.getLatlng();
            // Coordinates are sent as strings, empty when an entry has none.
            jObject.put("latitude", latlng != null ? latlng.latitude + "" : "");
            jObject.put("longitude", latlng != null ? latlng.longitude + "" : "");
            jObject.put("phone", taskCreated.getPhone());
            jObject.put("template_name", taskCreated.getTemplate_name());
            jObject.put("description", taskCreated.getDescription());
            jObject.put("start_time", taskCreated.getDate());
            jObject.put("end_time", taskCreated.getEndDate());
            jObject.put("email", taskCreated.getEmail());
            appointments.put(jObject);
          }
          break;
        default:
          pickpups = new JSONArray();
          deliveries = new JSONArray();
          for (TaskCreated taskCreated : createdTaskList) {
            JSONObject jObject = new JSONObject();
            jObject.put("address", taskCreated.getAddress());
            jObject.put("name", taskCreated.getName());
            LatLng latlng = taskCreated.getLatlng();
            jObject.put("latitude", latlng != null ? latlng.latitude + "" : "");
            jObject.put("longitude", latlng != null ? latlng.longitude + "" : "");
            jObject.put("phone", taskCreated.getPhone());
            jObject.put("template_name", taskCreated.getTemplate_name());
            jObject.put("description", taskCreated.getDescription());
            jObject.put("time", taskCreated.getDate());
            jObject.put("email", taskCreated.getEmail());
            // Any entry whose type is not PICK_UP lands in deliveries.
            if (taskCreated.getTaskType() == Constants.TaskType.PICK_UP) {
              pickpups.put(jObject);
            } else {
              deliveries.put(jObject);
            }


          }
          break;
      }
    } catch (Exception e) {
      // A JSON error is only printed; the request is still sent with whatever arrays exist.
      e.printStackTrace();
    }
    apiCreateTask();
  }

  /**
   * To create task by using the create task API
   */
  private void apiCreateTask() {

    // The server receives 0 for the pickup and delivery flow, because 3 and 4 only mark which kind
    // of entry the form is adding.
    int tempLayoutType = fleetInfo.getLayoutType() == 3 ||
        fleetInfo.getLayoutType() == 4 ?
        0
        : fleetInfo.getLayoutType();

    CommonParams.Builder params = new CommonParams.Builder();
    params.add("pickups", pickpups).add("deliveries", deliveries).add("appointments", appointments)
          .add("access_token", Dependencies.getAccessToken(this))
          .add("fleet_id", getFleetInfo().getFleet_id()).add("layout_type", tempLayoutType);

    // auto_assign is sent only when the user may create unassigned tasks and chose to send to
    // others; otherwise no assignment flag is added.
    if (AccessControl.isCreateUnassignedTask(this) && rdBtnAutoAssign.isChecked()) {
      params.add("auto_assign", 1);
    }

    RestClient.getApiInterface(this).createTask(params.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {

      @Override
      public void success(CommonResponse commonResponse) {
        // On success the caller gets RESULT_OK with reload_tasks_list set before the screen
        // closes; the empty failure callback leaves the screen open with the list intact.
        getAppManager().logFirebaseEvent("create_task_created");
        Bundle intent1 = new Bundle();
        intent1.putBoolean("reload_tasks_list", true);
        Intent i = new Intent();
        i.putExtras(intent1);
        setResult(RESULT_OK, i);
        Transition.exit(CreateTaskActivity.this);
      }

      @Override
      public void failure(APIError error) {
      }
    });
  }

  private void openAddNewPointLayout(final boolean isPickup) {
    // The entry form appears only after the option buttons have slid away.
    YoYo.with(Techniques.SlideOutDown).duration(200).withListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        llPickupDeliveryOptions.setVisibility(View.GONE);
        showEnterDetailsUI(isPickup);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    }).playOn(llPickupDeliveryOptions);
  }

  private void showEnterDetailsUI(final boolean isPickup) {
    // Layouts 1 and 2 only change texts; the default branch also rewrites the fleet info's layout
    // type to 3 for pickup or 4 for delivery, which saveDetails, onClick, apiGetTemplates and
    // apiCreateTask read later.
    switch (getFleetInfo().getLayoutType()) {
      case 1:
        String str = editableTask != null ? Restring.getString(this, R.string.edit_appointment) : Restring.getString(this, R.string.add_appointment);
        tvHeading.setText(str);
        btnSaveDetails.setText(Restring.getString(this, R.string.save_appointment));
        break;
      case 2:
        String str2 = editableTask != null ? Restring.getString(this, R.string.edit_fos) : Restring.getString(this, R.string.add_fos);
        tvHeading.setText(str2);
        btnSaveDetails.setText(Restring.getString(this, R.string.save_fos));
        break;
      default:
        // Edit or add wording depends on editableTask, so editTask sets it before the form is
        // shown.
        if (editableTask != null) {
          tvHeading.setText(isPickup
              ? Restring.getString(this, R.string.edit_pickup_point)
              : Restring.getString(this, R.string.edit_delivery_point));
        } else {
          tvHeading.setText(isPickup
              ? Restring.getString(this, R.string.add_pickup_point)
              : Restring.getString(this, R.string.add_delivery_point));
        }
        btnSaveDetails.setText(isPickup
            ? Restring.getString(this, R.string.save_pickup_point)
            : Restring.getString(this, R.string.save_delivery_point));
        metDate.setFloatingLabelText(isPickup
            ? Restring.getString(this, R.string.pickup_before)
            : Restring.getString(this, R.string.deliver_before));
        getFleetInfo().setLayoutType(String.valueOf(isPickup ? 3 : 4));
        break;
    }
    // The close icon turns into a back arrow while the form is open.
    imgClose.setBackgroundResource(R.drawable.back);
    YoYo.with(Techniques.BounceInUp).duration(500).withListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
        layoutEnterTaskDetails.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    }).playOn(layoutEnterTaskDetails);
  }

  private void hideEnterDetailsUI(final boolean isBack) {
    // isBack true means no entries remain, so the screen returns to its starting panel for the
    // layout; false shows the list panel.
    YoYo.with(Techniques.SlideOutDown).duration(500).withListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        layoutEnterTaskDetails.setVisibility(View.GONE);
        if (isBack) {
          if (fleetInfo.getLayoutType() == 1
              || fleetInfo.getLayoutType() == 2) {
            showEnterDetailsUI(false);
          } else {
            showPickupDeliveryOptions();
          }
        } else {
          showReviewTaskLayout();
        }

      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    }).playOn(layoutEnterTaskDetails);
  }

  private void showReviewTaskLayout() {
    String str1 = getAppManager().isEnglishLanguage(this) ?
        Restring.getString(this, R.string.add_new) + " " + (getAppManager().callTaskas(this)) :
        Restring.getString(this, R.string.add_new_task);
    tvHeading.setText(str1);
    imgClose.setBackgroundResource(R.drawable.ic_close_menu);
    YoYo.with(Techniques.BounceInUp).duration(500).withListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
        layoutReviewDetails.setVisibility(View.VISIBLE);
        // The connector between entries is hidden for layouts 1 and 2 and shown for the pickup and
        // delivery flow.
        taskConnector.setVisibility(fleetInfo.getLayoutType() == 1 ||
            fleetInfo.getLayoutType() == 2 ? View.GONE : View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    }).playOn(layoutReviewDetails);
  }

  private void setDateTimeText() {
    // Calendar.set with five fields keeps the seconds and milliseconds from getInstance, so the
    // stored string carries the current second; the stored form uses a fixed pattern while the
    // display uses the user's format and locale.
    Calendar calendar = Calendar.getInstance();
    if (isStartDate) {
      calendar.set(year, month, day, hour, minute);
      startDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
      metDate.setText(DateUtils.getInstance()
          .parseDateAs(startDate, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this), mLocale));
    } else {
      calendar.set(endYear, endMonth, endDay, endHour, endMinute);
      endDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
      metEndTime.setText(DateUtils.getInstance()
          .parseDateAs(endDate, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this), mLocale));
    }
  }

  /**
   * Falls back the same way as getBundleExtras, but reads the intent and app manager on every call
   * without caching the result.
   */
  private FleetInfo getFleetInfo() {
    FleetInfo fleetInfo1;
    if ((fleetInfo1 = this.fleetInfo) != null) {
      return fleetInfo1;
    }
    if (getIntent().getExtras() != null) {
      return getIntent().getExtras().getParcelable(FleetInfo.class.getName());
    }
    return AppManager.getInstance().getFleetInfo();
  }

  private void openDatePicker() {
    DatePickerFragment fragment = new DatePickerFragment();
    fragment.setListener(this);
    // Past dates cannot be picked; the previous selection is prefilled only when year and day are
    // positive and month is at least 0, since January is 0.
    fragment.setMinDate(System.currentTimeMillis());
    if (isStartDate) {
      if (year > 0 && month >= 0 && day > 0) {
        fragment.setDay(day);
        fragment.setMonth(month);
        fragment.setYear(year);
      }
    } else {
      if (endYear > 0 && endMonth >= 0 && endDay > 0) {
        fragment.setDay(endDay);
        fragment.setMonth(endMonth);
        fragment.setYear(endYear);
      }
    }
    fragment.show(getSupportFragmentManager(), TAG);
  }

  private void showTimePicker() {
    TimePickerFragment fragment = new TimePickerFragment();
    // The 24-hour display follows the user's setting.
    fragment.setIs24Format(Dependencies.is24HourFormat(this));
    fragment.setListener(this);
    if (isStartDate) {
      if (hour >= 0 && minute >= 0) {
        fragment.setHour(hour);
        fragment.setMinute(minute);
      }
    } else {
      if (endHour >= 0 && endMinute >= 0) {
        fragment.setHour(endHour);
        fragment.setMinute(endMinute);
      }
    }
    fragment.show(getSupportFragmentManager(), TAG);
  }

  @Override
  public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
    setDateVariables(year, month, dayOfMonth);
    // The time picker opens only while the date picker view is still shown, chaining date then
    // time for the same isStartDate target.
    if (datePicker.isShown()) {
      showTimePicker();
    }
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    Calendar c = Calendar.getInstance();
    Log.i("Year", "==" + year + "===" + c.get(Calendar.YEAR));
    Log.i("month", "==" + month + "===" + c.get(Calendar.MONTH));
    Log.i("day", "==" + day + "===" + c.get(Calendar.DATE));
    Log.i("hour", "==" + hourOfDay + "===" + c.get(Calendar.HOUR));
    Log.i("minute", "==" + minute + "===" + c.get(Calendar.MINUTE));

    // The date part was stored earlier by onDateSet, so both the field text and the date string
    // are rebuilt only once the time is known.
    setTimeVariables(hourOfDay, minute);

    setDateTimeText();
  }

  private void setDateVariables(int year, int month, int dayOfMonth) {
    if (isStartDate) {
      this.year = year;
      this.month = month;
      this.day = dayOfMonth;
    } else {
      this.endYear = year;
      this.endMonth = month;
      this.endDay = dayOfMonth;
    }
  }

  private void setTimeVariables(int hourOfDay, int minute) {
    if (isStartDate) {
      this.hour = hourOfDay;
      this.minute = minute;
    } else {
      this.endHour = hourOfDay;
      this.endMinute = minute;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.e(TAG, "onActivityResult: " + requestCode);
    // Only successful results are handled, and data is read without a null check.
    if (resultCode == RESULT_OK) {
      Bundle extras = data.getExtras();
      switch (requestCode) {
        case 520: // Select address using search result
          if (extras != null) {
            metAddress.setText(extras.getString("selected_address"));
            // These coordinates replace the last-location value so the saved entry matches the
            // chosen address.
            latlng = extras.getParcelable("selected_latlng");
          }
          break;
        case 537:
          if (extras != null) {
            etTemplate.setText(extras.getString("selected_template"));
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    // Relies on templatesArray having been filled by initializeTemplates with position inside its
    // bounds.
    etTemplate.setText(templatesArray[position]);
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
  }

  private void apiGetTemplates() {
    // The template field stays disabled until a non-empty list arrives; a failure or empty list
    // hides the template row.
    relTemplateParent.setEnabled(false);
    etTemplate.setEnabled(false);
    // Same mapping as apiCreateTask: 3 and 4 are sent as 0.
    int tempLayoutType = fleetInfo.getLayoutType() != 3 &&
            fleetInfo.getLayoutType() != 4 ? fleetInfo.getLayoutType() : 0;
    Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());
    CommonParams params = new CommonParams.Builder()
        .add("access_token", Dependencies.getAccessToken(this))
        .add("fleet_id", fleetInfo.getFleet_id())
        .add("layout_type", tempLayoutType)
        .build();
    RestClient.getApiInterface(this).getTemplates(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
      @Override
      public void failure(final APIError error) {
        initializeTemplates(null);
      }

      @Override
      public void success(CommonResponse commonResponse) {
        // The response body is read as an array of template names.
        String[] tempArray = (String[]) commonResponse.toResponseModel(String[].class);
        initializeTemplates(tempArray);
      }
    });
  }

  private void initializeTemplates(String[] templatesArray) {
    if (templatesArray != null && templatesArray.length > 0) {
      relTemplateParent.setVisibility(View.VISIBLE);
      relTemplateParent.setEnabled(true);
      etTemplate.setEnabled(true);
      this.templatesArray = templatesArray;
    } else {
      relTemplateParent.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    performBackAction();
  }

  private void performBackAction() {
    // From the form, back leaves the screen when there are no entries yet and otherwise returns to
    // the list panel without saving; from any other panel a confirmation dialog guards leaving,
    // since leaving discards the built list.
    if (layoutEnterTaskDetails.getVisibility() == View.VISIBLE) {
      if (createdTaskList.isEmpty()) {
        exit();
      } else {
        hideEnterDetailsUI(false);
      }
    } else {
      // The confirm message swaps the lowercase default task word for the user's own task term.
      String message = Restring.getString(this, R.string.are_you_sure_you_want_to_delete).replace(
          Restring.getString(this, R.string.task_en).toLowerCase(),
          AppManager.getInstance().callTaskas(this).toLowerCase());
      new OptionsDialog.Builder(this).message(message).listener(new OptionsDialog.Listener() {
        @Override
        public void performPositiveAction(int dialogAction, Bundle extras) {
          exit();
        }

        @Override
        public void performNegativeAction(int dialogAction, Bundle extras) {

        }
      }).build().show();
    }
  }

  private void exit() {
    // Closes with RESULT_OK but without reload_tasks_list, unlike the success path in
    // apiCreateTask.
    Bundle intent1 = new Bundle();
    Intent i = new Intent();
    i.putExtras(intent1);
    setResult(RESULT_OK, i);
    Transition.exit(this);
  }

  private void setAdapter() {
    try {
      // The adapter shares createdTaskList; a construction failure shows a parse message instead
      // of crashing.
      createdTasksListAdapter = new CreatedTasksListAdapter(this, createdTaskList);
      rvTasks.setAdapter(createdTasksListAdapter);
    } catch (Exception e) {
      e.printStackTrace();
      Utils.snackBar(this, Restring.getString(this, R.string.parse_problem), findViewById(R.id.rlParent), 0);
    }
  }

  /**
   * Loads an entry into the form for editing; the form opens after the list panel slides away, as
   * a pickup form for PICK_UP entries and a delivery form otherwise. The start date keeps its
   * previous value when the entry has none, while the end date is always copied, and the delete
   * row is made visible only here.
   */
  public void editTask(TaskCreated taskCreated) {
    editableTask = taskCreated;
    hideReviewTaskLayout(taskCreated.getTaskType() == Constants.TaskType.PICK_UP);
    etDescription.setText(taskCreated.getDescription());
    metPhone.setText(taskCreated.getPhone());
    metUserName.setText(taskCreated.getName());
    metEmail.setText(taskCreated.getEmail());
    if (!taskCreated.getDate().isEmpty()) {
      startDate = taskCreated.getDate();
      metDate.setText(DateUtils.getInstance().parseDateAs(taskCreated.getDate(), "yyyy-MM-dd HH:mm:ss",
          Dependencies.getDateAndTimeFormat(this), mLocale));
    }
    metAddress.setText(taskCreated.getAddress());
    latlng = taskCreated.getLatlng();
    endDate = taskCreated.getEndDate();
    if (!taskCreated.getEndDate().isEmpty()) {
      metEndTime.setText(DateUtils.getInstance().parseDateAs(taskCreated.getEndDate(), "yyyy-MM-dd HH:mm:ss",
          Dependencies.getDateAndTimeFormat(this), mLocale));
    }
    etTemplate.setText(taskCreated.getTemplate_name());
    llDelete.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stored under the key getBundleExtras reads first, so a recreated activity keeps the same
    // fleet info.
    outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
    super.onSaveInstanceState(outState);
  }

}
