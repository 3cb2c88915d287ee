/*
 * Lets the user edit the live room's announcement, starting from the text saved in preferences.
 * When the network is connected and the text is not empty, confirm fetches a server timestamp and
 * then sends the update. On success the new text is saved to preferences and to RoomInfo.
 */
package com.jalvebex.chushou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.RoomInfo;
import com.jalvebex.chushou.ui.base.TrackedAppCompatActivity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.NetworkUtils;

public class AnnounceActivity extends TrackedAppCompatActivity
{
	private EditText inputEdit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_announcement_layout);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
		});

		setupViews();
	}

    private void setupViews(){
        inputEdit = (EditText) findViewById(R.id.announcement_input_edit);
        String announceList = AppPreferences.getInstance().getLiveAnnouncement();
        inputEdit.setText(announceList);
        // Places the cursor after the saved text; this needs preferences to return a non-null
        // string.
        inputEdit.setSelection(announceList.length());
        View editView = findViewById(R.id.announce_edit_view);
        editView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                CommonUtils.toggleKeyboard(AnnounceActivity.this);
            }
        });

        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // With no network the tap does nothing and the screen stays open.
                if(NetworkUtils.isNetworkConnected()){
					final String content = inputEdit.getText().toString();
					if(!"".equals(content)){
						ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback()
                        {
                            @Override public void onTimestamp(String ts)
                            {
								SocialApi.getInstance().updateAnnouncement(AppPreferences.getInstance().getRoomId(), content, ts, new ResponseCallback(){
									@Override
									public void onSuccess(Object result){
										CommonUtils.hideKeyboard(inputEdit);
										CommonUtils.showToast(getString(R.string.save_success));
										AppPreferences.getInstance().setLiveAnnouncement(content);
										RoomInfo.getInstance().setAnnouncement(content);
									}

									@Override
									public void onFailure(int errCode, String errInfo){
										CommonUtils.showToast(errInfo);
									}
								});
                            }
                        });
						// Finishes right after starting the timestamp request, without waiting for
						// it or for the update reply.
						AnnounceActivity.this.finish();
                    } else {
						CommonUtils.showToast(getString(R.string.announce_null_tip));
                    }
                }
            }
        });
    }
}
