/*
 * Runs the video-trimming screen: a MediaPlayer plays the recorded file on a SurfaceView while a
 * VideoEditSlidLayout lets the user drag start, end and play thumbs. Thumb moves seek the player
 * and update the start, end and trimmed-length labels, and a Handler polls the playback position
 * to advance the play thumb and stop at the end thumb. The clip button either hands the file and
 * the formatted start and length to an external call with clipCallback, which uploads the result,
 * or uploads the untouched file directly. Uploading opens SetUploadVideoInfoDialog and, once
 * confirmed, starts UploadService and leaves for RecordSettingActivity. The player is prepared
 * once in surfaceCreated, which fixes endPosition and videoLength.
 */
package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvebex.chushou.UploadService;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.ui.base.ProgressActivity;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.LoadingDialog;
import com.jalvebex.chushou.view.SetUploadVideoInfoDialog;
import com.jalvebex.chushou.view.VideoEditSlidLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * 视频编辑界面
 */
public class VideoEditActivity extends ProgressActivity implements SurfaceHolder.Callback,View.OnClickListener{

	private MediaPlayer player = null;
	private SurfaceView surfaceView = null;
    private TextView startTimeView = null;
    private TextView endTimeView = null;
    private TextView totalTimeView = null;
    
    private int pendingSeek = 0;
    /**
     * Formatted labels last shown for the start thumb, the end thumb and the trimmed length;
     * isEdited compares the first two against the untrimmed bounds.
     */
    private String currentStartText = null;
    private String currentEndText = null;
    private String clipLengthText = null;
    /**
     * Positions and lengths in milliseconds; clipLength is rounded to whole seconds by
     * updateClipDuration.
     */
    private int startPosition = 0;
    private int endPosition = 0;
    private int videoLength = 0;
    private int clipLength =0;
    
    private VideoEditSlidLayout progressLayout = null;
    
    private ImageView playButton = null;
    private ImageButton backButton = null;
    private TextView titleView = null;
    
    private Button clipButton = null;
    
    private ArrayList<String> pathSegments = null;
    private SetUploadVideoInfoDialog  uploadDialog = null;
    private  LoadingDialog loadingDialog2= null;
    
    private boolean isDragging = false;
    private String videoPath = null;
    /**
     * When true, the next play press jumps back to startPosition; pausing clears it so play
     * resumes where it stopped.
     */
    private boolean shouldSeekToStart = true;
    /**
     * Keeps surfaceCreated from rebuilding and re-preparing the player each time the surface is
     * recreated.
     */
    private boolean playerPrepared = false;
    
    /**
     * Message 17 is a position poll sent while playing; it reschedules itself every 100 ms until
     * playback is paused or reaches the end thumb.
     */
    private Handler playHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 17:
				if (player.isPlaying()) {
					int currentPosition;
					currentPosition = player.getCurrentPosition();
					// Within the last 100 ms of the file no further poll is queued; the completion
					// listener then resets the thumbs and button.
					if ((player.getDuration() - player.getCurrentPosition()) > 100) {
						Logger.debug(" VideoEditActivity", " middle thumb test pos == " + currentPosition);

						sendEmptyMessageDelayed(17, 100);

						// Example: endPosition 9000 and position 8950 gives 50, so playback pauses
						// and the next play restarts from the start thumb.
						if (endPosition - player.getCurrentPosition() <= 100) {
							pausePlayback();
							shouldSeekToStart = true;
							progressLayout.hideMiddleThumb();
						} else {
							// The play thumb is only moved once playback has passed the start
							// thumb.
							if (currentPosition > startPosition) {
								progressLayout.updatePlayPosition(VideoEditSlidLayout.ThumbType.PLAY, currentPosition);
							}
						}
					}
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video_layout);
		initViews();
        
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Intent data = getIntent();
		// The intent's data URI packs everything into path segments: the first is the video file
		// path, the rest are passed to the slider as thumbnail entries.
		if(data != null){
			String action = data.getAction();
			if(!TextUtils.isEmpty(action) && action.equals("com.jalvebex.chushou.lu.action.record_to_video_edit")){
				Uri videoUri = data.getData();
				pathSegments = new ArrayList<String>(videoUri.getPathSegments());
				videoPath = pathSegments.remove(0);
				progressLayout.loadThumbnails(pathSegments);
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		showQuitDialog();
	}
	
	private void initViews(){
		surfaceView = (SurfaceView) findViewById(R.id.video_suface_view);
		
		progressLayout = (VideoEditSlidLayout) findViewById(R.id.slid_edit_progress);
        
        playButton = (ImageView)findViewById(R.id.play_resume_btn);
        
        startTimeView = (TextView) findViewById(R.id.start_position);
        endTimeView =(TextView) findViewById(R.id.end_position);
        
        totalTimeView = (TextView) findViewById(R.id.edited_all_time);
        
        totalTimeView.setText(CommonUtils.formatDuration(0L));
        startTimeView.setText(CommonUtils.formatDuration(0L));
        
        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setBackgroundResource(R.drawable.close_dlg_btn);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_content);
        titleView.setText(R.string.edit_video);
        
        clipButton = (Button) findViewById(R.id.clip_video_btn);
        clipButton.setOnClickListener(this);
        
		playButton.setOnClickListener(this);
		surfaceView.getHolder().addCallback(this);
		// Each thumb drag seeks the player so the frame under the thumb is shown; start and end
		// changes also refresh the length label and force the next play to begin at the start
		// thumb.
		progressLayout.setSeekPositionListener(new VideoEditSlidLayout.SeekPositionListener() {
			@Override
			public void onStartChanged(int seekValue) {
				if (player != null) {
					player.seekTo(seekValue);
					startPosition = seekValue;
					// formatDuration is given whole seconds here, so the millisecond position is
					// divided by 1000.
					currentStartText = CommonUtils.formatDuration(seekValue/1000);
					startTimeView.setText(currentStartText);
					updateClipDuration(startPosition, endPosition);
					shouldSeekToStart = true;
				}
			}

			@Override
			public void onEndChanged(int seekValue) {
				if (player != null) {
					player.seekTo(seekValue);
					endPosition = seekValue;
					currentEndText = CommonUtils.formatDuration(seekValue/1000);
					endTimeView.setText(currentEndText);
					updateClipDuration(startPosition, endPosition);
					shouldSeekToStart = true;
				}
			}

			@Override
			public void onPlayChanged(int seekValue) {

				if (player != null) {
					Log.d(" VideoEditActivity", " seek position comming posistion == " + seekValue);
					player.seekTo(seekValue);
				}
			}
		});
        
        surfaceView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the video pauses it; returning false leaves the event unconsumed.
				pausePlayback();
				return false;
			}
        });
        
	}
	
	/**
	 * Works in whole seconds: start 1500 and end 8700 give 8 - 1 = 7, so clipLength becomes 7000
	 * and the label shows 7 seconds. Nothing changes when end is not after start.
	 */
	private void updateClipDuration(int start,int end){
		if(end>start){
			clipLength = end/1000-start/1000;
			clipLength*=1000;
			clipLengthText = CommonUtils.formatDuration((end/1000-start/1000));
			totalTimeView.setText(clipLengthText);
			
		}
	}
	
	/**
	 * Reports a trim by comparing the shown labels with the labels for 0 and the full length, so
	 * moves that stay within the same second count as unedited.
	 */
	private boolean isEdited(){
		boolean result = false;
		String startPoint = CommonUtils.formatDuration(0L);
		String endPoint = CommonUtils.formatDuration(videoLength/1000);
		if(!TextUtils.isEmpty(currentStartText))
			result |= !currentStartText.equals(startPoint);
		
		if(!TextUtils.isEmpty(currentEndText))
			result |= !currentEndText.equals(endPoint);
		return result;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.clip_video_btn:
			// The selected range must exceed 5000 ms before it can be clipped or played.
			if (endPosition - startPosition <= 5000) {
				CommonUtils.showToast(getString(R.string.clip_video_time_more_than_5s));
				return;
			}
			
			boolean isEdited = isEdited();
			
			// Only a trim writes a new file, so only then is usable space in the record directory
			// checked against the source file's size.
			if(!TextUtils.isEmpty(videoPath)&&isEdited){//只有在裁剪时才检测
				File sdcardDir = RecordUtils.getRecordDir();
				long fileSize = new File(videoPath).length();
				if(sdcardDir!=null && sdcardDir.getUsableSpace()<fileSize){ 
					CommonUtils.showToast(getString(R.string.str_free_space_not_enough));
					return ;
				}
			}
			
			pausePlayback();
			
			if (isEdited) {// 编辑，裁剪，上传
							// 选择的视频最终裁剪
				showLoading(getString(R.string.edit_video_progress));
				// RecordUtils supplies the output path; the call receives the source path, that
				// path, the start label, the length label and clipCallback, which receives the
				// outcome.
				String clipPath = RecordUtils.getClipPath((String) null);
				com.yixia.videoeditor.adapter.b_2.a().a(videoPath, clipPath, currentStartText, clipLengthText, clipCallback);

			} else {// 无编辑，直接上传
				uploadVideo(videoPath);
			}
			
			break;
		case R.id.play_resume_btn:
			// Pressing play while already playing does nothing.
			if (player != null && !player.isPlaying()) {

				if (endPosition - startPosition <= 5000) {
					CommonUtils.showToast(getString(R.string.clip_video_time_more_than_5s));
					return;
				}

				player.start();
				playButton.setVisibility(View.GONE);
				if (shouldSeekToStart) {
					Logger.debug(" VideoEditActivity", " middle thumb test = start position === " + startPosition);
					player.seekTo(startPosition);
					progressLayout.updatePlayPosition(VideoEditSlidLayout.ThumbType.PLAY, startPosition);
				}

				progressLayout.showMiddleThumb();
				// Starts the position poll 200 ms after playback begins.
				playHandler.sendEmptyMessageDelayed(17, 200);
			}
			break;
		case R.id.back_btn:
			showQuitDialog();
			break;
		}
		
	}
	
	/**
	 * Builds the PendingVideo from recordPath, which is the clipped file after a trim and the
	 * original otherwise, and shows the upload details dialog.
	 */
	private void uploadVideo(String recordPath){
		final String filePath = recordPath;
		
		if(TextUtils.isEmpty(filePath)){
			CommonUtils.showToast(getString(R.string.str_video_not_found));
			return;
		}
		
		
		File file = new File(filePath);
		
		if(!file.exists()){
			CommonUtils.showToast(getString(R.string.file_error));
			return;
		}
		
		final PendingVideo video = new PendingVideo();
		video.filePath = filePath;
		video.name = file.getName();
		
		
		
		// After a trim the size comes from the clipped file and the duration from the whole-second
		// clipLength.
		if(isEdited()){
			video.size = file.length();
			video.duration = clipLength;
			
			float currentPoint = startPosition;
			// Divides startPosition by the value from getThumbCount and rounds it to pick one of
			// the thumbnail entries as the video's extra; an index past the end of the list leaves
			// extra unset.
			int currentPosition = Math.round(currentPoint/VideoEditSlidLayout.getThumbCount(this, videoLength));
			
			if(currentPosition<pathSegments.size()){
				video.extra = pathSegments.get(currentPosition);
			}
		}else{
			File file2 = new File(videoPath);
			video.size = file2.length();
			video.duration = videoLength;
		}
		
		uploadDialog = SetUploadVideoInfoDialog.newInstance(video);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The dialog is added with commitAllowingStateLoss so the transaction does not throw if
		// the activity state has already been saved.
		ft.add(uploadDialog, "");
		ft.commitAllowingStateLoss();
		 
		uploadDialog.setUploadListener(new SetUploadVideoInfoDialog.UploadInfoListener() {

			@Override
			public void onUploadInfoConfirmed(String title, String category,
					String desc) {
				video.category = category;
				video.desc = desc;
				video.title = title;
				
				Intent uploadService = new Intent(VideoEditActivity.this,UploadService.class);
				uploadService.putExtra("com.jalvebex.chushou.lu.params.upload_video", video);
				uploadService.setAction("com.jalvebex.chushou.lu.action.upload_insert");
				startService(uploadService);
				
				// After a trim the clipped copy is what gets uploaded, so the source recording is
				// deleted.
				if(isEdited()){//剪切后删除源文件
					File file = new File(videoPath);
					if(file.exists()&&file.isFile()){
						file.delete();
					}
				}
				
				startActivity(new Intent(VideoEditActivity.this,RecordSettingActivity.class));
				finish();
			}
		});
	}
		
	/**
	 * Both the back key and the close button route here; only the positive button finishes the
	 * activity.
	 */
	private void showQuitDialog(){
		 final ConfirmDialog dialog = ConfirmDialog.createWithTexts(
				 getString(R.string.cancel),
				 getString(R.string.done),
				 getString(R.string.quit_edit_video_tip));
		 
		 dialog.setListener(new ConfirmDialog.ButtonListener() {
			 
			 @Override
			 public void onPositiveClick() {
				 dialog.dismissAllowingStateLoss();
				 finish();
			 }
			 
			 @Override
			 public void onNegativeClick() {
				 dialog.dismissAllowingStateLoss();
			 }
		 });
		 
		 dialog.show(getSupportFragmentManager(), "");
	 }
	
	/**
	 * Pausing clears shouldSeekToStart and cancels queued polls, so play continues from the paused
	 * position.
	 */
	private void pausePlayback(){
		if (player != null && player.isPlaying()) {
			player.pause();
			playButton.setVisibility(View.VISIBLE);
			shouldSeekToStart = false;
			playHandler.removeMessages(17);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(progressLayout!=null){
			progressLayout.updatePlayPosition(VideoEditSlidLayout.ThumbType.START, startPosition);
			progressLayout.updatePlayPosition(VideoEditSlidLayout.ThumbType.END, endPosition);
		}
	}
	
	private void initPlayer() {
		player = new MediaPlayer();
		// On completion the play thumb is placed at the full duration, the play button shown and
		// the next play set to restart from the start thumb.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {// 播放完成事件监听器
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.debug(" VideoEditActivity", " media completing invoke" + player.getCurrentPosition() + " duration == " + player.getDuration());
				progressLayout.updatePlayPosition(VideoEditSlidLayout.ThumbType.PLAY, player.getDuration());
				playButton.setVisibility(View.VISIBLE);
				progressLayout.hideMiddleThumb();
				shouldSeekToStart = true;

			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {// 播放错误监听器
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {

			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				if (width != 0 && height != 0) {
					RelativeLayout.LayoutParams pl = (android.widget.RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
					// Fits the video inside the surface keeping its aspect ratio. Example: a
					// 1080x600 surface and 640x480 video give 600*640 = 384000 < 1080*480 =
					// 518400, so the width shrinks to 600*640/480 = 800.
					if (surfaceView.getHeight() * width < surfaceView.getWidth() * height) {
						pl.width = surfaceView.getHeight() * width / height;
					} else {
						pl.height = surfaceView.getWidth() * height / width;
					}
					surfaceView.setLayoutParams(pl);
				}
			}
		});
	}
	
	/**
	 * Stops playback first if it is running, then releases and clears the field so later null
	 * checks see no player.
	 */
	private void releasePlayer() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The first creation prepares the file synchronously, then uses its duration as the
			// slider length, the initial end position, the full length for isEdited and the
			// initial total label.
			if (!playerPrepared) {
				releasePlayer();
				initPlayer();
				player.setDataSource(videoPath);
				player.prepare();

				progressLayout.setPlayerDuration(player.getDuration());

				endPosition = player.getDuration();
				videoLength = endPosition;
				endTimeView.setText(CommonUtils.formatDuration(player.getDuration() / 1000));

				player.seekTo(0);
				totalTimeView.setText(CommonUtils.formatDuration(endPosition / 1000));
				playerPrepared = true;
			}
		} catch (Exception e) {
			Log.e(" VideoEditActivity", " prepare player failed", e);
			CommonUtils.showToast(getString(R.string.file_error));
		}
		// The display is attached on every surface creation, including ones after the player was
		// already prepared.
		player.setDisplay(holder);
	}

	@Override
	protected void onDestroy() {
		// Pending polls are removed before the player is released, because the poll handler reads
		// the player without checking for null.
		playHandler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pausePlayback();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try{
			// Keeps the screen on while the surface exists; any exception from these calls is
			// ignored.
			surfaceView.setKeepScreenOn(true);
			player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		}catch (Exception e) {

		}
	
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Success takes result[0] as the output file path and opens the upload dialog for it; failure
	 * shows a toast. Both hide the loading indicator first.
	 */
	private com.yixia.videoeditor.adapter.a_2 clipCallback = new com.yixia.videoeditor.adapter.a_2(){

		@Override
		protected void a(Object... result) {
			hideLoading();
			String clipPath = result[0].toString();
			uploadVideo(clipPath);	
			
		}

		@Override
		protected void b(Object... errorMessage) {
			hideLoading();
			CommonUtils.showToast(getString(R.string.str_video_clip_failure));
		}
		
	};
	
}
