/*
 * Drives a settings screen whose rows either flip a stored boolean (map traffic, power saving,
 * repeat notifications) or slide up one of seven overlay panels: vehicle type, ringtone, language,
 * vibration, navigation app, map style and fleet rights. Panels slide in and out with 400 ms YoYo
 * animations that also show or hide a shared dimming overlay. The back button and a tap on the
 * overlay close whichever panel is found visible first, in a fixed order. Local preferences are
 * read from and written to AppManager at once, while vehicle edits, language lists, translations
 * and fleet-right requests go through RestClient with ResponseResolver callbacks. The vehicle
 * record arrives as a parcelable FleetInfo, is updated in place after a successful save, and is
 * returned to the caller with a map-style-changed flag when the screen exits.
 */
package com.obvalin;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.obvalin.adapter.LanguageAdapter;
import com.obvalin.adapter.RightsAdapter;
import com.obvalin.adapter.RingtoneAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TextInputDialog;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Translation;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.multilingual.Language;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.AutoStartPermissionHelper;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * has functions to perform user settings like language settings,
 * get languages and set languages, user in app controls
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, LanguageAdapter.LanguageSelected,
        RingtoneAdapter.RingtoneSelected, RightsAdapter.OnItemListener {

    private final int iBack = com.supervisorapp.agent.R.id.llBack, iToggleMapTraffic = R.id.rlToggleMapTraffic, iChangeNavigationApp = R.id.llSelectApp,
            iToggleNotificationSound = R.id.rlToggleNotificationSound,
            iToggleNotificationVibrations = R.id.rlToggleNotificationVibrations,
            iChangeLanguage = R.id.llChangeLanguage,
            iTogglePowerSaver = R.id.rlTogglePowerSaver,
            iRepeatNotifications = R.id.rlRepeatNotifications, iNavHelper = R.id.rlNavHelper,
            iChangeMapStyle = R.id.llMapStyle, irlGoogleMap = R.id.rlGoogleMap, irlWaze = R.id.rlWaze;
    private final String TAG = SettingsActivity.class.getName();
    /**
     * Vehicle record read in render from saved state or intent extras, updated after a successful
     * save and returned to the caller in performBackAction; it stays null if neither bundle
     * carries it.
     */
    private FleetInfo fleetInfo;
    private RelativeLayout rlFoot, rlCycle, rlScooter, rlBike, rlCar, rlVan, rlTrucke, rlJetSky, rlSendLogs, rlAutoStart;
    private TextView tvVehicleName, tvNotificationVibrations,
            tvNavigationApp, tvChangeLanguage, tvNotificationsTone, tvGoogleMap, tvWaze, tvLightMap, tvDarkMap, tvMapStyleApp;
    private SwitchCompat chkToggleMapTraffic, chkTogglePowerSaver, chkRepeatNotifications, chkNavHelper;
    private MaterialEditText etModel, etLicensePlate, etColor;
    private ImageView imageWaze, imageGoogleMap, imageLong, imageSystem, imageLightMap, imageDarkMap;
    private RecyclerView rvLanguageList, rvRingtoneList, rvRights;
    private Button btnSubmitVehicleType;
    /**
     * isMapStyleChanged is 0 until closeMapStyleSelector saves a different style, then 1, and is
     * returned as the map_style_changed extra. selectedVehicleType is the transport code picked in
     * the vehicle panel and may differ from fleetInfo until saveVehicleInfo succeeds.
     */
    private int vibrationLevel, selectedVehicleType, isMapStyleChanged;
    private Constants.AppLanguage language;
    private Constants.NavigationApps navigationApp;
    private Constants.MapStyleApps mapStyleApp;
    /**
     * Current switch values, loaded in initData and flipped in onClick before being saved through
     * changeSetting.
     */
    private boolean mapTraffic, powerSaving, repeatNotifications;
    private String notificationTone;
    private AppManager appManager;
    private View layoutVehicleSetting, layoutRingtoneSetting, layoutLanguageSetting,
            vVehicleIcon, layoutVibrationSetting, layoutNavigationAppSetting, vOverlay,
            layoutMapStyleSetting, layoutRights;
    private ImageView imgFoot, imgCycle, imgScooter, imgBike,
            imgCar, imgTruck, imgVan, imgJetSky;
    /**
     * Small icon resource of the picked transport type, set by manageIconUI and copied to the
     * header icon by closeVehicleInfo.
     */
    private int selectedVehicleIcon;
    /**
     * vibrationLevels holds one localized label per Constants.VibrationLevel constant in enum
     * order, so a stored vibration level is used directly as an index into it; selectedVehicleName
     * is the localized name of the picked transport type.
     */
    private String selectedVehicleName, vibrationLevels[];
    /**
     * True from the moment a vehicle edit is sent until onVehicleInfoChange runs after success or
     * the retry dialog is cancelled; while true, back does not leave the screen.
     */
    private boolean isVehicleInfoSaving;

    @Override
    protected void init(int initArg) {
        // The layout has to be inflated by super.init before any findViewById below, and initData
        // must run next because several views are filled from the fields it loads (navigationApp,
        // mapStyleApp, notificationTone, vibrationLevels, language).
        super.init(R.layout.activity_settings);
        initData();

        // A fresh screen starts with no map-style change to report.
        isMapStyleChanged = 0;

        RelativeLayout rlLongVibration = (RelativeLayout) findViewById(R.id.rlLongVibration);
        RelativeLayout rlSystemVibration = (RelativeLayout) findViewById(R.id.rlSystemVibration);

        layoutMapStyleSetting = findViewById(R.id.layout_settings_map_style);
        layoutNavigationAppSetting = findViewById(R.id.layout_settings_navigation);
        RelativeLayout rlGoogleMap = (RelativeLayout) findViewById(R.id.rlGoogleMap);
        RelativeLayout rlWaze = (RelativeLayout) findViewById(R.id.rlWaze);
        imageLightMap = (ImageView) findViewById(R.id.imageLightMap);
        imageDarkMap = (ImageView) findViewById(R.id.imageDarkMap);
        imageGoogleMap = (ImageView) findViewById(R.id.imageGoogleMap);
        imageWaze = (ImageView) findViewById(R.id.imageWaze);
        tvLightMap = (TextView) findViewById(R.id.tvLightMap);
        tvDarkMap = (TextView) findViewById(R.id.tvDarkMap);
        tvGoogleMap = (TextView) findViewById(R.id.tvGoogleMap);
        tvWaze = (TextView) findViewById(R.id.tvWaze);
        RelativeLayout rlDarkMap = (RelativeLayout) findViewById(R.id.rlDarkMap);
        RelativeLayout rlLightMap = (RelativeLayout) findViewById(R.id.rlLightMap);

        imgFoot = (ImageView) findViewById(R.id.imgFoot);
        imgCycle = (ImageView) findViewById(R.id.imgCycle);
        imgScooter = (ImageView) findViewById(R.id.imgScooter);
        imgBike = (ImageView) findViewById(R.id.imgBike);
        imgCar = (ImageView) findViewById(R.id.imgCar);
        imgTruck = (ImageView) findViewById(R.id.imgTruck);
        imgVan = (ImageView) findViewById(R.id.imgVan);
        imgJetSky = (ImageView) findViewById(R.id.imgJetSky);
        etModel = (MaterialEditText) findViewById(R.id.etModel);
        etLicensePlate = (MaterialEditText) findViewById(R.id.etLicensePlate);
        etColor = (MaterialEditText) findViewById(R.id.etColor);

        rlFoot = (RelativeLayout) findViewById(R.id.rlFoot);
        rlCycle = (RelativeLayout) findViewById(R.id.rlCycle);
        rlScooter = (RelativeLayout) findViewById(R.id.rlScooter);
        rlBike = (RelativeLayout) findViewById(R.id.rlBike);
        rlCar = (RelativeLayout) findViewById(R.id.rlCar);
        rlVan = (RelativeLayout) findViewById(R.id.rlVan);
        rlJetSky = (RelativeLayout) findViewById(R.id.rlJetSky);
        rlTrucke = (RelativeLayout) findViewById(R.id.rlTrucke);

        rvLanguageList = (RecyclerView) findViewById(R.id.rvLanguage);
        rvRingtoneList = (RecyclerView) findViewById(R.id.rvRingtone);
        rvRights = (RecyclerView) findViewById(R.id.settings_rv_rights);
        btnSubmitVehicleType = (Button) findViewById(R.id.btnSubmitVehicleType);
        imageLong = (ImageView) findViewById(R.id.imageLong);
        imageSystem = (ImageView) findViewById(R.id.imageSystem);

        layoutVibrationSetting = findViewById(R.id.layout_settings_vibration);
        layoutLanguageSetting = findViewById(R.id.layout_settings_language);
        layoutVehicleSetting = findViewById(R.id.layout_settings_vehicle);
        layoutRingtoneSetting = findViewById(R.id.layout_settings_ringtone);
        vOverlay = findViewById(R.id.vOverlay);
        RelativeLayout rlEditVehicle = (RelativeLayout) findViewById(R.id.rlEditVehicle);

        vVehicleIcon = findViewById(R.id.vVehicleIcon);
        tvVehicleName = (TextView) findViewById(R.id.tvVehicleName);
        RelativeLayout rlToggleMapTraffic = (RelativeLayout) findViewById(R.id.rlToggleMapTraffic);
        chkToggleMapTraffic = (SwitchCompat) findViewById(R.id.chkToggleMapTraffic);
        RelativeLayout llSelectApp = (RelativeLayout) findViewById(R.id.llSelectApp);
        tvNavigationApp = (TextView) findViewById(R.id.tvNavigationApp);
        // The label resource comes from the enum constant chosen by the stored navigation app
        // index and is resolved through Restring so downloaded translations apply.
        tvNavigationApp.setText(Restring.getString(this, navigationApp.res));

        RelativeLayout llMapStyle = (RelativeLayout) findViewById(R.id.llMapStyle);
        layoutRights = (View) findViewById(R.id.layout_settings_right);

        tvMapStyleApp = (TextView) findViewById(R.id.tvMapStyle);
        tvMapStyleApp.setText(Restring.getString(this, mapStyleApp.name));
        RelativeLayout rlToggleNotificationSound = (RelativeLayout) findViewById(R.id.rlToggleNotificationSound);
        tvNotificationsTone = (TextView) findViewById(R.id.tvNotificationsTone);
        // notificationTone stays null when AppManager has no tone name, and the localized default
        // text is passed to Utils.assign as the second argument for that case.
        tvNotificationsTone.setText(Utils.assign(notificationTone, Restring.getString(this, R.string.default_text)));
        RelativeLayout rlToggleNotificationVibrations = (RelativeLayout) findViewById(R.id.rlToggleNotificationVibrations);
        tvNotificationVibrations = (TextView) findViewById(R.id.tvNotificationVibrations);
        // vibrationLevel from initData indexes the labels array, so the stored value has to lie
        // below the number of VibrationLevel constants.
        tvNotificationVibrations.setText(vibrationLevels[vibrationLevel]);

        RelativeLayout llChangeLanguage = (RelativeLayout) findViewById(R.id.llChangeLanguage);
        tvChangeLanguage = (TextView) findViewById(R.id.tvChangeLanguage);
        tvChangeLanguage.setText(language.name);
        RelativeLayout rlTogglePowerSaver = (RelativeLayout) findViewById(R.id.rlTogglePowerSaver);
        chkTogglePowerSaver = (SwitchCompat) findViewById(R.id.chkTogglePowerSaver);
        RelativeLayout rlNavHelper = (RelativeLayout) findViewById(R.id.rlNavHelper);
        chkNavHelper = (SwitchCompat) findViewById(R.id.chkNavHelper);
        View vNavHelperSeperator = (View) findViewById(R.id.vNavHelperSeperator);

        chkRepeatNotifications = (SwitchCompat) findViewById(R.id.chkRepeatNotifications);
        RelativeLayout rlRepeatNotifications = (RelativeLayout) findViewById(R.id.rlRepeatNotifications);
        ((TextView) findViewById(R.id.tvAppVersion))
                .setText(Restring.getString(this, R.string.version_text) + " " + Dependencies.getAppVersionName(this));

        LinearLayout llBack = (LinearLayout) findViewById(com.supervisorapp.agent.R.id.llBack);
        rlSendLogs = (RelativeLayout) findViewById(R.id.rlSendLogs);
        rlAutoStart = (RelativeLayout) findViewById(R.id.rlAutoStart);

        // The log-sending row starts hidden; its click would route to sendLogFiles.
        rlSendLogs.setVisibility(View.GONE);

        // The auto-start row is shown only when AutoStartPermissionHelper.isBrandExist() returns
        // true; its click hands this activity to getAutoStartPermission.
        rlAutoStart.setVisibility(AutoStartPermissionHelper.getInstance().isBrandExist() ? View.VISIBLE : View.GONE);

        // One listener serves every row, the submit button, the three text fields and the overlay;
        // onClick tells them apart by view id.
        Utils.setOnClickListener(this, rlEditVehicle, rlToggleMapTraffic,
                llSelectApp, llMapStyle, rlToggleNotificationSound, rlToggleNotificationVibrations,
                llChangeLanguage, rlTogglePowerSaver, rlRepeatNotifications, llBack, rlNavHelper,
                rlLongVibration, rlSystemVibration, btnSubmitVehicleType, etColor, etLicensePlate, etModel,
                vOverlay, rlGoogleMap, rlWaze, rlDarkMap, rlLightMap, findViewById(R.id.rlRights), rlSendLogs,
                rlAutoStart);

        // The switches are set before any OnCheckedChangeListener is attached, so these calls do
        // not recolor the tracks; the four blocks below tint the ones that start on.
        chkToggleMapTraffic.setChecked(mapTraffic);
        chkTogglePowerSaver.setChecked(powerSaving);
        chkRepeatNotifications.setChecked(repeatNotifications);

        // Settings.canDrawOverlays exists only from API 23 (M), so the navigation-helper row and
        // its separator are shown and synced only there; on older devices they keep the visibility
        // the layout gives them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rlNavHelper.setVisibility(View.VISIBLE);
            vNavHelperSeperator.setVisibility(View.VISIBLE);
            chkNavHelper.setChecked(Settings.canDrawOverlays(this));
        }

        // Green tint for switches that start on; switches that start off keep the track drawable's
        // own color until they are first toggled.
        if (chkToggleMapTraffic.isChecked())
            chkToggleMapTraffic.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);

        if (chkTogglePowerSaver.isChecked())
            chkTogglePowerSaver.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);

        if (chkNavHelper.isChecked())
            chkNavHelper.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);

        if (chkRepeatNotifications.isChecked())
            chkRepeatNotifications.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);

        // From here on every checked-state change, including the setChecked calls made by
        // changeSetting and onActivityResult, recolors the track: green when on, the separator
        // color when off. The four listeners differ only in the switch they read.
        chkToggleMapTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chkToggleMapTraffic.isChecked())
                    chkToggleMapTraffic.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                else
                    chkToggleMapTraffic.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
            }
        });

        chkTogglePowerSaver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chkTogglePowerSaver.isChecked())
                    chkTogglePowerSaver.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                else
                    chkTogglePowerSaver.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
            }
        });

        chkNavHelper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chkNavHelper.isChecked())
                    chkNavHelper.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                else
                    chkNavHelper.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
            }
        });

        chkRepeatNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chkRepeatNotifications.isChecked())
                    chkRepeatNotifications.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.green), PorterDuff.Mode.SRC_IN);
                else
                    chkRepeatNotifications.getTrackDrawable().setColorFilter(ContextCompat.getColor(SettingsActivity.this, R.color.separator), PorterDuff.Mode.SRC_IN);
            }
        });

        // Re-read from AppManager to mark the selected row in the vibration and navigation panels
        // with the blue triangle, the other row getting the black one.
        vibrationLevel = appManager.getNotificationVibration(SettingsActivity.this);
        int mapApp = appManager.getNavigationApp(this);
        // Level 0 marks the long vibration row; any other stored value marks the system row,
        // matching the indexes selectVibrationLevel receives.
        if (vibrationLevel == 0) {
            imageLong.setImageResource(R.drawable.ic_right_traingle_blue);
            imageSystem.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageSystem.setImageResource(R.drawable.ic_right_traingle_blue);
            imageLong.setImageResource(R.drawable.ic_right_triangle_black);
        }

        // Navigation app 0 highlights Google Maps and any other value highlights Waze, the same
        // indexes closeNavigationAppSelector saves.
        if (mapApp == 0) {
            imageGoogleMap.setImageResource(R.drawable.ic_right_traingle_blue);
            imageWaze.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageWaze.setImageResource(R.drawable.ic_right_traingle_blue);
            imageGoogleMap.setImageResource(R.drawable.ic_right_triangle_black);
        }

        // Map style 0 highlights the day (light) row and any other value the night (dark) row, the
        // same indexes closeMapStyleSelector stores.
        if (appManager.getMapStyleApp(this) == 0) {
            imageLightMap.setImageResource(R.drawable.ic_right_traingle_blue);
            imageDarkMap.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageLightMap.setImageResource(R.drawable.ic_right_triangle_black);
            imageDarkMap.setImageResource(R.drawable.ic_right_traingle_blue);
        }
        // Labels are set last, once every view setStrings touches has been bound above.
        setStrings();
    }

    /**
     * Method used to set the localized texts
     */
    private void setStrings() {
        ((TextView) findViewById(com.supervisorapp.agent.R.id.tvTitle)).setText(Restring.getString(this, R.string.settings));

        ((TextView) findViewById(R.id.tvVehicleLabel)).setText(Restring.getString(this, R.string.vehicle));
        ((TextView) findViewById(R.id.tvNotificationText)).setText(Restring.getString(this, R.string.notifications_text));
        ((TextView) findViewById(R.id.tvNotificationsToneText)).setText(Restring.getString(this, R.string.notifications_tone_text));
        ((TextView) findViewById(R.id.tvVibrationLabel)).setText(Restring.getString(this, R.string.vibrations_text));
        ((TextView) findViewById(R.id.tvRepeatLabel)).setText(Restring.getString(this, R.string.repeat_text));
        ((TextView) findViewById(R.id.tvAdvancedLabel)).setText(Restring.getString(this, R.string.advanced_text));
        ((TextView) findViewById(R.id.tvLanguageLabel)).setText(Restring.getString(this, R.string.language_text));
        ((TextView) findViewById(R.id.tvNavigationLabel)).setText(Restring.getString(this, R.string.navigation));
        ((TextView) findViewById(R.id.tvMapStyleLabel)).setText(Restring.getString(this, R.string.map_style));

        ((TextView) findViewById(R.id.tvShowTraffic)).setText(Restring.getString(this, R.string.show_traffic_text));
        ((TextView) findViewById(R.id.tvPowerSaver)).setText(Restring.getString(this, R.string.power_saving_mode_text));
        ((TextView) findViewById(R.id.tvExerciseRights)).setText(Restring.getString(this, R.string.exercise_your_rights));
        ((TextView) findViewById(R.id.tvNavigationHelper)).setText(Restring.getString(this, R.string.nav_helper_text));

        ((TextView) findViewById(R.id.tvChooseLanguage)).setText(Restring.getString(this, R.string.choose_language));
        ((TextView) findViewById(R.id.tvChooseMapStyleLabel)).setText(Restring.getString(this, R.string.choose_map_style));
        // These two labels also feed tvMapStyleApp and the analytics bundle in
        // closeMapStyleSelector, which copy their current text.
        tvLightMap.setText(Restring.getString(this, R.string.day_view));
        tvDarkMap.setText(Restring.getString(this, R.string.night_view));
        ((TextView) findViewById(R.id.tvChooseNavigationMap)).setText(Restring.getString(this, R.string.choose_navigation_map));
        ((TextView) findViewById(R.id.tvGoogleMap)).setText(Restring.getString(this, R.string.google_map));
        ((TextView) findViewById(R.id.tvWaze)).setText(Restring.getString(this, R.string.waze));
        ((TextView) findViewById(R.id.tvChooseExerciseRights)).setText(Restring.getString(this, R.string.exercise_your_rights));
        ((TextView) findViewById(R.id.tvChooseRingtone)).setText(Restring.getString(this, R.string.choose_notifications_ringtone));
        ((TextView) findViewById(R.id.tvChooseVehicleType)).setText(Restring.getString(this, R.string.choose_vehicle_type));
        // Each vehicle field gets the same localized text as both its floating label and its hint.
        etModel.setFloatingLabelText(Restring.getString(this, R.string.model_text));
        etLicensePlate.setFloatingLabelText(Restring.getString(this, R.string.license_plate_text));
        etColor.setFloatingLabelText(Restring.getString(this, R.string.color_text));
        etModel.setHint(Restring.getString(this, R.string.model_text));
        etLicensePlate.setHint(Restring.getString(this, R.string.license_plate_text));
        etColor.setHint(Restring.getString(this, R.string.color_text));
        btnSubmitVehicleType.setText(Restring.getString(this, R.string.submit));
        ((TextView) findViewById(R.id.tvChooseVibrationStyle)).setText(Restring.getString(this, R.string.choose_vibration_style));

        ((TextView) findViewById(R.id.tvSystemVibration)).setText(Restring.getString(this, R.string.system_text));
        ((TextView) findViewById(R.id.tvLongVibrartion)).setText(Restring.getString(this, R.string.long_text));
    }

    @Override
    protected void render(Bundle savedInstanceState) {
        // On a fresh start there is no saved state, so the FleetInfo passed in the intent extras
        // is used; after recreation the copy stored by onSaveInstanceState is read under the same
        // key.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {
            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
        }

        // Without a vehicle record the vehicle fields and header stay as the layout and init left
        // them.
        if (fleetInfo == null) return;

        // manageIconUI runs before the fields are filled because for SELECT, FOOT and BICYCLE it
        // clears fields; in the reverse order the stored values would be blanked. Example: for a
        // FOOT record the three fields end up hidden but still hold the stored texts.
        manageIconUI(Constants.TransportType.getTransportTypeByCode(Utils.toInt(fleetInfo.getTransport_type(), 0)));
        String model = Utils.assign(fleetInfo.getTransport_desc());
        etModel.setText(model);

        String carColor = Utils.assign(fleetInfo.getColor());
        etColor.setText(carColor);

        String licencePlate = Utils.assign(fleetInfo.getLicense());
        etLicensePlate.setText(licencePlate);

        // Sets the header icon and name from fleetInfo and clears isVehicleInfoSaving.
        onVehicleInfoChange();
    }

    /**
     * use to initialize the required data variable
     */
    private void initData() {
        // Nothing is being saved when the screen starts.
        isVehicleInfoSaving = false;

        appManager = getAppManager();
        // Example: with two VibrationLevel constants this builds two labels, and a stored level of
        // 1 later shows the second constant's message.
        Constants.VibrationLevel vibrationLevels[] = Constants.VibrationLevel.values();
        int count = vibrationLevels.length;
        this.vibrationLevels = new String[count];
        for (int i = 0; i < count; i++)
            this.vibrationLevels[i] = vibrationLevels[i].getMessage(this);
        mapTraffic = appManager.getSetting(this, Keys.Setting.TRAFFIC_ON_MAP);
        powerSaving = appManager.getSetting(this, Keys.Setting.POWER_SAVING);
        repeatNotifications = appManager.getSetting(this, Keys.Setting.REPEAT_NOTIFICATIONS);
        // notificationTone is assigned only when a name exists, so otherwise it keeps its null
        // default.
        if (appManager.getNotificationToneName(this) != null)
            notificationTone = appManager.getNotificationToneName(this);
        vibrationLevel = appManager.getNotificationVibration(this);
        // Each stored code or index is mapped to its Constants enum through the enum's own lookup;
        // init reads its labels from these results.
        language = Constants.AppLanguage.getLanguageByCode(appManager.getLanguage(this));
        navigationApp = Constants.NavigationApps.getNavigationApp(appManager.getNavigationApp(this));
        mapStyleApp = Constants.MapStyleApps.getMapStyleApp(appManager.getMapStyleApp(this));
    }

    /**
     * use to handle the back button pressed on the settings screen
     */
    @Override
    public void onBackPressed() {
        // Hardware back and the toolbar back row log different events but share performBackAction.
        getAppManager().logFirebaseEvent("action_settings_android_back");
        performBackAction();
    }

    /**
     * Closes at most one panel per press, checked in a fixed order: vehicle, ringtone, language,
     * vibration, navigation app, map style, rights. Only when none is visible and no vehicle save
     * is pending does the screen return its result and exit.
     */
    private void performBackAction() {

        if (layoutVehicleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting);
        } else if (layoutRingtoneSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting);
        } else if (layoutLanguageSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting);
        } else if (layoutVibrationSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting);
        } else if (layoutNavigationAppSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting);
        } else if (layoutMapStyleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting);
        } else if (layoutRights.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights);
        } else if (isVehicleInfoSaving) {
            // A vehicle save is still running, so leaving now would hand back a fleetInfo the
            // response has not yet updated; the user is asked to wait instead.
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text), findViewById(R.id.rlParent), 2);
        } else {
            // The caller receives the current fleetInfo under its class name and isMapStyleChanged
            // (0 or 1) under map_style_changed, together with RESULT_OK.
            Bundle bundle = new Bundle();
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
            bundle.putInt("map_style_changed", isMapStyleChanged);
            Intent intent = new Intent().putExtras(bundle);
            setResult(RESULT_OK, intent);
            Transition.exit(this);
        }
    }

    /**
     * handles clicks on the settings items
     */
    @Override
    public void onClick(View v) {
        // Every click first hides the soft keyboard; the text-field cases below then open it again
        // for the tapped field.
        Utils.hideSoftKeyboard(this);
        switch (v.getId()) {
            case com.supervisorapp.agent.R.id.llBack:
                getAppManager().logFirebaseEvent("action_settings_back");
                performBackAction();
                break;

            case R.id.rlEditVehicle:
                openVehicleInfo();
                break;

            case R.id.btnSubmitVehicleType:
                closeVehicleInfo();
                break;

            case R.id.vOverlay:
                closeOverlayLayout();
                break;

            case R.id.rlToggleMapTraffic:
                // Each toggle case flips its field, persists it and calls setChecked, which
                // recolors the switch through its listener; the logged event carries the new
                // value.
                mapTraffic = !mapTraffic;
                changeSetting(Keys.Setting.TRAFFIC_ON_MAP, chkToggleMapTraffic, mapTraffic);
                logEvent("hamburger_settings_map_show_traffic", mapTraffic);
                break;

            case R.id.rlToggleNotificationSound:
                getAppManager().logFirebaseEvent("setting_notifications_tone");
                openNotificationSoundChooser();
                break;

            case R.id.rlToggleNotificationVibrations:
                openVibrationLevelSelector();
                break;

            case R.id.llChangeLanguage:
                openLanguageSelector();
                break;

            case R.id.rlTogglePowerSaver:
                powerSaving = !powerSaving;
                changeSetting(Keys.Setting.POWER_SAVING, chkTogglePowerSaver, powerSaving);
                logEvent("hamburger_settings_battery_power_saving", powerSaving);
                break;

            case R.id.rlRepeatNotifications:
                repeatNotifications = !repeatNotifications;
                logEvent("setting_notifications_repeat", repeatNotifications);
                changeSetting(Keys.Setting.REPEAT_NOTIFICATIONS, chkRepeatNotifications, repeatNotifications);
                break;

            case R.id.etModel:
                Utils.showSoftKeyboard(this, etModel);
                break;

            case R.id.etColor:
                Utils.showSoftKeyboard(this, etColor);
                break;

            case R.id.etLicensePlate:
                Utils.showSoftKeyboard(this, etLicensePlate);
                break;

            case R.id.llSelectApp:
                openNavigationAppSelector();
                break;

            case R.id.llMapStyle:
                openMapStyleSelector();
                break;

            case R.id.rlGoogleMap:
                // Index 0 selects Google Maps and 1 selects Waze.
                closeNavigationAppSelector(0);
                break;

            case R.id.rlWaze:
                closeNavigationAppSelector(1);
                break;

            case R.id.rlLightMap:
                // Index 0 selects the day (light) style and 1 the night (dark) style.
                closeMapStyleSelector(0);
                break;

            case R.id.rlDarkMap:
                closeMapStyleSelector(1);
                break;

            case R.id.rlSystemVibration:
                // Index 1 is the system vibration row and 0 (below) the long one; both are also
                // indexes into vibrationLevels.
                selectVibrationLevel(1);
                break;
            case R.id.rlRights:
                openRightsSelector();
                break;

            case R.id.rlLongVibration:
                selectVibrationLevel(0);
                break;

            case R.id.rlNavHelper:
                openOverlayPermission();
                break;

            case R.id.rlSendLogs:
                sendLogFiles();
                break;

            case R.id.rlAutoStart:
                AutoStartPermissionHelper.getInstance().getAutoStartPermission(this);
                break;
        }
    }

    /**
     * Starts overlay permission with overlay settings intent
     */
    private void openOverlayPermission() {
        // The package: URI opens the overlay permission page for this app. Any exception, such as
        // no activity handling the action, is caught and ignored, leaving the switch unchanged.
        try {
            // Open the overlay settings screen
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // Request code 527 is matched in onActivityResult to re-read the permission when the
            // user comes back.
            startActivityForResult(intent, 527);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the rights list from fleetInfo on each opening, so fleetInfo must already have been
     * set by render; choosing an item calls back onFleetRightSelected.
     */
    private void openRightsSelector() {
        rvRights.setLayoutManager(new LinearLayoutManager(this));
        rvRights.setAdapter(new RightsAdapter(this, fleetInfo.getFleetRights()));
        openLayoutWithAnimation(layoutRights);
    }

    /**
     * logs a firebase event with the selected state
     */
    private void logEvent(String name, boolean selected) {
        Bundle bundle = new Bundle();
        // The new boolean goes under the key selected, for example turning traffic on logs
        // selected=true.
        bundle.putBoolean("selected", selected);
        getAppManager().logFirebaseEvent(name, bundle);
    }

    /**
     * use to open the dialogue for vibration level selection
     */
    private void openVibrationLevelSelector() {
        openLayoutWithAnimation(layoutVibrationSetting);
        getAppManager().logFirebaseEvent("hamburger_settings_vibration");
    }

    /**
     * use to select the level of vibration
     */
    private void selectVibrationLevel(int level) {
        // level indexes vibrationLevels; onClick passes 0 for long and 1 for system. The method
        // updates the highlight and the header label, persists the level, logs the chosen label
        // and closes the panel.
        vibrationLevel = level;
        if (vibrationLevel == 0) {
            imageLong.setImageResource(R.drawable.ic_right_traingle_blue);
            imageSystem.setImageResource(R.drawable.ic_right_triangle_black);
        } else {
            imageSystem.setImageResource(R.drawable.ic_right_traingle_blue);
            imageLong.setImageResource(R.drawable.ic_right_triangle_black);
        }
        tvNotificationVibrations.setText(vibrationLevels[vibrationLevel]);
        appManager.setNotificationVibration(SettingsActivity.this, vibrationLevel);

        Bundle bundle = new Bundle();
        bundle.putString("Selected Vibration level", vibrationLevels[vibrationLevel]);
        getAppManager().logFirebaseEvent("hamburger_settings_vibration_selected", bundle);
        closeLayoutWithAnimation(layoutVibrationSetting);
    }

    /**
     * use to open the languages seletion dialogue
     */
    private void openLanguageSelector() {
        // The panel opens only in the success callback of getAllLanguges, so if the request fails
        // nothing appears.
        getAllLanguges();
    }

    /**
     * fetches the translations for the selected language
     */
    @Override
    public void onLanguageSelected(String name, String code) {
        // name and code come from LanguageAdapter; the displayed language changes only after
        // getTranslation succeeds.
        getTranslation(name, code);
    }

    /**
     * use to open navigation app like google/waze
     */
    private void openNavigationAppSelector() {
        openLayoutWithAnimation(layoutNavigationAppSetting);
        getAppManager().logFirebaseEvent("hamburger_settings_navigaton");
    }

    /**
     * use to close the navigation dialogue
     */
    private void closeNavigationAppSelector(int appIndex) {
        Bundle bundle = new Bundle();
        // Any index other than 0 is handled as Waze. The choice is saved and logged even when it
        // equals the current one, and the header copies the label text of the chosen row.
        if (appIndex == 0) {
            imageGoogleMap.setImageResource(R.drawable.ic_right_traingle_blue);
            imageWaze.setImageResource(R.drawable.ic_right_triangle_black);
            tvNavigationApp.setText(tvGoogleMap.getText());
            appManager.setNavigationApp(SettingsActivity.this, appIndex);
            bundle.putString("selected_app:", tvGoogleMap.getText() + "");
        } else {
            imageWaze.setImageResource(R.drawable.ic_right_traingle_blue);
            imageGoogleMap.setImageResource(R.drawable.ic_right_triangle_black);
            tvNavigationApp.setText(tvWaze.getText());
            appManager.setNavigationApp(SettingsActivity.this, appIndex);
            bundle.putString("selected_app:", tvWaze.getText() + "");
        }
        getAppManager().logFirebaseEvent("hamburger_settings_navigation_selected", bundle);
        closeLayoutWithAnimation(layoutNavigationAppSetting);
    }

    /**
     * use to open the maps style like light and dark
     */
    private void openMapStyleSelector() {
        getAppManager().logFirebaseEvent("hamburger_settings_map_style");
        openLayoutWithAnimation(layoutMapStyleSetting);
    }

    /**
     * use to close/destroy the opened map styles dialogue
     */
    private void closeMapStyleSelector(int appIndex) {
        Bundle bundle = new Bundle();
        // Nothing is saved or logged when the tapped style is already stored; the panel still
        // closes. Example: stored style 0, tap night: index 1 differs, the dark row is
        // highlighted, 1 is saved, and isMapStyleChanged becomes 1 for the caller.
        if (appManager.getMapStyleApp(SettingsActivity.this) != appIndex) {
            if (appIndex == 0) {
                imageLightMap.setImageResource(R.drawable.ic_right_traingle_blue);
                imageDarkMap.setImageResource(R.drawable.ic_right_triangle_black);
                appManager.setMapStyleApp(SettingsActivity.this, appIndex);
                bundle.putString("selected_app:", tvLightMap.getText() + "");
                tvMapStyleApp.setText(tvLightMap.getText());
            } else {
                imageLightMap.setImageResource(R.drawable.ic_right_triangle_black);
                imageDarkMap.setImageResource(R.drawable.ic_right_traingle_blue);
                bundle.putString("selected_app:", tvDarkMap.getText() + "");
                appManager.setMapStyleApp(SettingsActivity.this, appIndex);
                tvMapStyleApp.setText(tvDarkMap.getText());
            }
            // Once set, the flag stays 1 for this screen even if the user later switches back to
            // the original style.
            isMapStyleChanged = 1;
            getAppManager().logFirebaseEvent("hamburger_settings_map_style_selected", bundle);
        }
        closeLayoutWithAnimation(layoutMapStyleSetting);
    }

    /**
     * use to open dialogue for notification sound with our sound options
     */
    private void openNotificationSoundChooser() {
        // A new adapter is attached on each opening; RingtoneAdapter calls
        // closeNotificationSoundChooser when a tone is chosen.
        rvRingtoneList.setLayoutManager(new LinearLayoutManager(this));
        rvRingtoneList.setAdapter(new RingtoneAdapter(this));
        openLayoutWithAnimation(layoutRingtoneSetting);
    }

    /**
     * use to handle ringtone notifications close for particular sound selected
     */
    @Override
    public void closeNotificationSoundChooser(String name) {
        // Only the label and panel are handled here; Utils.assign gets the localized default text
        // as its fallback argument.
        tvNotificationsTone.setText(Utils.assign(name, Restring.getString(this, R.string.default_text)));
        closeLayoutWithAnimation(layoutRingtoneSetting);
    }

    /**
     * saves a setting and updates its switch
     */
    private void changeSetting(Keys.Setting setting, SwitchCompat toggle, boolean enabled) {
        // Persisting first and then setting the switch keeps the stored value and the shown state
        // equal; setChecked also triggers the track recolor.
        appManager.saveSetting(SettingsActivity.this, setting, enabled);
        toggle.setChecked(enabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the overlay settings request is handled; the switch is re-synced with
        // canDrawOverlays because the user may have granted or revoked the permission on the
        // system screen, and the API 23 guard matches when that call exists.
        if (requestCode == 527) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                chkNavHelper.setChecked(Settings.canDrawOverlays(this));
            }
        }
    }

    /**
     * Rebuilds the header from fleetInfo rather than from the panel selection, so after render or
     * a successful save it shows what the record holds.
     */
    private void onVehicleInfoChange() {
        // refresh vehicle UI

        Constants.TransportType transportType = Constants.TransportType.getTransportTypeByCode(Utils.toInt(fleetInfo.getTransport_type(), 0));
        // Transport code 0 hides the header icon; any other code shows that type's small icon.
        if (transportType.code == 0) {
            vVehicleIcon.setVisibility(View.GONE);
        } else {
            vVehicleIcon.setVisibility(View.VISIBLE);
            vVehicleIcon.setBackgroundResource(transportType.smallIconResourceId);
        }
        tvVehicleName.setVisibility(View.VISIBLE);
        tvVehicleName.setText(Restring.getString(this, transportType.textResourceId));

        // Ends the pending-save state set by saveVehicleInfo so back can leave again.
        isVehicleInfoSaving = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key render reads, so the record survives recreation.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    private void openVehicleInfo() {
        // The panel and overlay become visible at animation start so the slide is seen; at the end
        // the selected type, icon and name are reset from the stored fleetInfo type, dropping a
        // tile choice that was never submitted.
        YoYo.with(Techniques.SlideInUp).withListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                layoutVehicleSetting.setVisibility(View.VISIBLE);
                vOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Constants.TransportType transportType = Constants.TransportType.getTransportTypeByCode(Utils.toInt(fleetInfo.getTransport_type(), 0));
                manageIconUI(transportType);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(400).playOn(layoutVehicleSetting);
    }

    private void closeVehicleInfo() {
        // The header shows the new selection straight away, before the server answers;
        // saveVehicleInfo then decides whether anything needs sending.
        Utils.hideSoftKeyboard(this);
        tvVehicleName.setVisibility(View.VISIBLE);
        tvVehicleName.setText(selectedVehicleName);
        vVehicleIcon.setBackgroundResource(selectedVehicleIcon);
        // A zero icon resource leaves the icon's visibility as it was.
        if (selectedVehicleIcon != 0) vVehicleIcon.setVisibility(View.VISIBLE);
        closeLayoutWithAnimation(layoutVehicleSetting);
        saveVehicleInfo();
    }

    private void manageIconUI(Constants.TransportType transportType) {
        // Tiles are reset to grey first and then only the chosen one is highlighted, keeping a
        // single selection; the selected fields are recorded here for closeVehicleInfo and
        // saveVehicleInfo.
        resetVehicleIconUI();
        selectedVehicleType = transportType.code;
        selectedVehicleIcon = transportType.smallIconResourceId;
        selectedVehicleName = Restring.getString(this, transportType.textResourceId);
        switch (transportType) {
            // SELECT and FOOT (below) use no vehicle details, so all three fields are emptied,
            // hidden and released from the keyboard.
            case SELECT:
                etColor.setText("");
                etModel.setText("");
                etLicensePlate.setText("");
                Utils.setVisibility(View.GONE, etColor, etModel, etLicensePlate);
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate);
                break;

            case FOOT:
                imgFoot.setBackgroundResource(R.drawable.walk_large_selected);
                rlFoot.setBackgroundResource(R.drawable.green_rounded_border);
                etColor.setVisibility(View.GONE);
                etColor.setText("");
                etModel.setText("");
                etLicensePlate.setText("");
                etModel.setVisibility(View.GONE);
                etLicensePlate.setVisibility(View.GONE);
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate);
                break;

            // Only color applies to a bicycle, so model and plate are emptied and hidden and the
            // keyboard opens on color.
            case BICYCLE:
                etModel.setVisibility(View.GONE);
                etModel.setText("");
                etLicensePlate.setText("");
                etLicensePlate.setVisibility(View.GONE);
                rlCycle.setBackgroundResource(R.drawable.green_rounded_border);
                etModel.setVisibility(View.GONE);
                etLicensePlate.setVisibility(View.GONE);
                imgCycle.setBackgroundResource(R.drawable.cycle_large_selected);
                Utils.showSoftKeyboard(this, etColor);
                break;

            // Scooter through jet ski keep all three fields visible from the reset and put the
            // keyboard on model.
            case SCOOTER:
                rlScooter.setBackgroundResource(R.drawable.green_rounded_border);
                imgScooter.setBackgroundResource(R.drawable.scooter_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case BIKE:
                rlBike.setBackgroundResource(R.drawable.green_rounded_border);
                imgBike.setBackgroundResource(R.drawable.bike_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case CAR:
                rlCar.setBackgroundResource(R.drawable.green_rounded_border);
                imgCar.setBackgroundResource(R.drawable.car_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case VAN:
                rlVan.setBackgroundResource(R.drawable.green_rounded_border);
                imgVan.setBackgroundResource(R.drawable.ic_mini_van_white);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case TRUCK:
                rlTrucke.setBackgroundResource(R.drawable.green_rounded_border);
                imgTruck.setBackgroundResource(R.drawable.truck_large_selected);
                Utils.showSoftKeyboard(this, etModel);
                break;

            case JETSKY:
                rlJetSky.setBackgroundResource(R.drawable.green_rounded_border);
                imgJetSky.setBackgroundResource(R.drawable.ic_jetsky_white);
                Utils.showSoftKeyboard(this, etModel);
                break;

            default:
                break;
        }
    }

    private void resetVehicleIconUI() {
        // Restores grey borders and unselected icons on all eight tiles and makes the three fields
        // visible, so manageIconUI only needs to hide what a type does not use.
        rlFoot.setBackgroundResource(R.drawable.grey_rounded_border);
        rlCycle.setBackgroundResource(R.drawable.grey_rounded_border);
        rlScooter.setBackgroundResource(R.drawable.grey_rounded_border);
        rlBike.setBackgroundResource(R.drawable.grey_rounded_border);
        rlVan.setBackgroundResource(R.drawable.grey_rounded_border);
        rlJetSky.setBackgroundResource(R.drawable.grey_rounded_border);
        rlCar.setBackgroundResource(R.drawable.grey_rounded_border);
        rlTrucke.setBackgroundResource(R.drawable.grey_rounded_border);

        imgCar.setBackgroundResource(R.drawable.car_large);
        imgBike.setBackgroundResource(R.drawable.bike_large);
        imgScooter.setBackgroundResource(R.drawable.scooter_large);
        imgCycle.setBackgroundResource(R.drawable.cycle_large);
        imgFoot.setBackgroundResource(R.drawable.walk_large);
        imgVan.setBackgroundResource(R.drawable.ic_mini_van_black);
        imgJetSky.setBackgroundResource(R.drawable.ic_jetsky_black);
        imgTruck.setBackgroundResource(R.drawable.truck_large);

        etColor.setVisibility(View.VISIBLE);
        etModel.setVisibility(View.VISIBLE);
        etLicensePlate.setVisibility(View.VISIBLE);
        etLicensePlate.setVisibility(View.VISIBLE);
        etColor.setVisibility(View.VISIBLE);
        etModel.setVisibility(View.VISIBLE);
        etColor.clearFocus();
    }

    /**
     * Sends an edit only when the picked type or any field differs from fleetInfo, after emptying
     * fields the new type does not use.
     */
    private void saveVehicleInfo() {

        boolean hasModifiedData, selectedTransportTypeChanged, modelChanged, colorChanged, licensePlateChanged;
        // Example: the record is a car and the user picks bicycle without typing; the type
        // differs, so a save starts, BICYCLE then empties model and plate, and only color is sent
        // non-empty.
        selectedTransportTypeChanged = selectedVehicleType != Utils.toInt(fleetInfo.getTransport_type(), 0);
        modelChanged = !Utils.get(etModel).equals(Utils.assign(fleetInfo.getTransport_desc()));
        colorChanged = !Utils.get(etColor).equals(Utils.assign(fleetInfo.getColor()));
        licensePlateChanged = !Utils.get(etLicensePlate).equals(Utils.assign(fleetInfo.getLicense()));

        hasModifiedData = selectedTransportTypeChanged || modelChanged || colorChanged || licensePlateChanged;
        // With no change no request is made and isVehicleInfoSaving stays false.
        if (!hasModifiedData) return;

        // Blocks leaving via back until success or a cancelled retry.
        isVehicleInfoSaving = true;

        // Clears fields the chosen type does not use so stale values are not sent: all three for
        // SELECT and FOOT, model and plate for BICYCLE.
        switch (Constants.TransportType.getTransportTypeByCode(selectedVehicleType)) {
            case SELECT:
            case FOOT:
                etLicensePlate.setText("");
                etModel.setText("");
                etColor.setText("");
                break;

            case BICYCLE:
                etLicensePlate.setText("");
                etModel.setText("");
                break;

            default:
                break;
        }

        // Captured as finals so the success callback writes into fleetInfo exactly what was sent,
        // even if the fields change meanwhile.
        final String licenceNumber = Utils.get(etLicensePlate);
        final String color = Utils.get(etColor);
        final String model = Utils.get(etModel);

        // timezone is sent as the negated value of Dependencies.getTimeZoneInMinutes(), alongside
        // the device fields and the four vehicle values.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(SettingsActivity.this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(SettingsActivity.this))
                .add("device_token", Dependencies.getDeviceToken(SettingsActivity.this))
                .add("transport_type", selectedVehicleType)
                .add("transport_desc", model)
                .add("license", licenceNumber)
                .add("color", color).build();
        RestClient.getApiInterface(SettingsActivity.this).editProfile(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Stored as a String because fleetInfo keeps the transport type as text, which
                // onVehicleInfoChange parses back to a code.
                fleetInfo.setTransport_type(String.valueOf(selectedVehicleType));
                fleetInfo.setTransport_desc(model);
                fleetInfo.setColor(color);
                fleetInfo.setLicense(licenceNumber);
                onVehicleInfoChange();
            }

            @Override
            public void failure(APIError error) {
                // The server error message is appended to the localized failure text, with retry
                // and cancel choices.
                new OptionsDialog.Builder(SettingsActivity.this).message(Restring.getString(SettingsActivity.this, R.string.failed_to_save_profile_text)
                        + error.getMessage()).positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        // Retry runs the whole save again, recomputing the difference and
                        // rereading the fields.
                        saveVehicleInfo();
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {
                        // Cancel ends the pending state so back can exit; fleetInfo keeps its
                        // previous values.
                        isVehicleInfoSaving = false;
                    }
                }).build().show();
            }
        });
    }

    /**
     * Tapping the type already selected does nothing, except for the bicycle tile, whose check
     * only decides the extra keyboard call and which always reruns manageIconUI.
     */
    public void onSelectVehicleType(View view) {
        switch (view.getId()) {

            case R.id.rlFoot:
                if (selectedVehicleType != Constants.TransportType.FOOT.code)
                    manageIconUI(Constants.TransportType.FOOT);
                break;

            case R.id.rlCycle:
                if (selectedVehicleType != Constants.TransportType.BICYCLE.code)
                    Utils.showSoftKeyboard(this, etColor);
                manageIconUI(Constants.TransportType.BICYCLE);
                break;

            case R.id.rlScooter:
                if (selectedVehicleType != Constants.TransportType.SCOOTER.code)
                    manageIconUI(Constants.TransportType.SCOOTER);
                break;

            case R.id.rlBike:
                if (selectedVehicleType != Constants.TransportType.BIKE.code)
                    manageIconUI(Constants.TransportType.BIKE);
                break;

            case R.id.rlCar:
                if (selectedVehicleType != Constants.TransportType.CAR.code)
                    manageIconUI(Constants.TransportType.CAR);
                break;

            case R.id.rlVan:
                if (selectedVehicleType != Constants.TransportType.VAN.code)
                    manageIconUI(Constants.TransportType.VAN);
                break;

            case R.id.rlJetSky:
                if (selectedVehicleType != Constants.TransportType.JETSKY.code)
                    manageIconUI(Constants.TransportType.JETSKY);
                break;

            case R.id.rlTrucke:
                if (selectedVehicleType != Constants.TransportType.TRUCK.code)
                    manageIconUI(Constants.TransportType.TRUCK);
                break;
        }
    }

    /**
     * Slides the panel down over 400 ms; it stays VISIBLE until the end, so back or an overlay tap
     * during the slide still finds it open. At the end both the overlay and the panel are hidden.
     */
    private void closeLayoutWithAnimation(final View view) {
        YoYo.with(Techniques.SlideOutDown).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                vOverlay.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(400).playOn(view);
    }

    /**
     * The panel is made visible at animation start so the slide shows, and the overlay appears
     * with it so a tap outside reaches closeOverlayLayout.
     */
    private void openLayoutWithAnimation(final View view) {
        YoYo.with(Techniques.SlideInUp).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
                vOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(400).playOn(view);
    }

    /**
     * Same panel order as performBackAction and closes at most one panel, but has no pending-save
     * check and never exits the screen.
     */
    private void closeOverlayLayout() {
        if (layoutVehicleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting);
        } else if (layoutRingtoneSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting);
        } else if (layoutLanguageSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting);
        } else if (layoutVibrationSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting);
        } else if (layoutNavigationAppSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting);
        } else if (layoutMapStyleSetting.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting);
        } else if (layoutRights.getVisibility() == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights);
        }
    }

    /**
     * use as a dialogue to submit fleet rights
     */
    @Override
    public void onFleetRightSelected(final int value) {

        // The rights panel slides out with its own listener rather than closeLayoutWithAnimation
        // so the reason dialog opens only after the panel and overlay are hidden.
        YoYo.with(Techniques.SlideOutDown).withListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                vOverlay.setVisibility(View.GONE);
                layoutRights.setVisibility(View.GONE);

                // value is captured from the outer call, and the reason typed in the dialog comes
                // back in the bundle under message.
                new TextInputDialog.Builder(SettingsActivity.this).hint(Restring.getString(SettingsActivity.this, R.string.add_a_reason_text))
                        .positiveButton(Restring.getString(SettingsActivity.this, R.string.submit))
                        .negativeButton(Restring.getString(SettingsActivity.this, R.string.discard_text))
                        .listener(new TextInputDialog.Listener() {
                            @Override
                            public void performPositiveAction(int dialogId, Bundle bundle) {
                                // Submit dismisses any progress dialog, hides the keyboard and
                                // sends the request; discard does nothing, so no request is sent.
                                ProgressDialog.dismiss();
                                Utils.hideSoftKeyboard(SettingsActivity.this);
                                closeLayoutWithAnimation(layoutRights);
                                submitFleetRights(bundle.getString("message"), value);
                            }

                            @Override
                            public void performNegativeAction(int dialogId, Bundle bundle) {

                            }
                        }).build().show();
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(400).playOn(layoutRights);
    }

    /**
     * right_type carries the value chosen in RightsAdapter and comments carries the typed reason;
     * success shows the server message, and failure does nothing here.
     */
    private void submitFleetRights(String message, int rightType) {

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("comments", message)
                .add("right_type", rightType).build();

        RestClient.getApiInterface(SettingsActivity.this).submitFleetRight(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        Utils.snackBar(SettingsActivity.this, response.getMessage(), 1);
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    private void getAllLanguges() {

        // The same offering value 1 is also sent by getTranslation.
        CommonParams commonParams = new CommonParams.Builder().add("offering", 1).build();

        RestClient.getApiInterface(SettingsActivity.this).getAllLanguages(commonParams.getMap()).enqueue(new
                ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(final CommonResponse response) {
                        // The response body is converted to UniversalPojo, and its language list
                        // feeds a new adapter before the panel opens.
                        UniversalPojo data = response.toResponseModel(UniversalPojo.class);
                        rvLanguageList.setLayoutManager(new LinearLayoutManager(SettingsActivity.this));
                        ArrayList<Language> languages = data.getLanguages();
                        rvLanguageList.setAdapter(new LanguageAdapter(SettingsActivity.this, languages));
                        openLayoutWithAnimation(layoutLanguageSetting);
                        getAppManager().logFirebaseEvent("hamburger_settings_language");
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    private void getTranslation(final String name, final String code) {


        // app_type 0 and offering 1 go with the language code chosen in the adapter.
        CommonParams parmas = new CommonParams.Builder()
                .add("app_type", 0)
                .add("offering", 1)
                .add("lang", code).build();

        RestClient.getApiInterface(SettingsActivity.this).getTranslations(parmas.getMap()).enqueue(new
                ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(final CommonResponse response) {

                        Translation translationData = response.toResponseModel(Translation.class);
                        // The downloaded strings are stored under the chosen code through the
                        // AppManager singleton; only the language row label changes now, and the
                        // snackbar says the rest applies after a restart.
                        AppManager.getInstance().setLanguageStrings(SettingsActivity.this, translationData, code);
                        tvChangeLanguage.setText(name);
                        closeLayoutWithAnimation(layoutLanguageSetting);
                        Utils.snackBar(SettingsActivity.this, Restring.getString(SettingsActivity.this, R.string.language_affects_after_restart_text));

                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * This method is used to send logs
     */
    private void sendLogFiles() {
        // Builds a multi-attachment share intent of every file in the log directory, with the
        // fleet id in the subject; any exception ends in the error snackbar.
        try {
            Utils.hideSoftKeyboard(this);
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // listFiles returns null when the path cannot be listed as a directory; the loop then
            // throws and the catch handles it.
            File[] fileArray = Utils.getDirectory(Constants.FileType.LOG_FILE).listFiles();

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs.one@mail.example",
                    "logs.two@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Location Logs :: Agent ID :: " + Dependencies.getFleetId(this));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //has to be an ArrayList
            ArrayList<Uri> uris = new ArrayList<>();

            //convert from paths to Android friendly Parcelable Uri's
            for (File file : fileArray) {
                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws and the catch shows the error.
                uris.add(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(this, "com.supervisorapp.agent.provider", file) : Uri.fromFile(file));
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, "Send mail using..."));
        } catch (Exception exception) {
            // Any failure, from listing files to starting the chooser, shows the generic error
            // snackbar and prints the stack trace.
            Utils.snackBar(this, Restring.getString(this, R.string.some_error_occurred));
            exception.printStackTrace();
        }
    }
}
