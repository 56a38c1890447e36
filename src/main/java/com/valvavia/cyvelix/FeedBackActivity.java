/*
 * Runs a feedback form that sends the typed text, plus any attached pictures, as a ticket request.
 * Submit stays disabled until the text is non-blank; the text watcher toggles it through handler
 * messages 7 and 8. Pictures come from the camera or the gallery into `files`, each with a
 * removable preview row. On submit with pictures, UploadImageThread uploads them one by one and
 * fills `attatments`, caching results in `tokens`, then posts message 3 so `dealContent` sends the
 * request on the main thread. Without pictures, `dealContent` runs directly, and `getParams` reads
 * the text and collected tokens when the body is built.
 */
package com.valvavia.cyvelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.kf5.support.async.http.volley.AuthFailureError;
import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5StringRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.cyvelix.internet.NetCloud;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.Attachment;
import com.cyvelix.model.service.EntityBuilder;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.ByteArrayUtil;
import com.cyvelix.utils.FilePathUtils;
import com.cyvelix.utils.FileSizeUtil;
import com.cyvelix.utils.HttpUpload;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.utils.Utils;
import com.cyvelix.view.ActionSheetDialog;
import com.cyvelix.view.ActionSheetDialog.OnSheetItemClickListener;
import com.cyvelix.view.MessageBox;
import com.cyvelix.view.ProgressDialogView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FeedBackActivity extends Activity implements OnClickListener {

    // "反馈提交页面"
    private ImageView imgBack;
    private TextView tvCancel;
    private TextView tvSubmit;
    private EditText etContent;
    private ImageView imgChoiceImg;

    /**
     * Camera output file, created in capturePicture before the camera starts; deleted in
     * onActivityResult if the capture is cancelled.
     */
    private File picFile;
    /**
     * Chosen picture files in preview order; the upload thread receives this same list object, not
     * a copy.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
     */
    private final static int CHOICE_FROM_FILE = 100;
    private final static int TAKE_PHOTO = 200;
    // 用于保存上传成功后返回的附件
    private List<Attachment> attatments = new ArrayList<Attachment>();
    /**
     * Upload cache: lookups use the local file name, inserts use the name from the server reply,
     * so a file is only skipped on resubmit when both names match.
     */
    private TreeMap<String, Attachment> tokens = new TreeMap<String, Attachment>();
	private LinearLayout imgContainerLayout;
	/**
	 * One shared wrap-content layout with a 1px bottom margin for every preview row; stays null if
	 * initWidgets returns early.
	 */
	private LayoutParams params = null;
	
    private ProgressDialogView dialog;
    /**
     * Resolved by name through ResourceIDFinder, so the host app can supply its own layout with
     * this name.
     */
    private String layoutName = "activity_feed_back";
    private Activity activity;
    private KF5RequestQueue mRequestQueue;
    private String fieldContent;
    /**
     * True once message 7 has been sent for the current non-blank text, so each further keystroke
     * does not resend it.
     */
    private boolean isChangedStatu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera started by an earlier instance still writes to the file that it saved.
        if (savedInstanceState != null) {
            picFile = (File) savedInstanceState.getSerializable("picFile");
        }
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        ResourceIDFinder.init(activity);// 初始化资源
        int layoutID = ResourceIDFinder.getResLayoutID(layoutName);
        // A missing layout yields 0; then no queue or widgets are created, which is why onDestroy
        // checks mRequestQueue for null.
        if (layoutID > 0) {
            setContentView(layoutID);
            mRequestQueue = KF5Volley.newRequestQueue(activity);
            // Optional caller-supplied string, forwarded unchanged as custom_fields only when it
            // is non-blank.
            fieldContent = getIntent().getStringExtra("field_content");
            initWidgets();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            Utils.showMessageToast(activity,"名为："+layoutName+"的布局文件不存在!\n亲检查您的代码");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a camera result delivered to a recreated activity still knows which file was
        // written.
        outState.putSerializable("picFile", picFile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mRequestQueue != null){
			mRequestQueue.cancelAll(this);
        }
    }

    /**
     * Each view is found by resource name; the first missing id shows a toast and returns, so
     * every later widget stays null and `params` is never set.
     */
    private void initWidgets() {
		int imgContainerLayoutID = ResourceIDFinder.getResIdID("feed_back_image_layout");
		if (imgContainerLayoutID == 0) {
			Utils.showIDToast(activity,layoutName,"feed_back_image_layout","LinearLayout");
			return;
		}
		// Looked up first because onActivityResult and OnItemListener add and remove preview rows
		// here.
		imgContainerLayout = (LinearLayout) findViewById(imgContainerLayoutID);
		
        int imgBackID = ResourceIDFinder.getResIdID("return_img");
        if (imgBackID == 0) {
			Utils.showIDToast(activity,layoutName,"return_img","ImageView");
            return;
        }
        imgBack = (ImageView) findViewById(imgBackID);
        imgBack.setOnClickListener(this);

        int tvCancelID = ResourceIDFinder.getResIdID("feed_back_cancel");
        if (tvCancelID == 0) {
			Utils.showIDToast(activity,layoutName,"feed_back_cancel","TextView");
            return;
        }
        tvCancel = (TextView) findViewById(tvCancelID);
        tvCancel.setOnClickListener(this);

        int tvSubmitID = ResourceIDFinder.getResIdID("feed_back_submit");
        if (tvSubmitID == 0) {
			Utils.showIDToast(activity,layoutName,"feed_back_submit","TextView");
            return;
        }
        tvSubmit = (TextView) findViewById(tvSubmitID);
        tvSubmit.setOnClickListener(this);
        // Starts disabled; only the text watcher below enables it.
        tvSubmit.setEnabled(false);
        // Only changes the text colour while pressed; returning false lets the click still reach
        // onClick.
        tvSubmit.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tvSubmit.setTextColor(Color.parseColor("#a0a0a0"));
                        break;
                    case MotionEvent.ACTION_UP:
                        tvSubmit.setTextColor(Color.parseColor("#ffffff"));
                        break;
                }
                return false;
            }
        });

        int etContentID = ResourceIDFinder.getResIdID("feed_back_content_et");
        if (etContentID == 0) {
			Utils.showIDToast(activity,layoutName,"feed_back_content_et","EditText");
            return;
        }
        etContent = (EditText) findViewById(etContentID);
        etContent.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Makes the field focusable on the first touch; returning false keeps normal touch
                // handling, such as placing the cursor.
                if (!etContent.hasFocus()) {
                    etContent.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("NewApi")
            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace counts as empty: "  " trims to length 0, so message 8 disables submit
                // and resets the flag.
                if (editable.toString().trim().length() > 0) {
                    if (!isChangedStatu) {
                        // The message is sent once per change from empty to non-blank, because the
                        // flag only resets when the text becomes empty again.
                        handler.sendEmptyMessage(7);
                        isChangedStatu = true;
                    }
                } else {
                    isChangedStatu = false;
                    handler.sendEmptyMessage(8);
                }
            }
        });

        int imgChoiceImgID = ResourceIDFinder.getResIdID("feed_back_choice_img");
        if (imgChoiceImgID == 0) {
			Utils.showIDToast(activity,layoutName,"feed_back_choice_img","ImageView");
            return;
        }
        imgChoiceImg = (ImageView) findViewById(imgChoiceImgID);
        imgChoiceImg.setOnClickListener(this);

        // Fetches the title when none is stored; getParams builds the ticket title from it.
        if (TextUtils.equals(SDKPreference.getTitle(activity), null) || TextUtils.equals(SDKPreference.getTitle(activity), "")) {
            NetCloud.getTitle(activity);
        }
        
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 1;
    }
    
    /**
     * One dialog is reused; if it is already showing, the new text is ignored and the old text
     * stays.
     */
    public void showDialog(String content){
    	if(dialog == null){
    		dialog = new ProgressDialogView(activity);
    	}
    	if(!dialog.isShowing()){
    		dialog.show();
    		dialog.setText(content);
    	}
    }
    
    public void closeDialog(){
    	// Nothing to dismiss before the first showDialog call.
    	if(dialog == null){
    		return;
    	}
    	dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == tvSubmit) {
            // Without a network, message 0 shows a toast and nothing is sent or uploaded.
            if (!Utils.isNetworkUable(activity)) {
                handler.sendEmptyMessage(0);
                return;
            } else {
                // Pictures are uploaded first and the request is sent later by message 3; clearing
                // `attatments` keeps tokens from an earlier attempt out of this one.
                if (files.size() > 0) {
                    showDialog("正在上传附件，请稍后...");
                    attatments.clear();
                    new UploadImageThread(files).start();
                } else {
                    dealContent();
                }
            }
        } else if (v == imgChoiceImg) {
            Utils.hideSoftInput(activity,etContent);
            new ActionSheetDialog(activity)
                    .builder()
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .addSheetItem("相机", ActionSheetDialog.SheetItemColor.Blue,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    // The picker is only opened while fewer than six files are
                                    // listed, which caps `files` at six.
                                    if (files.size() < 6) {	
                                    	capturePicture();
                                    } else {
                                    	Utils.showMessageToast(activity, "文件数不能超过6个");
                                    }
                                }
                            })
                    .addSheetItem("相册", ActionSheetDialog.SheetItemColor.Blue,
                            new OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    if (files.size() < 6) {
                                    	chooseFile();	
                                    } else {
                                    	Utils.showMessageToast(activity, "文件数不能超过6个");
                                    }
                                }
                            }).show();
        }
    }

    /**
     * The request parameters are not read here: getParams runs when the queue builds the body, so
     * it sees the text and tokens as they are then.
     */
    private void dealContent() {
    	try {
    		showDialog("正在提交...");
    		KF5StringRequest kF5StringRequest = new KF5StringRequest(KF5StringRequest.Method.POST, NewSDKInterface.createOrder(activity), new KF5Response.Listener<String>() {
    			
    			@Override
    			public void onResponse(String response) {
    				try {
    					closeDialog();
    					JSONObject jsonObject = new JSONObject(response);
    					// Success means the reply has no "error" key; a reply with that key,
    					// whatever its value, shows its "message" in a box and keeps the form
    					// open.
    					if (!jsonObject.has("error")) {
    						Utils.showMessageToast(activity, getString(ResourceIDFinder.getResStringID("submit_success")));
    						finish();
    					} else {
    						String message = jsonObject.getString("message");
    						new MessageBox(activity)
    						.setTitle("温馨提示")
    						.setMessage(message + "")
    						.setButton1("确定", null)
    						.show();
    					}
    				} catch (JSONException e1) {
    					e1.printStackTrace();
    				}
    			}
    		}, new KF5Response.ErrorListener() {
    			@Override
    			public void onErrorResponse(VolleyError error) {
    			}
    		}) {
    			@Override
    			protected Map<String, String> getParams() throws AuthFailureError {
    				Map<String, String> map = new ArrayMap<String, String>();
    				// Built from the stored title, so it reads empty-titled if NetCloud.getTitle
    				// has not stored one yet.
    				map.put("title", "来自" + SDKPreference.getTitle(activity) + "的工单请求");
    				map.put("content", etContent.getText().toString());
    				// Tokens keep upload order: two uploaded pictures give uploads ["t1","t2"] as
    				// a JSON array string. The list is then cleared so a later request does not
    				// repeat them.
    				if (attatments.size() > 0) {
    					JSONArray jsonArray = new JSONArray();
    					for (int i = 0; i < attatments.size(); i++) {
    						try {
    							jsonArray.put(i, attatments.get(i).getToken());
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
    					}
    					map.put("uploads", jsonArray.toString());
    					attatments.clear();
    				}
    				map.put("appid", SDKPreference.getUserInfo(activity).getAppId());
    				map.put("jwttoken", SDKPreference.getUser(activity).getJwtToken());
    				// Blank or whitespace-only custom fields are left out of the request.
    				if(fieldContent != null && !TextUtils.equals(fieldContent.trim(), "")){
    					map.put("custom_fields", fieldContent);
    				}
    				return map;
    			}
    		};
    		mRequestQueue.add(kF5StringRequest);
    	} catch (Exception e) {
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result adds a file; a cancelled camera shot deletes the empty file
        // that capturePicture created.
        if (resultCode == RESULT_OK) {
            File fPath = null;
            switch (requestCode) {
                case CHOICE_FROM_FILE:
                    if (data != null) {
                    	// The gallery returns a content Uri, so it is first turned into a file
                    	// path. Small files are used as they are, and larger ones are replaced by
                    	// the file ByteArrayUtil.needFile returns.
                    	String path = FilePathUtils.getPath(activity, data.getData());
                        double size = FileSizeUtil.getFileOrFilesSize(path, 1);
                        if (size < 30 * 1024) {
                            fPath = new File(path);
                        } else {
                            fPath = ByteArrayUtil.needFile(path);
                        }
                    }
                    break;
                case TAKE_PHOTO:
                    // The camera wrote to picFile through EXTRA_OUTPUT, so `data` is not read for
                    // this case.
                    double size = FileSizeUtil.getFileOrFilesSize(picFile.getAbsolutePath(), 1);
                    if (size < 30 * 1024) {
                        fPath = picFile;
                    } else {
                        fPath = ByteArrayUtil.needFile(picFile.getAbsolutePath());
                    }
                    break;
            }
            // A file is listed only if it exists on disk, and each listed file gets one preview
            // row.
            if (fPath != null && fPath.exists()) {
            	files.add(fPath);
    			imgContainerLayout.setVisibility(View.VISIBLE);
            	imgContainerLayout.addView(getView(fPath),params);
            }
        } else {
            if (requestCode == TAKE_PHOTO) {
                if (picFile != null) {
                    picFile.delete();
                }
            }
        }
    }

    /**
     * Does the uploads off the main thread, one file at a time, in list order; all UI work goes
     * back through `handler`.
     */
    private class UploadImageThread extends Thread {

        private List<File> files;

        public UploadImageThread(List<File> files) {
            this.files = files;
        }

        @Override
        public void run() {
            super.run();
            for (int i = 0; i < files.size(); i++) {
                // A file whose name is already cached is not uploaded again; its cached attachment
                // is reused in the else branch.
                if (!tokens.containsKey(files.get(i).getName())) {
                    Map<String, File> fileMap = new ArrayMap<String, File>();
                    fileMap.put(files.get(i).getName(), files.get(i));

                    Map<String, String> map = new ArrayMap<String, String>();
                    // Each upload carries the same app id and JWT token that the ticket request
                    // sends.
                    map.put("appid", SDKPreference.getUserInfo(activity).getAppId());
                    map.put("jwttoken", SDKPreference.getUser(activity).getJwtToken());
                    try {
                        String values = HttpUpload.post(NewSDKInterface.uploadAttachment(activity), fileMap, map);
                        if (values != null && values.length() < 1) {
                            return;
                        } else {
                            try {
                                JSONObject object = new JSONObject(values);
                                if (object != null) {
                                    // An error code of 0 means the upload was accepted and the
                                    // reply's "datas" array holds the created attachments.
                                    int resultCode = EntityBuilder.safeInt(object, "error");
                                    if (resultCode == 0) {
                                        JSONArray jsonArray = object.getJSONArray("datas");
                                        if (jsonArray == null) {
                                            continue;
                                        }
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            JSONObject obj = jsonArray.getJSONObject(j);
                                            Attachment attachment = KFSDKEntityBuilder.buildAttachment(obj);
                                            attatments.add(attachment);
                                            if (tokens.containsKey(attachment.getName())) {
                                                tokens.remove(attachment.getName());
                                            }
                                            tokens.put(attachment.getName(), attachment);
                                        }
                                        // Submission starts only after the last index succeeds:
                                        // with three files, message 3 is sent at i == 2, so a
                                        // failure on an earlier file means no ticket.
                                        if (i == files.size() - 1) {
                                            handler.sendEmptyMessage(3);
                                        }
                                    } else {
                                        // A non-zero error sends the raw reply for message 5 to
                                        // show and stops the loop, leaving later files unuploaded
                                        // and no ticket sent.
                                        Message message = new Message();
                                        message.what = 5;
                                        message.obj = values;
                                        handler.sendMessage(message);
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The cached attachment goes into this submission's list, as a fresh upload
                    // would.
                    attatments.add(tokens.get(files.get(i).getName()));
                    if (i == files.size() - 1) {
                        handler.sendEmptyMessage(3);
                    }
                }
            }
        	closeDialog();
        }

    }

    /**
     * Created in a field initializer, so it is bound to the main thread's looper. Codes: 0 no
     * network, 3 send the ticket, 5 show a server error, 7 and 8 enable and disable submit.
     */
    private Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Utils.showMessageToast(activity, "网络未连接，请检查网络");
                    break;
                case 3:
                    dealContent();
                    break;
                case 5:
                	try {
                		JSONObject jsonObject = new JSONObject((String)msg.obj);
						new MessageBox(activity)
								.setTitle("温馨提示")
								.setMessage(jsonObject.getString("message"))
								.setButton1("确定", null)
								.show();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
                    break;
                case 7:
                    tvSubmit.setTextColor(Color.parseColor("#ffffff"));
                    tvSubmit.setEnabled(true);
                    break;
                case 8:
                    tvSubmit.setTextColor(Color.parseColor("#a0a0a0"));
                    tvSubmit.setEnabled(false);
                    break;
            }
        }
    };
    
	/**
	 * Builds one preview row showing the file name; its "scan" view removes that row and file
	 * through OnItemListener.
	 */
	public View getView(File file){
    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(ResourceIDFinder.getResLayoutID("upload_attach_item"), null);
    	TextView name = (TextView) view.findViewById(ResourceIDFinder.getResIdID("value"));
    	ImageView type = (ImageView) view.findViewById(ResourceIDFinder.getResIdID("type_icon"));
    	TextView scan = (TextView) view.findViewById(ResourceIDFinder.getResIdID("scan"));
    	name.setText(file.getName());
    	scan.setOnClickListener(new OnItemListener(file,view));
		return view;
    }

    public class OnItemListener implements OnClickListener{
    	
    	private File file;
    	private View view;
    	
    	public OnItemListener(File file,View view){
			this.file = file;
    		this.view = view;
    	}

		@Override
		public void onClick(View v) {
			// Removes both the row and its file, and hides the container once the last file is
			// gone; `tokens` keeps any cached upload for that name.
			imgContainerLayout.removeView(view);
			files.remove(file);
			if(files.size() == 0){
				imgContainerLayout.setVisibility(View.GONE);
			}
		}
    }
    
	/**
	 * Uses a random name in the external storage root and creates the file first, so the cancel
	 * path in onActivityResult has a file to delete.
	 */
	public void capturePicture() {
		// 获取SD卡的路径
		picFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + UUID.randomUUID() + ".jpg");
		try {
			if (!picFile.exists()) {
				picFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		// 调用照相机
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full picture to picFile.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
		startActivityForResult(intent, TAKE_PHOTO);
	}

	/**
	 * Asks any app that can supply content to return one image; the result arrives as
	 * CHOICE_FROM_FILE.
	 */
	public void chooseFile() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, CHOICE_FROM_FILE);
	}
}
