/*
 * Keeps the splash screen up until two flags, isServiceBinded and isDisclaimerAccepted, are both
 * set, then opens MainUIActivity. One second after creation, askForPermissions runs and a polling
 * runnable starts checking every 500 ms whether the service manager is bound and permissions have
 * been handled. Each permission outcome ends in checkConfigurationAsync: nothing missing, a
 * cancelled dialog, or a system result. That method starts the service, refreshes configuration,
 * and then either accepts the disclaimer on its own or shows it with a checkbox and a next button.
 * Whichever path sets the last missing flag calls transitNextOrWait, which starts the main
 * activity.
 */
package ec.europa.eu.smartmonitor.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.service.ServiceManager;
import ec.europa.eu.smartmonitor.rest.Functional;

import java.util.ArrayList;
import java.util.List;

/**
 * The splash screen which asks for permissions, starts the service and shows the disclaimer
 *  before moving on to the main activity
 */
public class SplashActivity extends AppCompatActivity {

    private static final String LOG_TAG = "Main_SPLASH";
    /**
     * Set when the disclaimer needs no display, when its download fails, or when the user presses
     * next. It is read by transitNextOrWait and the polling runnable.
     */
    private boolean isDisclaimerAccepted;
    /**
     * Set only by the polling runnable, once the service manager reports a binding and the
     * permission step is over.
     */
    private boolean isServiceBinded;
    /**
     * Stays null until checkConfigurationAsync fetches it from the application, so polling keeps
     * going until then.
     */
    private ServiceManager serviceManager;
    private static final long DELAY_CHECKING_SERVICE_STATUS = 500;
    private static final long DELAY_JUST_TO_SHOW_SPLASH = 1000;
    /**
     * Created along with the activity, so the runnables posted to it run on the thread that
     * created the activity. It delays the permission request and posts the disclaimer display and
     * the transition from callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Becomes true on every permission outcome. The polling runnable waits for it, so the main
     * activity never opens while the permission prompt is still open.
     */
    boolean permissionsRequested = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.splash_layout);
        } catch (OutOfMemoryError e) {
            // A layout that fails to inflate for lack of memory is only reported, and startup
            // carries on.
            Crashlytics.logException(e);
        }

        // Delay showing main activity until service is binded and permissions were handled
        //      so we have access in main activity
        final View viewThatRunsRunnables = findViewById(R.id.splash_someText);
        viewThatRunsRunnables.postDelayed(new Runnable() {
            @Override
            public void run() {
                // All three conditions must hold, or the runnable reschedules itself. Once they
                // hold it stops polling, even if the disclaimer is still pending, and leaves the
                // transition to the disclaimer path.
                if ((serviceManager != null) && (serviceManager.isServiceBinded()) && permissionsRequested) {
                    isServiceBinded = true;
                    if (isServiceBinded && isDisclaimerAccepted)
                        transitNextOrWait();
                } else {
                    viewThatRunsRunnables.postDelayed(this, DELAY_CHECKING_SERVICE_STATUS);
                }
            }
        }, DELAY_JUST_TO_SHOW_SPLASH);

        // check permissions
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the same one second delay as the first poll, so the splash is visible
                // before any permission dialog appears.
                askForPermissions();
            }
        }, DELAY_JUST_TO_SHOW_SPLASH);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK or Cancel, and both buttons carry
     * the startup flow forward.
     */
    public void showMessageOKCancel(String title, String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.generalOk), listener)
                .setNegativeButton(getResources().getString(R.string.generalCancel), cancelListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Adds the permission to the list if it is not granted yet; returns true when it was added
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 8:
                // Request code 8 matches the one passed in askForPermissions. An empty result
                // array counts as denied, and only the first two results are checked. A denial
                // only shows a toast, and startup proceeds either way.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, getResources().getString(R.string.permission_gps_denied), Toast.LENGTH_SHORT).show();
                }
                permissionsRequested = true;
                checkConfigurationAsync();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Example: with neither permission held, both manifest names are requested and the message
     * reads permission_message, then the location label, a comma, and the phone label.
     */
    private void askForPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();
        if (addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add(getResources().getString(R.string.permission_gps));
        if (addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add(getResources().getString(R.string.permission_phone));

        if (permissionsList.size() > 0 && permissionsNeeded.size() > 0) {
            // Explain to the user which permissions are needed before asking for them
            String message = getResources().getString(R.string.permission_message) + permissionsNeeded.get(0);
            for (int i = 1; i < permissionsNeeded.size(); i++)
                message = message + ", " + permissionsNeeded.get(i);
            showMessageOKCancel(getResources().getString(R.string.permission_title), message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(SplashActivity.this,
                                    permissionsList.toArray(new String[permissionsList.size()]), 8);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(SplashActivity.this,
                                    getResources().getString(R.string.permission_general_denied), Toast.LENGTH_SHORT).show();
                            // Declining the explanation dialog still lets startup continue,
                            // without requesting anything.
                            permissionsRequested = true;
                            checkConfigurationAsync();
                        }
                    });
        } else {
            // Nothing is missing, so the app continues at once without a dialog.
            permissionsRequested = true;
            checkConfigurationAsync();
        }
    }

    /**
     * A cast failure leaves serviceManager null, so the polling runnable never sees a binding. The
     * configuration and disclaimer steps still run.
     */
    private void checkConfigurationAsync() {
        try {
            ((IApplicationBindedToService) getApplicationContext()).initiateConnectionToService();
            serviceManager = ((IApplicationBindedToService) getApplicationContext()).getServiceManager();
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Activity is not implementing IActivityBindedToService : no connection to service available");
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Activity does not have a service binded : no connection to service available");
        }

        final Functional f = Functional.Instance(this);
        final WebView wv = (WebView) findViewById(R.id.splash_disclaimerContent);
        // The disclaimer is loaded whether or not the configuration update succeeded, and the
        // outcome is only logged.
        f.updateConfiguration(new Functional.OnConfigurationUpdated() {
            @Override
            public void configurationUpdated(boolean isSuccessful) {
                Log.i("testRest", "config update with success = " + isSuccessful);
                f.loadDisclaimerAsync(new Functional.DisclaimerLoadingListener() {
                    @Override
                    public void noNeedToShowDisclaimer() {
                        isDisclaimerAccepted = true;
                        transitNextOrWait();
                    }

                    @Override
                    public void errorDownloadingNewDisclaimer() {
                        // A failed download counts as acceptance, so startup is not blocked by the
                        // network.
                        isDisclaimerAccepted = true;
                        transitNextOrWait();
                    }

                    @Override
                    public void disclaimerHtmlAvailableAsString(String html) {
                        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                        // Showing the views goes through the handler so the view changes run on
                        // the activity's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDisclaimerViews();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Starts the main screen. The splash activity is not finished here.
     */
    private void TransitNext() {
        Intent startApp = new Intent(this, MainUIActivity.class);
        startActivity(startApp);
    }

    /**
     * Called from several callbacks, and proceeds only when both flags are set, so whichever of
     * the two events comes later triggers the transition.
     */
    private void transitNextOrWait() {
        if (isDisclaimerAccepted && isServiceBinded)
            TransitNext();
    }

    private void showDisclaimerViews() {
        WebView wv = (WebView) findViewById(R.id.splash_disclaimerContent);
        // JavaScript is switched on when the disclaimer is shown, after its HTML has already been
        // handed to the WebView.
        wv.getSettings().setJavaScriptEnabled(true);
        final Functional f = Functional.Instance(this);
        final Button next = (Button) findViewById(R.id.splash_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored before moving on. Until the service is bound, the polling
                // runnable makes the transition instead.
                f.setDisclaimerAccepted();
                isDisclaimerAccepted = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        transitNextOrWait();
                    }
                });
            }
        });
        // The next button is only enabled while the disclaimer checkbox is checked
        CheckBox disclaimerAgreed = (CheckBox) findViewById(R.id.splash_disclaimerCheck);
        disclaimerAgreed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                next.setEnabled(isChecked);
            }
        });
        // The progress indicator is hidden and the disclaimer block revealed only on this path, so
        // the disclaimer stays hidden when it is skipped.
        findViewById(R.id.splash_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.splash_disclaimerParent).setVisibility(View.VISIBLE);
    }
}
