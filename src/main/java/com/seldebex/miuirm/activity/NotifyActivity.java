/*
 * Shows a message from the intent extras in a dialog and clears the download service's
 * notification. If a "reboot" extra is present, a second button runs "reboot recovery" through su.
 * runRoot writes the command and an exit to the root shell's input, waits for the shell to end and
 * returns "OK" or the exception message.
 */
package com.seldebex.miuirm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.service.DownloadService;

import java.io.DataOutputStream;

public class NotifyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Bundle b = getIntent().getExtras();
	String msg = b.getString("msg");
	String reboot = b.getString("reboot");

	Logger.debug("NotifyActivity - Message = %s", msg);
	Logger.debug("NotifyActivity - RebootCommand = %s", reboot);

	AlertDialog.Builder ad = new AlertDialog.Builder(this);
	ad.setTitle(R.string.info);
	ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		NotifyActivity.this.finish();
	    }
	});

	// Only whether "reboot" is present matters here; its value is logged but the command run is
	// fixed.
	if (reboot != null) {
	    ad.setNegativeButton("Reboot", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    String cmdResult = runRoot("reboot recovery");
		    Logger.info("NotifyActivity - CommandResult=%s", cmdResult);
		}
	    });
	}
	ad.setIcon(android.R.drawable.ic_dialog_alert);
	ad.setMessage(msg);
	ad.show();

	NotificationManager mnotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// Dismisses the download service's final notification.
	mnotificationManager.cancel(DownloadService.NOTIFICATION_ID);
    }

    public String runRoot(String param) {
	Process process = null;
	DataOutputStream os = null;
	try {
	    process = Runtime.getRuntime().exec("su");
	    os = new DataOutputStream(process.getOutputStream());

	    // The trailing "exit" ends the su shell, which lets waitFor return once the command has
	    // run.
	    os.writeBytes(param + " \n");
	    os.writeBytes("exit\n");
	    os.flush();

	    process.waitFor();
	    return "OK";
	} catch (Exception e) {
	    // The exception's message is returned so the caller can log it as the command result.
	    return e.getMessage();
	} finally {
	    try {
		if (os != null) {
		    os.close();
		}
		process.destroy();
	    } catch (Exception e) {
	    }
	}
    }
}
