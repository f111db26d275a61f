package com.obvalin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.fcm.FCMTokenInterface;
import com.obvalin.fcm.MyFirebaseInstanceId;
import com.obvalin.fragment.launcher.ForgotPasswordFragment;
import com.obvalin.fragment.launcher.LoginFragment;
import com.obvalin.fragment.launcher.SplashFragment;
import com.obvalin.listener.AdvertisingIDListener;
import com.obvalin.listener.OnLoginFailedListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.LoginData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

/**
 * The start of the app: splash, then sign-in by the saved access token, or the sign-in form
 * (with forgot password). After a sign-in, {@link LoginDataParser} routes on.
 */
public class LauncherActivity extends BaseActivity implements OnLoginFailedListener, FCMTokenInterface {

    private static final long SPLASH_TIME = 1000;
    private static final long CLICK_DELAY = 1000;

    public boolean forgotPasswordClickable = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Constants.LaunchScreen screen = Constants.LaunchScreen.SPLASH;
    private Constants.LoginMode pendingLogin = Constants.LoginMode.NONE;
    private String pendingUser, pendingPassword;

    @Override
    protected void render(Bundle savedInstanceState) {
        setContentView(R.layout.activity_launcher);
        LocationUtils.init(this);
        if (getIntent().getExtras() != null && getIntent().hasExtra("conversation")) {
            Dependencies.setHippoBundle(getIntent().getExtras());
        }
        FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            SplashFragment.setInstance(manager.findFragmentByTag(Constants.LaunchScreen.SPLASH.name()));
            LoginFragment.setInstance(manager.findFragmentByTag(Constants.LaunchScreen.LOGIN.name()));
            ForgotPasswordFragment.setInstance(manager.findFragmentByTag(Constants.LaunchScreen.FORGOT_PASSWORD.name()));
            Fragment current = manager.findFragmentById(R.id.flLauncherContainer);
            if (current != null && current.getTag() != null) {
                screen = Constants.LaunchScreen.valueOf(current.getTag());
            }
            return;
        }
        LoginFragment.setInstance(null);
        show(SplashFragment.getInstance(), Constants.LaunchScreen.SPLASH);
        handler.postDelayed(this::afterSplash, SPLASH_TIME);
    }

    private void afterSplash() {
        if (isFinishing()) {
            return;
        }
        if (Utils.isEmpty(Dependencies.getAccessToken(this))) {
            show(LoginFragment.getInstance(), Constants.LaunchScreen.LOGIN);
        } else {
            login(Constants.LoginMode.ACCESS_TOKEN);
        }
    }

    private void show(Fragment fragment, Constants.LaunchScreen launchScreen) {
        screen = launchScreen;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flLauncherContainer, fragment, launchScreen.name())
                .commitAllowingStateLoss();
    }

    public void delayClickable() {
        forgotPasswordClickable = false;
        handler.postDelayed(() -> forgotPasswordClickable = true, CLICK_DELAY);
    }

    public void showForgotPasswordScreen(Fragment forgotPasswordFragment) {
        show(forgotPasswordFragment, Constants.LaunchScreen.FORGOT_PASSWORD);
    }

    public void showSignInScreen(Fragment from, boolean clearForm) {
        ForgotPasswordFragment.setInstance(null);
        if (clearForm) {
            LoginFragment.setInstance(null);
        }
        show(LoginFragment.getInstance(), Constants.LaunchScreen.LOGIN);
    }

    public void loginViaEmailPassword(String user, String password) {
        pendingUser = user;
        pendingPassword = password;
        login(Constants.LoginMode.CREDENTIALS);
    }

    /**
     * Signs in once the device is online and has its push token; the token's callback comes back here.
     */
    private void login(Constants.LoginMode mode) {
        pendingLogin = mode;
        if (!NetworkUtils.isDeviceOnline(this)) {
            new OptionsDialog.Builder(this)
                    .message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            login(mode);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {
                            onLoginFailed(Codes.Error.NO_ACCESS_TOKEN, null);
                        }
                    }).build().show();
            return;
        }
        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            MyFirebaseInstanceId.setCallback(this, this);
            return;
        }
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("device_type", Integer.toString(Dependencies.getDeviceType(this)))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2")
                .add("apk_validation", 1);
        if (mode == Constants.LoginMode.CREDENTIALS) {
            builder.add("email", pendingUser).add("password", pendingPassword);
        } else {
            builder.add("access_token", Dependencies.getAccessToken(this));
        }
        Dependencies.getAdvertisingIDWithParam(this, builder, new AdvertisingIDListener() {
            @Override
            public void onSuccess(CommonParams.Builder params) {
                if (mode == Constants.LoginMode.CREDENTIALS) {
                    RestClient.getApiInterface(LauncherActivity.this).fleetLogin(params.build().getMap()).enqueue(getLoginResolver());
                } else {
                    RestClient.getApiInterface(LauncherActivity.this).fleetAccessTokenLogin(params.build().getMap()).enqueue(getLoginResolver());
                }
            }
        });
    }

    private ResponseResolver<CommonResponse> getLoginResolver() {
        return new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse response) {
                pendingLogin = Constants.LoginMode.NONE;
                LoginData data = response.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(LauncherActivity.this, data);
                if (pendingUser != null) {
                    getAppManager().saveCredentials(LauncherActivity.this, pendingUser);
                }
                new LoginDataParser(LauncherActivity.this).parseLoginData2(data);
            }

            @Override
            public void failure(APIError error) {
                pendingLogin = Constants.LoginMode.NONE;
                if (screen == Constants.LaunchScreen.SPLASH) {
                    show(LoginFragment.getInstance(), Constants.LaunchScreen.LOGIN);
                } else {
                    LoginFragment.getInstance().manageVisibilityAccess(false);
                }
            }
        };
    }

    @Override
    public void onLoginFailed(int code, String message) {
        if (message != null) {
            Utils.snackBar(this, message);
        }
        if (screen == Constants.LaunchScreen.LOGIN) {
            LoginFragment.getInstance().manageVisibilityAccess(false);
        } else {
            show(LoginFragment.getInstance(), Constants.LaunchScreen.LOGIN);
        }
    }

    @Override
    public void onTokenReceived(String token) {
        if (pendingLogin != Constants.LoginMode.NONE) {
            login(pendingLogin);
        }
    }

    @Override
    public void onFailure() {
        onLoginFailed(Codes.Error.NO_ACCESS_TOKEN, Constants.StatusDescription.NO_INTERNET.getMessage(this));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (screen == Constants.LaunchScreen.LOGIN && pendingLogin == Constants.LoginMode.NONE) {
            LoginFragment.getInstance().manageVisibilityAccess(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (screen == Constants.LaunchScreen.FORGOT_PASSWORD) {
            showSignInScreen(ForgotPasswordFragment.getInstance(null), false);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
