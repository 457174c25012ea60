/*
 * Settings screen for a continuous test: three switches choose wifi, 4G and 3G, and two text
 * fields give the interval in minutes and the maximum transfer bytes. The start button is enabled
 * only while at least one switch is on, and this is re-checked on every switch change. Pressing it
 * builds an ExtremeTestSettings and replaces the main scene with an ExtremeTestRunnerFragment.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.utils.ExtremeTestSettings;

public class ExtremeTestSettingFragment extends Fragment {
    public ExtremeTestSettingFragment() {
    }

    private SwitchCompat swWifi;
    private SwitchCompat sw4g;
    private SwitchCompat sw3g;

    private Button buttonStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_extreme_settings, container, false);

        swWifi = (SwitchCompat)v.findViewById(R.id.extreme_switch_wifi);
        swWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableDisableButton();
            }
        });
        sw4g = (SwitchCompat)v.findViewById(R.id.extreme_switch_4g);
        sw4g.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableDisableButton();
            }
        });
        sw3g = (SwitchCompat)v.findViewById(R.id.extreme_switch_3g);
        sw3g.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableDisableButton();
            }
        });
        buttonStart = (Button)v.findViewById(R.id.extreme_start_test);
        // Sets the button's initial enabled state from the switches as inflated.
        enableDisableButton();

        if(buttonStart!=null) buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts at once unless mobile is selected without wifi. For example, 4G on and
                // wifi off shows a warning dialog; its continue button starts the test anyway and
                // its exit button just closes the dialog.
                if((!sw4g.isChecked() && !sw3g.isChecked()) || swWifi.isChecked()) {
                    runContinuousTest();
                }
                else
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getString(R.string.extreme_wrong_settings_nowifi_title))
                            .setMessage(getActivity().getString(R.string.extreme_wrong_settings_nowifi_text))
                            .setPositiveButton(R.string.extreme_wrong_settings_nowifi_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    runContinuousTest();
                                }
                            })
                            .setNegativeButton(R.string.extreme_wrong_settings_nowifi_exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
            }
        });

        return v;
    }


    /**
     * Returns false unless all three switches were found, so a layout missing one keeps the button
     * disabled.
     */
    private boolean checkIfAConnectionIsSelected(){
        return (swWifi != null && sw4g != null && sw3g != null &&
                (swWifi.isChecked() || sw4g.isChecked() || sw3g.isChecked()));
    }

    private void enableDisableButton(){
        buttonStart.setEnabled(checkIfAConnectionIsSelected());
    }

    /**
     * Copies the switch states and parsed numbers into a new settings object, hands it to the
     * runner fragment, then swaps fragments.
     */
    private void runContinuousTest(){
        ExtremeTestSettings settings = new ExtremeTestSettings();

        settings.UseWifi = swWifi.isChecked();
        settings.Use4G = sw4g.isChecked();
        settings.Use3G = sw3g.isChecked();

        View fragView = getView();
        assert fragView!=null;
        EditText interval = (EditText)fragView.findViewById(R.id.extreme_interval_value);
        if(interval != null)
            try {
                // Blank, non-numeric or out-of-int-range input throws NumberFormatException and
                // falls back to the default from the string resource, e.g. "" becomes the default
                // interval; that default string must itself parse as an int.
                settings.IntervalInMinutes = Integer.parseInt(interval.getText().toString());
            } catch (NumberFormatException e){
                settings.IntervalInMinutes = Integer.parseInt(getActivity().getString(R.string.extreme_interval_default_value));
            }

        EditText bytes = (EditText)fragView.findViewById(R.id.extreme_bytes_value);
        if(bytes != null)
            try{
                // Uses the same fallback as the interval; values above 2147483647 don't fit an int
                // and also take the default.
                settings.MaximumTransferBytes = Integer.parseInt(bytes.getText().toString());
            } catch (NumberFormatException e){
                settings.MaximumTransferBytes = Integer.parseInt(getActivity().getString(R.string.extreme_bytes_default_value));
            }

        ExtremeTestRunnerFragment fragment = new ExtremeTestRunnerFragment();
        fragment.SetSettings(settings);
        FragmentTransaction ftr = getActivity().getSupportFragmentManager().beginTransaction();
        ftr.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.frag_pop_enter, R.anim.frag_pop_exit);
        ftr.replace(R.id.main_scene, fragment);
        // The back-stack entry lets Back remove the runner and return to these settings.
        ftr.addToBackStack(null);
        ftr.commit();


    }
}
