/*
 * Shows an update prompt for the UpdateService.UpdateInfo passed in the "data" extra, then sends
 * the user's choice back to UpdateService as an integer action code and closes. onCreate has to
 * read updateInfo before setupView runs, because setupView reads its description and local file.
 * Whether that file already exists decides the label and code of the main button (1 or 3). The
 * cancel button always sends 2.
 */
package com.jalvebex.chushou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvebex.chushou.UpdateService;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.base.TrackedActivity;

import java.io.File;

public class UpdateTipActivity extends TrackedActivity {
    UpdateService.UpdateInfo updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tip);

        updateInfo = (UpdateService.UpdateInfo) getIntent().getSerializableExtra("data");

        setupView();
    }


    private void setupView() {
        // A tap outside the window does not close it, so leaving through a button always starts
        // UpdateService with a code.
        setFinishOnTouchOutside(false);
        setTitle(getString(R.string.update_title));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        TextView content = (TextView) findViewById(R.id.message);
        content.setText(updateInfo.updateDesc);

        TextView update = (TextView) findViewById(R.id.download);

        // The file's presence alone picks between the install and download branches.
        if (isPackageDownloaded()) {
            update.setText(R.string.update_install);
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUpdateAction(1);
                    finish();
                }
            });
        } else {
            dialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            update.setText(R.string.update_download);

            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUpdateAction(3);
                    finish();
                }
            });
        }

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateAction(2);
                finish();
            }
        });
    }

    // passes the chosen action code to UpdateService
    private void startUpdateAction(int act) {
        Intent intent = new Intent(this, UpdateService.class);
        // The integer rides under the same "data" key that carried the UpdateInfo into this
        // activity, and each tap starts the service with a fresh intent.
        intent.putExtra("data", act);
        startService(intent);
    }


    private boolean isPackageDownloaded() {
        File dest = updateInfo.getLocalFile();
        // Any file at the local path counts, whatever its size.
        return dest.exists();
    }

}
