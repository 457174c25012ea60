/*
 * Fills the Bluetooth indicator from the replies of a monitoring service.
 * initializeFragmentContents sends two requests, first the state and then the paired devices, and
 * sets one click handler on both widgets. onMessageReceived then updates the icon and the text as
 * each reply comes in. The isBtEnabled flag links these parts: the state reply sets it, the device
 * reply is shown only while it is true, and the click handler opens the system enable request only
 * while it is false. The widgets are found lazily and cached until the view is destroyed.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;

import java.util.List;

/**
 * "Indicator" of Bluetooth. Reports the device's current status in the widget's UI:
 * absent, disabled or enabled, and the number of paired devices while enabled.
 * Clicking it while Bluetooth is disabled asks the user to enable Bluetooth.
 */
public class BluetoothIndicatorFragment extends ServiceConnectedFragment {
	private ImageView btImageWdg;
	private TextView  statusTextWdg;
	/**
	 * Starts false and changes only on STATE_ON or STATE_OFF replies.
	 */
	private boolean   isBtEnabled;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bluetooth_indicator, container, false);
	}

	
	@Override
	public void onDestroyView() {
		// Clears the cached widgets so the getters look them up again in the next view instead of
		// keeping the old ones.
		btImageWdg = null;
		statusTextWdg = null;
		super.onDestroyView();
	}

	
	@Override
	protected String identifyThis() {
		// The fully qualified class name identifies this fragment.
		return this.getClass().getName();
	}

	
	@Override
	public void onMessageReceived(Message msg) {
		// Either widget can be null when no view exists, so each update below checks before using
		// it.
		ImageView   btImage   = this.getBtImage();
		TextView    statusText= this.getStatusText();
		
		if (msg.what == ISignalMonitoringMessages.MSG_BT_DEVICES) { // paired devices response
			if (isBtEnabled && statusText != null) {
				@SuppressWarnings("unchecked")
				List<BluetoothDevice> list = (List<BluetoothDevice>)msg.obj;
				int   devices = list.size();
				
				// For example, three paired devices show "3", while zero shows the no-devices
				// text.
				if (devices <= 0) {
					statusText.setText(R.string.bt_no_devices);
				}
				else {
					statusText.setText(String.valueOf(devices));
				}
			}
		}
		else
		if (msg.what == ISignalMonitoringMessages.MSG_BT_STATE) { // Bluetooth status response
			// The state reply must carry a non-null Integer; unboxing null would throw a
			// NullPointerException.
			int newStatus = (Integer)msg.obj;
			
			// Only the three listed values change the display; other adapter states, such as
			// turning on or turning off, are ignored.
			switch (newStatus) {
				// A missing adapter dims the icon but leaves isBtEnabled as it was.
				case ISignalMonitoringMessages.BT_STATE_NO_BT_ADAPTER: // no Bluetooth on the device
					if (btImage != null) {
						// Alpha 80 out of 255 dims the icon; STATE_ON below restores it to fully
						// opaque with 255.
						btImage.setAlpha(80);
					}
					if (statusText != null) {
						statusText.setText(R.string.bt_absent);
					}
					break;
					
				case BluetoothAdapter.STATE_OFF:
					isBtEnabled = false;

					if (btImage != null) {
						btImage.setAlpha(80);
					}
					if (statusText != null) {
						statusText.setText(R.string.bt_disabled);
					}
					break;
					
				case BluetoothAdapter.STATE_ON:
					isBtEnabled = true;

					if (btImage != null) {
						btImage.setAlpha(255);
					}
					if (statusText != null) {
						// Shows the no-devices text until a device reply replaces it with a count.
						statusText.setText(R.string.bt_no_devices);
					}
					break;
			}			
		}
	}

	
	@Override
	protected void initializeFragmentContents(View parent, Activity activity) {
		// Requests the status first and the paired devices second. The count is displayed
		// only if the status reply has already set isBtEnabled.
		this.sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_BT_STATE, null));
		this.sendMessageToService(Message.obtain(null, ISignalMonitoringMessages.MSG_BT_DEVICES, null));
		
		View.OnClickListener enableDisableBt = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// enable Bluetooth if disabled; if enabled, do nothing
				if(!BluetoothIndicatorFragment.this.isBtEnabled){
				    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				    // Passes request code 0; the result arrives through the fragment's
				    // activity-result callback.
				    startActivityForResult(enableBtIntent,
				                                        0);
				}
			}
		};
		
		ImageView   btImage   = this.getBtImage();
		TextView    statusText= this.getStatusText();
		
		// Both widgets must exist at this point; a layout without them would throw a
		// NullPointerException here.
		btImage.setOnClickListener(enableDisableBt);
		statusText.setOnClickListener(enableDisableBt);
	}
	
	
	
	protected ImageView getBtImage() {
		// Returns null while there is no view and caches the widget once it is found.
		if (btImageWdg == null && this.getView() != null) {
			btImageWdg = (ImageView) this.getView().findViewById(R.id.bti_image);
		}
				
		return btImageWdg;
	}

	
	protected TextView getStatusText() {
		if (statusTextWdg == null && this.getView() != null) {
			statusTextWdg = (TextView) this.getView().findViewById(R.id.bti_status_text);
		}
				
		return statusTextWdg;
	}
}
