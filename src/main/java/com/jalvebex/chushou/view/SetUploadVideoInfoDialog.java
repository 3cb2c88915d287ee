/*
 * Shows a full-screen dialog where the user reviews a pending video and enters its title, category
 * tag and description before the upload starts. The video is passed in through the fragment
 * arguments by newInstance, read in onCreate, and shown by bindVideoInfo. The category tag is
 * picked from a right-side drawer or typed into an auto-complete field. The drawer's grid is
 * filled lazily by a category request the first time it opens, and each keystroke in the field
 * requests name suggestions. The start button checks the licence box and the fields, then passes
 * the values to the UploadInfoListener and dismisses the dialog.
 */
package com.jalvebex.chushou.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.api.RequestSigner;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.GameCategory;
import com.jalvebex.chushou.model.GameInfo;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.ui.WebViewActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetUploadVideoInfoDialog extends DialogFragment implements View.OnClickListener
{
    private final String logTag = "SetUploadVideoInfoDlg";

    /**
     * Bundle key under which newInstance stores the video and onCreate reads it back.
     */
    private static String VIDEO_INFO_KEY = "video_info";

    private PendingVideo videoInfo = null;
    private ImageButton backButton = null;
    private TextView titleView = null;

    /**
     * Stays null unless setUploadListener is called, and in that case the start button does
     * nothing.
     */
    private UploadInfoListener uploadListener = null;

    // 分类标签选择部分
    private EditText inputEdit = null;
    private AutoCompleteTextView tagInputEdit = null;
    private ImageView confirmTagButton = null;
    private RecyclerView tagList = null;
    private Map<String, List<String>> tagMap = null;
    private List<GameCategory> categories = null;
    private TagAdapter tagAdapter = null;
    /**
     * True while a category request is in flight, so reopening the drawer meanwhile does not send
     * a second request.
     */
    private boolean pending = false;
    private LoadingDialog fallbackAdapter = null;
    private String tagName = null;
    private String tagValue = null;
    private ArrayAdapter<String> tagSuggestAdapter = null; //输入框下拉联想Adapter
    /**
     * Set only after a category response with code 0 was parsed, so later drawer openings skip the
     * request.
     */
    private boolean dataLoaded = false;

    private EditText liveTitleEdit = null;
    private TextView liveTagView = null;
    private EditText descEdit = null;

    private DrawerLayout drawerLayout = null;

    public SetUploadVideoInfoDialog()
    {
        super();
    }

    /**
     * onCreate reads the video from the arguments, so the dialog must be built here rather than
     * with the bare constructor; arguments are also what a recreated fragment gets back.
     */
    public static SetUploadVideoInfoDialog newInstance(PendingVideo video)
    {
        Bundle b = new Bundle();
        b.putSerializable(VIDEO_INFO_KEY, video);
        SetUploadVideoInfoDialog dialog = new SetUploadVideoInfoDialog();
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SelectVideoInfo);
        videoInfo = (PendingVideo) getArguments().getSerializable(VIDEO_INFO_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The window feature must be requested before content is set, which DialogFragment does
        // only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        getDialog().setCanceledOnTouchOutside(false);

        // With cancel disabled, back and outside touches never dismiss the dialog; only the close
        // button or a confirmed upload do.
        setCancelable(false);

        View retView = LayoutInflater.from(getActivity()).inflate(R.layout.set_upload_video_info_layout, container, false);

        return retView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Categories are loaded lazily on the first opening of the end drawer; pending and
                // dataLoaded stop repeat requests, while a failed one allows a retry on the next
                // opening.
                if(drawerLayout.isDrawerOpen(Gravity.END) && !dataLoaded && !pending)
                {
                    pending = true;
                    ChuShouApi.getInstance().getCategoryPanel(categoryCallback);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });

        bindVideoInfo(view);

        liveTitleEdit = (EditText) view.findViewById(R.id.live_title_edit);
        liveTagView = (TextView) view.findViewById(R.id.live_tag_tv);
        descEdit = (EditText) view.findViewById(R.id.edt_desc);
        view.findViewById(R.id.select_live_tag).setOnClickListener(this);

        initTagViews(view);

        // Back first closes an open category drawer instead of acting on the dialog.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Reacting only to ACTION_UP of an uncancelled press closes the drawer once per
                // press rather than on both down and up.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                {
                    if(drawerLayout.isDrawerOpen(Gravity.END))
                    {
                        drawerLayout.closeDrawer(Gravity.END);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void bindVideoInfo(View view)
    {
        backButton = (ImageButton) view.findViewById(R.id.back_btn);
        backButton.setBackgroundResource(R.drawable.close_dlg_btn);
        titleView = (TextView) view.findViewById(R.id.title_content);
        titleView.setText(R.string.improve_video_info);

        view.findViewById(R.id.start_upload_video_btn).setOnClickListener(this);
        view.findViewById(R.id.upload_video_licence).setOnClickListener(this);
        backButton.setOnClickListener(this);

        TextView videoName = (TextView) view.findViewById(R.id.video_name);
        // With no name, the last path segment is shown, e.g. "/sdcard/DCIM/clip.mp4" gives
        // "clip.mp4".
        String nameStr = videoInfo.name;
        if (TextUtils.isEmpty(videoInfo.name))
        {
            String[] strs = videoInfo.filePath.split("/");
            nameStr = strs[strs.length - 1];
        }
        videoName.setText(nameStr);
        RoundedImageView imgView = (RoundedImageView) view.findViewById(R.id.video_thumbnail);
        // Thumbnail source in order of preference: a ready bitmap, then the image file at extra,
        // then the video file path itself.
        if (videoInfo.thumbnail != null)
        {
            imgView.setImageBitmap(videoInfo.thumbnail);
        }
        else if (videoInfo.extra != null)
        {
            loadThumbnail(videoInfo.extra, imgView);
        }
        else
        {
            loadThumbnail(videoInfo.filePath, imgView);
        }
        TextView sizeDurationTv = (TextView) view.findViewById(R.id.video_duration_size);
        String durationStr = getString(R.string.str_video_duration_unknow);
        // Zero or negative durations keep the "unknown" text; otherwise the value is divided by
        // 1000 before formatting, e.g. 65000 becomes 65.
        if (videoInfo.duration > 0)
        {
            durationStr = CommonUtils.formatDuration(videoInfo.duration / 1000);
        }
        // Size and duration share one text view, separated by two spaces.
        String desc = CommonUtils.formatFileSize(videoInfo.size) + "  " + durationStr;
        sizeDurationTv.setText(desc);
    }

    private void loadThumbnail(String imagePath, RoundedImageView imgView)
    {
        // ImageLoader takes a URI string, so the local path is turned into a file URI first.
        Uri imageUri = Uri.fromFile(new File(imagePath));
        ImageLoader.getInstance().displayImage(imageUri.toString(), imgView);
    }

    private void initTagViews(View view)
    {
        tagInputEdit = (AutoCompleteTextView) view.findViewById(R.id.tag_input_edit);
        tagList = (RecyclerView) view.findViewById(R.id.tag_list);
        // Two columns: category titles span both, tags fill one column each (see
        // onBindViewHolder).
        tagList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        // Starts empty so the adapter reports zero items until categoryCallback appends the parsed
        // categories.
        categories = new ArrayList<>();
        tagList.setAdapter(tagAdapter = new TagAdapter());
        
        confirmTagButton = (ImageView) view.findViewById(R.id.confirm_input_tag_btn);
        this.tagInputEdit.setHint(R.string.select_video_category);

        tagInputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every non-empty change sends a suggestion request, and the confirm button is
                // shown only while there is text.
                String key = SetUploadVideoInfoDialog.this.tagInputEdit.getText().toString();
                if (!"".equals(key))
                {
                    if (confirmTagButton.getVisibility() == View.GONE)
                    {
                        confirmTagButton.setVisibility(View.VISIBLE);
                    }
                    //联想词
                    ChuShouApi.getInstance().suggestGame(key, suggestCallback);
                }
                else if ("".equals(key) && confirmTagButton.getVisibility() == View.VISIBLE)
                {
                    confirmTagButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        confirmTagButton.setOnClickListener(this);
        tagInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done on the keyboard sets the tag directly, without the network check the
                // confirm button makes, and consumes the action even when the text is empty.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String str = tagInputEdit.getText().toString();
                    if (!"".equals(str))
                    {
                        liveTagView.setText(str);
                        CommonUtils.hideKeyboard(liveTagView);
                    }
                    else
                    {
                        CommonUtils.showToast(getString(R.string.input_tag_tip));
                    }
                    return true;
                }
                return false;
            }
        });
        //搜索结果联想词
        tagSuggestAdapter = new ArrayAdapter(getActivity(), R.layout.game_tag_tip_item, R.id.tag_tip_item);
        tagInputEdit.setAdapter(tagSuggestAdapter);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.start_upload_video_btn:
                // Without a listener the click is ignored and the dialog stays open.
                if (uploadListener != null)
                {
                    CheckBox readLicenceCheckBox = (CheckBox) getView().findViewById(R.id.read_licence_checkbox);
                    if (!readLicenceCheckBox.isChecked())
                    {
                        CommonUtils.showToast(getString(R.string.agree_with_upload_licence));
                        return;
                    }
                    String title = liveTitleEdit.getText().toString();
                    String tag = liveTagView.getText().toString();
                    // The title must not be blank, and the tag must be neither blank nor the
                    // "select category" prompt text, so an untouched tag field is rejected.
                    if (!title.trim().equals("") && !tag.trim().equals("") && !tag.trim().equals(getString(R.string.select_video_category)))
                    {
                        uploadListener.onUploadInfoConfirmed(title, liveTagView.getText().toString(),descEdit.getText().toString());
                        // Dismissed only after the listener has the values; on invalid input the
                        // dialog stays open with a toast.
                        dismissAllowingStateLoss();
                    }
                    else
                    {
                        CommonUtils.showToast(getString(R.string.valid_info_for_video));
                    }
                }
                break;
            case R.id.upload_video_licence:
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The agreement page address is built from RequestSigner.domainUrl and opened in
                // WebViewActivity.
                intent.setData(Uri.parse(RequestSigner.domainUrl + "guide/m/upload/agreement.htm"));
                intent.putExtra("web_view_title", getString(R.string.upload_video_licence));
                startActivity(intent);
                break;
            case R.id.back_btn:
                CommonUtils.toggleKeyboard(getActivity());
                dismissAllowingStateLoss();
                break;
            case R.id.select_live_tag:
                // Opening the drawer fires onDrawerOpened, which starts the category load on first
                // use.
                if(!drawerLayout.isDrawerOpen(Gravity.END))
                {
                    drawerLayout.openDrawer(Gravity.END);

                    CommonUtils.hideKeyboard(tagInputEdit);
                }
                break;
            case R.id.confirm_input_tag_btn:
                // With no network the typed tag is rejected and the drawer stays open.
                if (!NetworkUtils.isNetworkConnected())
                {
                    CommonUtils.showToast(getString(R.string.check_network_status));
                    return;
                }
                String tag = tagInputEdit.getText().toString();
                if (!"".equals(tag))
                {
                    liveTagView.setText(tag);

                    drawerLayout.closeDrawers();

                    CommonUtils.hideKeyboard(liveTagView);
                }
                else
                {
                    CommonUtils.showToast(getString(R.string.input_tag_tip));
                }
                break;
        }
    }

    public void setUploadListener(UploadInfoListener listener)
    {
        this.uploadListener = listener;
    }

    public interface UploadInfoListener
    {
        public void onUploadInfoConfirmed(String title, String tag, String desc);
    }

    /**
     * Parses the category panel into categories and reveals the grid, resetting pending in every
     * case so a later drawer opening can retry.
     */
    private ResponseHandler categoryCallback = new ResponseHandler()
    {
        @Override
        public void onSuccess(ResponseData response)
        {
            Logger.debug(logTag, " response is " + response.getText());
            pending = false;
            try
            {
                JSONObject json = new JSONObject(response.getText());
                int code = json.getInt("code");
                // A non-zero code leaves dataLoaded false and the loading indicator shown, so the
                // next drawer opening requests again.
                if (code == 0)
                {
                    JSONArray jsonArray = json.getJSONArray("data");
                    List<GameCategory> parsed = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        parsed.add(new GameCategory(jsonArray.getJSONObject(i)));
                    }
                    // Categories are appended only after the whole array parsed.
                    categories.addAll(parsed);
                    Logger.debug(logTag, " response is size  " + categories.size());
                    tagAdapter.notifyDataSetChanged();

                    // The loading indicator is hidden only once the data is in the adapter.
                    getView().findViewById(R.id.loading_tag).setVisibility(View.GONE);

                    dataLoaded = true;
                }
            }
            catch (Exception e)
            {
                Logger.debug(logTag, " category parse failed " + e);
                if (isAdded())
                {
                    CommonUtils.showToast(getString(R.string.check_network_status));
                }
            }
        }

        @Override
        public void onFailure(ResponseData response)
        {
            // Only the in-flight flag is cleared, so no message is shown and reopening the drawer
            // retries.
            pending = false;
        }
    };

    /**
     * Holder for a full-width category title row (view type 0).
     */
    private class CategoryTitleViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleTextView = null;

        public CategoryTitleViewHolder(View itemView)
        {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.category_title);
        }
    }

    private class TagViewHolder extends RecyclerView.ViewHolder
    {
        TextView tagTextView = null;

        public TagViewHolder(View itemView)
        {
            super(itemView);
            tagTextView = (TextView) itemView.findViewById(R.id.tag_tv);
            // The tapped cell's GameInfo was stored as the view tag by onBindViewHolder; picking
            // it sets the tag text and closes the drawer.
            tagTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GameInfo tag = (GameInfo) v.getTag();
                    drawerLayout.closeDrawers();
                    liveTagView.setText(tag.name);
                }
            });
        }
    }

    /**
     * Flattens the categories into one list: each category takes a title slot followed by its
     * games, padded to an even count so the two columns stay paired. getItemCount,
     * getItemViewType, findCategoryForPosition and findTagForPosition must all use this same
     * padding rule.
     */
    private class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            // Example: categories with 3 and 2 games give (1 + 4) + (1 + 2) = 8 items, where the 4
            // includes one blank padding slot.
            int size = 0;
            if (categories != null)
            {
                size += categories.size();
                for (int i = 0; i < categories.size(); i++)
                {
                    int gameSize = categories.get(i).games.size();
                    if (gameSize % 2 != 0)
                    {
                        gameSize += 1;
                    }
                    size += gameSize;
                }
            }
            return size;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Walks the categories, moving start to each title slot. With 3 and 2 games, titles
            // sit at 0 and 5, so position 5 gives 0 (title) and 6 gives 1 (tag).
            int currentType = 0;
            if (position == 0)
            {
                currentType = 0;
            }
            else
            {
                int start = 0;
                currentType = 1;
                for (int i = 0; i < categories.size(); i++)
                {
                    int gameSize = categories.get(i).games.size();
                    if (position == start)
                    {
                        currentType = 0;
                        break;
                    }
                    else if (start > position)
                    {
                        currentType = 1;
                        break;
                    }
                    else
                    {
                        if (gameSize % 2 != 0)
                        {
                            gameSize += 1;
                        }
                        // Next title slot is one past the padded games, e.g. 0 + 4 + 1 = 5.
                        start += gameSize + 1;
                    }
                }
                Logger.debug(logTag, " current type == " + currentType);
            }
            return currentType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == 0)
            {
                viewHolder = new CategoryTitleViewHolder(LayoutInflater.from(SetUploadVideoInfoDialog.this.getActivity())
                        .inflate(R.layout.game_category_tag_title, parent, false));
            }
            else if (viewType == 1)
            {
                viewHolder = new TagViewHolder(LayoutInflater.from(SetUploadVideoInfoDialog.this.getActivity())
                        .inflate(R.layout.game_category_tag_item, parent, false));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Staggered grid params let title rows span both columns while tag cells take one.
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            if (holder instanceof CategoryTitleViewHolder)
            {
                params.setFullSpan(true);
                String title = findCategoryForPosition(position).name;
                CategoryTitleViewHolder titleViewHolder = (CategoryTitleViewHolder) holder;
                titleViewHolder.titleTextView.setText(title);
            }
            else if (holder instanceof TagViewHolder)
            {
                params.setFullSpan(false);
                TagViewHolder tagHolder = (TagViewHolder) holder;
                GameInfo tag = findTagForPosition(position);
                // A null tag marks a padding slot, and its cell is hidden so the column stays
                // aligned; a recycled cell is made visible again when it holds a real tag.
                if (tag != null)
                {
                    if (tagHolder.tagTextView.getVisibility() == View.GONE)
                    {
                        tagHolder.tagTextView.setVisibility(View.VISIBLE);
                    }
                    tagHolder.tagTextView.setText(tag.name);
                    tagHolder.tagTextView.setTag(tag);
                }
                else
                {
                    tagHolder.tagTextView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns the category whose title slot equals position, or null when position is not a
         * title slot.
         */
        private GameCategory findCategoryForPosition(int position)
        {
            GameCategory category = null;
            int start = 0;
            for (int i = 0; i < categories.size(); i++)
            {
                int gameSize = categories.get(i).games.size();
                if (position == start)
                {
                    category = categories.get(i);
                    break;
                }
                else
                {
                    if (gameSize % 2 != 0)
                    {
                        gameSize += 1;
                    }
                    start += gameSize + 1;
                }
            }
            return category;
        }

        /**
         * Subtracts each category's start from position; an offset from 1 to the game count picks
         * games[offset - 1], otherwise start moves on. With 3 and 2 games, position 2 gives the
         * first category's second game, and padding position 4 matches no category and gives null.
         */
        private GameInfo findTagForPosition(int position)
        {
            GameInfo tag = null;
            int start = 0;
            for (int i = 0; i < categories.size(); i++)
            {
                int gameSize = categories.get(i).games.size();
                int gameCountForCurCategory = position - start;
                if (gameCountForCurCategory >= 0 && gameCountForCurCategory <= gameSize)
                {
                    if (gameCountForCurCategory > gameSize)
                    {
                        break;
                    }
                    else
                    {
                        tag = categories.get(i).games.get(gameCountForCurCategory - 1);
                        break;
                    }
                }
                else
                {
                    if (gameSize % 2 != 0)
                    {
                        gameSize += 1;
                    }
                    start += gameSize + 1;
                }
            }
            return tag;
        }
    }

    /**
     * 根据搜索关键字返回搜索结果
     */
    private ResponseHandler suggestCallback = new ResponseHandler()
    {
        @Override
        public void onSuccess(ResponseData response)
        {
            try
            {
                // Handles suggestion results. Non-zero codes, parse errors and failures (onFailure) leave
                // the dropdown unchanged.
                JSONObject json = new JSONObject(response.getText());
                // Non-zero codes and parse errors leave the dropdown as it is, as the catch below
                // swallows them.
                int code = json.getInt("code");
                Logger.debug(logTag, " suggest json == " + response.getText());
                if (code == 0)
                {
                    JSONArray jsonArray = json.getJSONArray("data");
                    List<String> strs = new ArrayList<String>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        strs.add(jsonArray.getJSONObject(i).getString("name"));
                    }
                    Logger.debug(logTag, "request ur = " + strs);
                    tagSuggestAdapter.addAll(strs);
                    // A new adapter built from this response's names replaces the old one, so the
                    // dropdown lists only the latest suggestions.
                    tagSuggestAdapter = new ArrayAdapter(getActivity(), R.layout.game_tag_tip_item, R.id.tag_tip_item, strs);
                    tagInputEdit.setAdapter(tagSuggestAdapter);
                    tagSuggestAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onFailure(ResponseData response)
        {

        }
    };
}
