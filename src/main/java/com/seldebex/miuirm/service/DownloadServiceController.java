/*
 * Confirmation screen opened from the download progress notification. OK sets
 * DownloadService.servicestopped, stops the service, removes all of the app's notifications and
 * closes the screen; Cancel only closes the screen and leaves the download running.
 */
package com.seldebex.miuirm.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seldebex.miuirm.R;

public class DownloadServiceController extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_controller);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);

		String msg = getString(R.string.service_stopDownload);
		TextView tv = (TextView) findViewById(R.id.service_message);
		tv.setText(msg);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag must be set because stopService does not interrupt the download thread;
				// the thread checks this flag after each chunk it writes.
				DownloadService.servicestopped = true;
				DownloadServiceController.this.stopService(new Intent(DownloadServiceController.this, DownloadService.class));
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// cancelAll removes the progress notification; a result notification is not
				// expected, because the task checks servicestopped before posting one.
				notificationManager.cancelAll();

				DownloadServiceController.this.finish();

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing here changes no service state.
				DownloadServiceController.this.finish();

			}
		});

	}

}
