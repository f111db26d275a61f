/*
 * Renders one cell of a subtask table as a labelled text field whose behaviour follows the column
 * head's type. Numbers and phones get matching keyboards, a phone can be dialled, and a location
 * can be navigated to or picked again. render(Body, Head, ...) is the entry point and must run
 * before any click or typing, because onClick and the text watcher read the body and head it
 * stores. Typed text is written straight into the Body on every change. A location edit hands off
 * to the GetAddress screen, whose result comes back to the hosting activity with the row position.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.activities.addNewTask.GetAddress;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Map;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.Location;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class TableField implements CustomField.Listener, View.OnClickListener, TextWatcher {
    private final String TAG = getClass().getSimpleName();
    private Context context;
    private SubTaskActivity activity;
    private LinearLayout llCustomTableField;
    private TextView tvTableLabel;
    private EditText tvTableValue;
    private RelativeLayout rlTableFieldParent;
    private View view;
    private MaterialEditText materialEditText;
    private Head bodyHead;
    private boolean isEditTask;
    private Body body;
    private String lastData;
    private Constants.ActionEvent event;
    private View vEditableLine;
    private ImageView imgTableFieldType;
    private Task task;
    /**
     * Last known device position, read once at construction and passed to the address picker as
     * its starting point; it stays null if none is known.
     */
    private LatLng latlng = null;
    /**
     * Source of an address to show when a stored location value cannot be parsed, read by its
     * "add" key.
     */
    LinkedTreeMap<String, String> linkedTreeMap;

    /**
     * The cast requires a SubTaskActivity host. With a null context the constructor stops early
     * and leaves every view field null, and render then fails.
     */
    public TableField(Context context) {
        this.context = context;
        this.activity = (SubTaskActivity) context;
        if (activity == null) {
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.layout_table_field, null);
        tvTableLabel = view.findViewById(R.id.tvTableLabel);
        llCustomTableField = view.findViewById(R.id.llCustomTableField);
        tvTableValue = view.findViewById(R.id.tvTableValue);
        imgTableFieldType = view.findViewById(R.id.imgTableFieldType);
        rlTableFieldParent = view.findViewById(R.id.rlTableFieldParent);
        vEditableLine = view.findViewById(R.id.vEditableLine);
        llCustomTableField.setClickable(false);
        rlTableFieldParent.setOnClickListener(this);
        latlng = LocationUtils.getLastLatLng(context);
    }

    public View render(Body body, Head bodyHead, boolean isEditTask, LinkedTreeMap<String, String> fleetDataUser) {
        this.body = body;
        this.bodyHead = bodyHead;
        this.isEditTask = isEditTask;
        this.linkedTreeMap = fleetDataUser;
        // The asterisk is HTML and shows as red text only because the label goes through
        // Utils.fromHtml.
        String label = bodyHead.isMandatory() ? bodyHead.getLabel() + " <font color=\"red\">*</font>" : bodyHead.getLabel();
        tvTableLabel.setText(Utils.fromHtml(label));
        tvTableValue.setText(body.getVal(bodyHead.getType()));

        // The parent row starts disabled so its click listener stays silent. Only the phone and
        // location branches below turn it back on, for dialling, navigation or picking an address.
        rlTableFieldParent.setEnabled(false);
        // Typing is allowed only when both the body cell and its column head are editable, and the
        // text watcher is attached only then, so read-only cells never write back.
        tvTableValue.setEnabled(body.isEditable() && bodyHead.isEditable());
        if (isEditTask && body.isEditable()) {
            llCustomTableField.setOnClickListener(this);
        }
        if (tvTableValue.isEnabled()) {
            tvTableValue.addTextChangedListener(this);
        }

        if (bodyHead.isEditable()) {
            tvTableValue.setHint(getHint(bodyHead.getType()));
        }

        switch (Utils.assign(bodyHead.getType())) {
            case "number":
                tvTableValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                tvTableValue.setSingleLine(false);
                break;
            case "phone":
                tvTableValue.setInputType(InputType.TYPE_CLASS_PHONE);
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.call);
                // In edit mode a phone number is typed rather than dialled, so the row stays
                // disabled; in view mode enabling the row lets a tap open the dialer.
                if (isEditTask) {
                    if (body.isEditable()) {
                        tvTableValue.setEnabled(true);
                    }
                    tvTableValue.addTextChangedListener(this);
                    rlTableFieldParent.setEnabled(false);
                } else {
                    rlTableFieldParent.setEnabled(true);
                }
                break;
            case "location":
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.directions);

                // The stored location is JSON for a Location, and the field shows its address. An
                // editable cell in edit mode stops taking focus, so taps reach the row and open
                // the picker instead of the keyboard.
                if (!body.getVal("location").isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        if (isEditTask) {
                            if (body.isEditable()) {
                                tvTableValue.setFocusable(false);
                                tvTableValue.setClickable(false);
                                rlTableFieldParent.setEnabled(true);
                                rlTableFieldParent.setClickable(true);
                            }

                            try {
                                tvTableValue.setText(gson.fromJson(body.getVal("location"), Location.class).getAdd());
                            } catch (Exception e) {
                                if (linkedTreeMap.get("add").equalsIgnoreCase("")) {
                                    tvTableValue.setText(body.getLoc());
                                } else if (linkedTreeMap.get("add") == null) {
                                    tvTableValue.setText("");
                                } else {
                                    tvTableValue.setText(linkedTreeMap.get("add"));
                                }
                            }
                        } else {
                            tvTableValue.setText(gson.fromJson(body.getVal("location"), Location.class).getAdd());
                            rlTableFieldParent.setEnabled(true);
                        }

                    } catch (Exception e) {
                        tvTableValue.setText("");
                        e.printStackTrace();
                    }
                }
                break;
            default:
                imgTableFieldType.setVisibility(View.GONE);
                break;
        }
        return view;
    }

    private void enableControls(boolean enable) {
        tvTableValue.setEnabled(enable);
    }

    @Override
    public View render(CustomField customField) {
        return null;
    }

    @Override
    public void reflect(CustomField customField) {


    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public View getItemView() {
        return view;
    }

    /**
     * Both the cell and the parent row send their clicks here. The action depends on column type
     * and mode, and a column of any other type does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llCustomTableField:
            case R.id.rlTableFieldParent:
                switch (bodyHead.getType()) {
                    case "phone":
                        if (!isEditTask) {
                            AppManager.getInstance().logFirebaseEvent("custom_field_table_call");
                            Utils.openCallDialer(activity, body.getVal(""));
                        }
                        break;
                    case "location":
                        if (isEditTask) {
                            Map map = AppManager.getInstance().getFleetInfo().getMap();
                            // Picking an address needs a Google Maps key in the fleet settings;
                            // without one a snackbar explains why and nothing opens.
                            if (map == null || Utils.isEmpty(map.getGoogleKey())) {
                                Utils.snackBar((Activity) context, Restring.getString(context, R.string.google_map_key_is_empty));
                                return;
                            }
                            Bundle bundle = new Bundle();
                            if (latlng != null) {
                                bundle.putDouble("obvalin_latitude", latlng.latitude);
                                bundle.putDouble("obvalin_longitude", latlng.longitude);
                            }
                            bundle.putString("address", Utils.get(materialEditText));
                            bundle.putBoolean("isFromHistory", true);
                            // The position lets the result for request code 520 be matched back to
                            // this row, since all rows share one activity.
                            bundle.putInt("position", body.getPosition());
                            bundle.putBoolean("is_edit_task", isEditTask);
                            Transition.transitForResult((Activity) context, GetAddress.class, 520, bundle);
                        } else {
                            try {
                                AppManager.getInstance().logFirebaseEvent("custom_field_table_navigation");
                                Gson gson = new Gson();
                                // In view mode the stored JSON is parsed again for coordinates; a
                                // parse error is printed and the tap is ignored.
                                Location location = gson.fromJson(body.getVal("location"), Location.class);
                                Utils.openNavigationApp(activity, location.getLatLng());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every keystroke is copied into the body as its updated value, and afterTextChanged below
     * also stores it as the value itself, so both fields track the text.
     */
    @Override
    public void onTextChanged(CharSequence recipientName, int start, int before, int count) {
        body.setUpdatedValue(recipientName.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {
        body.setVal(tvTableValue.getText().toString());
    }

    /**
     * Puts the raw column type between two localised strings; for type "number" the hint is the
     * add_text string, then " number ", then the here_text string.
     */
    private String getHint(String type) {
        return Restring.getString(activity, R.string.add_text) + " " + type + " " + Restring.getString(activity, R.string.here_text);
    }
}
