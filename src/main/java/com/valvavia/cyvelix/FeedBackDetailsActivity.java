/*
 * Shows the comment thread of one ticket, whose id comes from the launching intent's "id" extra,
 * and lets the user post replies with up to six picture attachments. onCreate inflates the layout
 * by resource name, and initWidgets binds each view in turn; when every view is found it calls
 * sendRequest, which fills list, the list that also backs the adapter. Sending text alone calls
 * dealContent at once. Sending with pictures starts UploadImageThread, which uploads each file off
 * the main thread, stores the returned tokens in attachments and tokens, and posts message 3 so
 * that the handler calls dealContent on the main thread. Each reply appears at once with SENDING
 * status, and a long press on a FAILED reply offers to resend it.
 */
package com.valvavia.cyvelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kf5.support.async.http.volley.AuthFailureError;
import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response.ErrorListener;
import com.kf5.support.async.http.volley.KF5Response.Listener;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.kf5.support.async.http.volley.toolbox.KF5StringRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.kf5.support.imageloader.core.KF5ImageLoader;
import com.kf5.support.imageloader.core.listener.PauseOnScrollListener;
import com.cyvelix.adapter.FeedBackDetailAdapter;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.Attachment;
import com.cyvelix.model.Comment;
import com.cyvelix.model.MessageStatu;
import com.cyvelix.model.Requester;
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
import com.cyvelix.view.ActionSheetDialog.SheetItemColor;
import com.cyvelix.view.MessageBox;
import com.cyvelix.view.MessageBox.onClickListener;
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

@SuppressLint("NewApi") 
public class FeedBackDetailsActivity extends Activity implements OnClickListener {

	private ImageView imgBack;
	private ListView listview;
	private FeedBackDetailAdapter adapter;
	/**
	 * Comments shown in the list view; the adapter holds this same list, so appending to it and
	 * calling notifyDataSetChanged is enough to show new rows.
	 */
	private List<Comment> list;
	private EditText etContent;
	private TextView tvSubmit;
	private ImageView imgChiceImg;
	/**
	 * Camera output file of the latest capture; onActivityResult reads it, and it is saved across
	 * activity recreation.
	 */
	private File picFile;
	/**
	 * Request codes that tell gallery results from camera results in onActivityResult.
	 */
	private final static int CHOICE_FROM_FILE = 100;
	private final static int TAKE_PHOTO = 200;
	/**
	 * Pictures chosen for the next reply, in the order they were added, each with a thumbnail in
	 * imageContainerLayout; the selection sheet refuses to add a seventh.
	 */
	private List<File> files = new ArrayList<File>();
	/**
	 * Upload results for the reply being sent; UploadImageThread adds to it and dealContent copies
	 * and empties it.
	 */
	private List<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * Upload results keyed by file name, so a file whose name is already a key is not uploaded
	 * again and its stored token is reused.
	 */
	private Map<String, Attachment> tokens = new TreeMap<String, Attachment>();
	private ProgressDialogView dialog;
	/**
	 * Layout name that is shown only in the toasts about missing view ids.
	 */
	private String layoutName = "activity_feed_back_details";
	private LinearLayout imageContainerLayout, imageLayout;
	private ImageView selectImg, backToContentImg;
	private RelativeLayout contentLayout;
	private Activity activity;
	private KF5RequestQueue mRequestQueue;
	private TextView tvReplace;
	private RelativeLayout sendLayout;
	private KF5ImageLoader imageLoader;
	private int next_page;
	private int count;
	private int previous_page;
	private ProgressBar progressbar;
	private LinearLayout footer;
	private TextView tvDetail;
	/**
	 * Running upload, checked in onClick so a second tap while it runs is ignored.
	 */
	private UploadImageThread uploadThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A camera started by an earlier instance still writes to the file that it saved.
		if (savedInstanceState != null) {
			picFile = (File) savedInstanceState.getSerializable("picFile");
		}
		// Must come before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = this;
		// Must run before any ResourceIDFinder lookup, since every view and layout here is
		// resolved by resource name.
		ResourceIDFinder.init(activity);
		int layoutID = ResourceIDFinder.getResLayoutID("activity_feed_back_details");
		// When the layout is not found, no request queue, image loader or views are set up, and
		// only a toast is shown.
		if (layoutID > 0) {
			setContentView(layoutID);
			mRequestQueue = KF5Volley.newRequestQueue(activity);
			imageLoader = KF5ImageLoader.getInstance();
			initWidgets();
		} else {
			Utils.showMessageToast(activity, "名为：activity_feed_back_details的布局文件不存在!\n" + "亲检查您的代码");
		}
	}

	/**
	 * Binds views in a fixed order; at the first id that resolves to 0 it shows a toast and
	 * returns, so later fields stay null and the thread is never loaded.
	 */
	private void initWidgets() {
		int etContentID = ResourceIDFinder.getResIdID("activity_feed_back_content");
		if (etContentID != 0) {
			etContent = (EditText) findViewById(etContentID);
			// On the first touch while the field is unfocused, this makes it focusable in touch
			// mode; returning false lets the EditText still handle the touch itself.
			etContent.setOnTouchListener(new OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!etContent.hasFocus()) {
						etContent.setFocusableInTouchMode(true);
					}
					return false;
				}
			});
		} else {
			Utils.showIDToast(activity, layoutName, "activity_feed_back_content", "EditText");
			return;
		}

		int sendLayoutID = ResourceIDFinder.getResIdID("send_layout");
		if (sendLayoutID != 0) {
			sendLayout = (RelativeLayout) findViewById(sendLayoutID);
		} else {
			Utils.showIDToast(activity, layoutName, "send_layout", "RelativeLayout");
			return;
		}

		int imgBackId = ResourceIDFinder.getResIdID("return_img");
		if (imgBackId != 0) {
			imgBack = (ImageView) findViewById(imgBackId);
			imgBack.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "return_img", "ImageView");
			return;
		}

		int imgChoiceImgID = ResourceIDFinder.getResIdID("activity_feed_back_choice_img");
		if (imgChoiceImgID != 0) {
			imgChiceImg = (ImageView) findViewById(imgChoiceImgID);
			imgChiceImg.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "activity_feed_back_choice_img", "ImageView");
			return;
		}

		int listviewID = ResourceIDFinder.getResIdID("activity_feed_back_details_listview");
		if (listviewID != 0) {
			listview = (ListView) findViewById(listviewID);
			// PauseOnScrollListener pauses image loading while the list is scrolled or flung, and
			// forwards to the wrapped listener, which hides the keyboard on every scroll state
			// change.
			listview.setOnScrollListener(new PauseOnScrollListener(imageLoader,
	                true, true, new OnScrollListener() {
	                    @Override
	                    public void onScrollStateChanged(AbsListView view, int scrollState) {
	                    	Utils.hideSoftInput(activity, etContent);
	                    }

	                    @Override
	                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	                    }
	                }));
			// A long press offers a resend only for comments marked FAILED, and returns true in
			// every case so the press is consumed.
			listview.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					final Comment comment = adapter.getItem(position);
					if (comment.getMessageStatu() == MessageStatu.FAILED){
						new MessageBox(activity).setTitle("温馨提示")
				                .setMessage("是否重新发送?")
				                .setButton1("取消", null)
				                .setButton2("确定", new onClickListener() {

									@Override
									public void onClick(MessageBox msgbox) {
										msgbox.dismiss();
										// The resend posts the same fields as dealContent, rebuilt
										// from the comment's own content and the tokens on its
										// attachments.
										KF5StringRequest kF5StringRequest = new KF5StringRequest(KF5StringRequest.Method.POST, NewSDKInterface.replyOrder(activity), new Listener<String>() {

											@Override
											public void onResponse(String response) {
												files.clear();
												imageContainerLayout.removeAllViews();
												// Success is judged by whether the reply text
												// contains the substring "error" anywhere.
												if (!response.contains("error")){
													comment.setMessageStatu(MessageStatu.SUCCESS);
												} else {
													comment.setMessageStatu(MessageStatu.FAILED);
												}
												adapter.notifyDataSetChanged();
											}
										}, new ErrorListener() {

											@Override
											public void onErrorResponse(VolleyError error) {
												comment.setMessageStatu(MessageStatu.FAILED);
												adapter.notifyDataSetChanged();
											}
										}){

											// The request queue calls getParams when it builds the
											// POST body; "uploads" is a JSON array of attachment
											// tokens, for example ["t1","t2"] for two attachments,
											// and is sent only when there are any.
											@Override
											protected Map<String, String> getParams()
													throws AuthFailureError {
												Map<String, String> map = new ArrayMap<String, String>();
												map.put("content", comment.getContent());
												List<Attachment> attachments = comment.getList();
												if (attachments.size() > 0){
													JSONArray jsonArray = new JSONArray();
													if (attachments != null) {
														int len = attachments.size();
														for (int i = 0; i < len; i++) {
															try {
																jsonArray.put(i, attachments.get(i).getToken());
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}
													map.put("uploads", jsonArray.toString());
												}
												map.put("ticket_id", getIntent().getStringExtra("id"));
												map.put("appid", SDKPreference.getUserInfo(activity).getAppId());
												map.put("jwttoken", SDKPreference.getUser(activity).getJwtToken());
												return map;
											}
										};
										mRequestQueue.add(kF5StringRequest);
										// The callbacks run after the request completes, so this
										// SENDING mark is later replaced by SUCCESS or FAILED.
										comment.setMessageStatu(MessageStatu.SENDING);
										adapter.notifyDataSetChanged();
									}
				                }).show();
					}
					return true;
				}
			});
		} else {
			Utils.showIDToast(activity, layoutName, "activity_feed_back_details_listview", "ListView");
			return;
		}

		// The list and adapter are created only once the list view exists; the footer is added
		// before setAdapter, which older ListView versions require.
		list = new ArrayList<Comment>();
		adapter = new FeedBackDetailAdapter(activity, list, imageLoader);
		listview.addFooterView(getFooterView());
		listview.setAdapter(adapter);

		int tvSubmitID = ResourceIDFinder
				.getResIdID("activity_feed_back_submit");
		if (tvSubmitID != 0) {
			tvSubmit = (TextView) findViewById(tvSubmitID);
			tvSubmit.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "activity_feed_back_submit", "TextView");
			return;
		}

		int imageContainerLayoutID = ResourceIDFinder
				.getResIdID("image_container_layout");
		if (imageContainerLayoutID != 0) {
			imageContainerLayout = (LinearLayout) findViewById(imageContainerLayoutID);
			imageContainerLayout.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "image_container_layout", "LinearLayout");
			return;
		}

		int imageLayoutID = ResourceIDFinder.getResIdID("image_layout");
		if (imageLayoutID != 0) {
			imageLayout = (LinearLayout) findViewById(imageLayoutID);
			imageLayout.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "image_layout", "LinearLayout");
			return;
		}

		int selectImgID = ResourceIDFinder
				.getResIdID("activity_feed_back_select_img");
		if (selectImgID != 0) {
			selectImg = (ImageView) findViewById(selectImgID);
			selectImg.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "activity_feed_back_select_img", "ImageView");
			return;
		}

		int backToContentImgID = ResourceIDFinder
				.getResIdID("activity_feed_back_back_img");
		if (backToContentImgID != 0) {
			backToContentImg = (ImageView) findViewById(backToContentImgID);
			backToContentImg.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "activity_feed_back_back_img", "ImageView");
			return;
		}

		int contenLayoutID = ResourceIDFinder.getResIdID("send_content_layout");
		if (contenLayoutID != 0) {
			contentLayout = (RelativeLayout) findViewById(contenLayoutID);
		} else {
			Utils.showIDToast(activity, layoutName, "send_content_layout", "RelativeLayout");
			return;
		}

		int tvReplaceID = ResourceIDFinder
				.getResIdID("activity_feed_back_replace_tv");
		if (tvReplaceID != 0) {
			tvReplace = (TextView) findViewById(tvReplaceID);
		} else {
			Utils.showIDToast(activity, layoutName, "activity_feed_back_replace_tv", "TextView");
			return;
		}
		
		int tvDetailID = ResourceIDFinder.getResIdID("message_detail");
		if (tvDetailID != 0){
			tvDetail = (TextView) findViewById(tvDetailID);
			if (tvDetail != null)
				tvDetail.setOnClickListener(this);
		} else {
			Utils.showIDToast(activity, layoutName, "message_detail", "TextView");
			return;
		}
		// Reached only when every view has been bound, so the response handlers can use tvReplace,
		// sendLayout and listview.
		sendRequest();
	}

	/**
	 * Inflates the loading footer with no parent and keeps it and its progress bar in fields; its
	 * padding is set to zero.
	 */
	private View getFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = (LinearLayout) inflater.inflate(ResourceIDFinder.getResLayoutID("listview_footerview_bar"), null);
		progressbar = (ProgressBar) footer.findViewById(ResourceIDFinder.getResIdID("footer_progressBar"));
		footer.setPadding(0, 0, 0, 0);
		return footer;
	}

	/**
	 * Loads the ticket's comments with a GET that carries the ticket id, appid and jwttoken, and
	 * shows a progress dialog until the response or an error arrives.
	 */
	private void sendRequest() {
		showDialog("正在加载...");
		String url = NewSDKInterface.getOrderReplyDetail(
				getIntent().getStringExtra("id"), activity)
				+ "&"
				+ "appid"
				+ "="
				+ SDKPreference.getUserInfo(activity).getAppId()
				+ "&"
				+ "jwttoken"
				+ "=" + SDKPreference.getUser(activity).getJwtToken();
		KF5JsonObjectRequest jr = new KF5JsonObjectRequest(KF5JsonObjectRequest.Method.GET, url, "",
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						closeDialog();
						try {
							// A response holding an "error" key is not parsed; its "message" is
							// shown in a dialog.
							if (!jsonObject.has("error")) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("comments");
								// Comments are appended in the order the server returns them, then
								// the list jumps to the last one; with 12 comments that is index
								// 11.
								if (jsonArray != null) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object = jsonArray
												.getJSONObject(i);
										Comment comment = KFSDKEntityBuilder
												.buildComment(object);
										list.add(comment);
									}
									Requester requester = KFSDKEntityBuilder
											.buildRequest(KFSDKEntityBuilder
													.safeObject(jsonObject,
															"request"));
									// When the request's status equals the closed status text, the
									// reply bar is hidden and the replacement text is shown, so no
									// reply can be typed.
									if (TextUtils.equals(requester.getStatus(),
											"已关闭")) {
										tvReplace.setVisibility(View.VISIBLE);
										sendLayout.setVisibility(View.GONE);
									}
									adapter.notifyDataSetChanged();
									listview.setSelection(list.size() - 1);
								}
								next_page = KFSDKEntityBuilder.safeInt(jsonObject, "next_page");
								count = KFSDKEntityBuilder.safeInt(jsonObject, "count");
								previous_page = KFSDKEntityBuilder.safeInt(jsonObject, "previous_page");
							} else {
								String message = KFSDKEntityBuilder.safeGet(jsonObject, "message");
								new MessageBox(activity).setTitle("温馨提示")
					                .setMessage(""+message)
					                .setButton1("确定", null)
					                .show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error only the dialog closes; the list stays empty.
						closeDialog();
					}
				});
		// The tag lets onDestroy cancel this load through cancelAll(this).
		jr.setTag(this);
		mRequestQueue.add(jr);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate, so a camera result that arrives after recreation
		// still finds its file.
		outState.putSerializable("picFile", picFile);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRequestQueue != null) {
			// Cancels requests tagged with this activity, which is the load queued in sendRequest.
			mRequestQueue.cancelAll(this);
		}
	}

	/**
	 * Creates one dialog lazily and reuses it; if it is already showing, the text is left
	 * unchanged.
	 */
	public void showDialog(String content) {
		if (dialog == null) {
			dialog = new ProgressDialogView(activity);
		}
		if (!dialog.isShowing()) {
			dialog.show();
			dialog.setText(content);
		}
	}

	/**
	 * Does nothing when no dialog has been created yet.
	 */
	public void closeDialog() {
		if (dialog == null)
			return;
		dialog.dismiss();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		// Dispatches by comparing the clicked view with each stored field.
		if (v == imgBack) {
			finish();
		} else if (v == tvSubmit) {
			// The first check is true only for null text; the trimmed check rejects
			// whitespace-only input such as "   ".
			if (TextUtils.equals(etContent.getText().toString(), null)
					|| TextUtils.equals(etContent.getText().toString().trim(),
							"")) {
				Utils.showMessageToast(activity, "请输入内容...");
			} else {
				// When offline, message 0 shows the network toast, and the handler also rebinds
				// the image button.
				if (!Utils.isNetworkUable(activity)) {
					handler.sendEmptyMessage(0);
					return;
				}
				if (files.size() > 0) {
					// A second tap while the pictures upload, or before message 3 sends their
					// reply, starts no second upload.
					if (uploadThread != null && uploadThread.isAlive() || handler.hasMessages(3)) {
						return;
					}
					// Cleared so that only tokens from this upload reach dealContent.
					attachments.clear();
					// The thread gets its own copy of files; the image button is unhooked until
					// the handler receives any message, which rebinds it.
					uploadThread = new UploadImageThread(new ArrayList<File>(files));
					uploadThread.start();
					imgChiceImg.setOnClickListener(null);
				} else {
					dealContent();
				}
			}
		} else if (v == imgChiceImg) {
			// Hides the keyboard and swaps the text area for the image area.
			Utils.hideSoftInput(activity, etContent);
			imageLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		} else if (v == selectImg) {
			new ActionSheetDialog(activity).builder().setCancelable(true)
					.setCanceledOnTouchOutside(true)
					.addSheetItem("相机", SheetItemColor.Blue, new OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							// With six files already chosen, both camera and album show the limit
							// toast instead of opening a picker.
							if (files.size() < 6) {
								capturePicture();
							} else {
								Utils.showMessageToast(activity,
										"文件数不能超过6个");
							}
						}
					}).addSheetItem("相册", SheetItemColor.Blue, new OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							if (files.size() < 6) {
								chooseFile();
							} else {
								Utils.showMessageToast(activity,
										"文件数不能超过6个");
							}
						}
					}).show();
		} else if (v == backToContentImg) {
			// Swaps back from the image area to the text area.
			imageLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		} else if (v == tvDetail){
			// Opens the attributes screen, passing the same ticket id under the key "ticket_id".
			Intent intent = new Intent();
			intent.setClass(activity, OrderAttributeActivity.class);
			intent.putExtra("ticket_id", getIntent().getStringExtra("id"));
			startActivity(intent);
		}
	}

	@SuppressWarnings("deprecation")
	private View getItemImageView(String path) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(ResourceIDFinder.getResLayoutID("item_imageview"), null, false);
		ImageView imageView = (ImageView) layout.findViewById(ResourceIDFinder.getResIdID("item_imageview"));
		KF5ImageLoader.getInstance().displayImage("file://"+path, imageView);
		imageView.setOnClickListener(new ImageClickListener(layout, path));
		return layout;
	}

	/**
	 * Holds one thumbnail layout and its path; confirming removes that view and the first entry of
	 * files whose path equals it, since File equality compares paths.
	 */
	private class ImageClickListener implements OnClickListener {

		private View view;
		private String path;

		public ImageClickListener(View view, String path) {
			this.view = view;
			this.path = path;
		}

		@Override
		public void onClick(View v) {
			new MessageBox(activity).setTitle("温馨提示").setMessage("是否删除当前文件？")
					.setButton1("取消", null)
					.setButton2("确定", new onClickListener() {

						@Override
						public void onClick(MessageBox msgbox) {
							msgbox.dismiss();
							imageContainerLayout.removeView(view);
							files.remove(new File(path));
						}
					}).show();
		}
	}

	/**
	 * Queues the POST for the typed text plus the tokens gathered by the upload, then appends a
	 * local copy of the comment to the list.
	 */
	private void dealContent() {
		try {
			final String content = etContent.getText().toString();
			final Comment comment = new Comment();
			// The tokens are taken now, so a retry that rebuilds the body still sends them, and
			// the field is left empty for the next send.
			final List<Attachment> uploads = new ArrayList<Attachment>(attachments);
			attachments.clear();
			KF5StringRequest kF5StringRequest = new KF5StringRequest(KF5StringRequest.Method.POST, NewSDKInterface.replyOrder(activity), new Listener<String>() {

				@Override
				public void onResponse(String response) {
					// The reply is matched to the comment appended below when the request was
					// queued.
					imageContainerLayout.removeAllViews();
					files.clear();
					if (!response.contains("error")){
						comment.setMessageStatu(MessageStatu.SUCCESS);
					} else {
						comment.setMessageStatu(MessageStatu.FAILED);
					}
					adapter.notifyDataSetChanged();
				}
			}, new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					imageContainerLayout.removeAllViews();
					files.clear();
					comment.setMessageStatu(MessageStatu.FAILED);
					adapter.notifyDataSetChanged();
				}
			}){

				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> map = new ArrayMap<String, String>();
					map.put("content", content);
					if (uploads.size() > 0){
						JSONArray jsonArray = new JSONArray();
						for (int i = 0; i < uploads.size(); i++){
							try {
								jsonArray.put(i, uploads.get(i).getToken());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						map.put("uploads", jsonArray.toString());
					}
					map.put("ticket_id", getIntent().getStringExtra("id"));
					map.put("appid", SDKPreference.getUserInfo(activity).getAppId());
					map.put("jwttoken", SDKPreference.getUser(activity).getJwtToken());
					return map;
				}
			};
			mRequestQueue.add(kF5StringRequest);
			// The comment is shown at once with SENDING status; the queued request later sets it
			// to SUCCESS or FAILED by checking whether the reply text contains "error", and to
			// FAILED when no reply arrives.
			comment.setContent(etContent.getText().toString());
			comment.setAuthor_name(SDKPreference.getUser(activity).getName());
			comment.setCreated_at(Utils.getAllTimeSecond(System
					.currentTimeMillis()));
			comment.setMessageStatu(MessageStatu.SENDING);
			// The local comment's attachments point at the chosen files on disk, and each takes
			// its token from tokens by file name, so a later long-press resend can send them.
			List<Attachment> attachments = new ArrayList<Attachment>();
			for (int i = 0; i < files.size(); i++) {
				Attachment attachment = new Attachment();
				attachment.setContent_url(files.get(i).getAbsolutePath());
				attachment.setName(files.get(i).getName());
				if (tokens.containsKey(files.get(i).getName())) {
					attachment.setToken(tokens.get(files.get(i).getName())
							.getToken());
				}
				attachments.add(attachment);
			}
			comment.setList(attachments);
			list.add(comment);
			// Scrolls to the new comment; with 5 comments already shown, the new one is index 5.
			listview.setSelection(list.size() - 1);
			etContent.setText("");
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are handled in the else branch.
		if (resultCode == RESULT_OK) {
			File fPath = null;
			switch (requestCode) {
			case CHOICE_FROM_FILE:
				if (data != null) {
					// The returned gallery URI is resolved to a file path before its size is
					// measured.
					String picPath = FilePathUtils.getPath(activity, data.getData());
					// Files whose measured size, with unit flag 1, is under 30 * 1024 (30720) are
					// used as they are; larger ones are replaced by the file
					// ByteArrayUtil.needFile returns for the path.
					double fileSize = FileSizeUtil.getFileOrFilesSize(picPath, 1);
					if (fileSize < 30 * 1024) {
						fPath = new File(picPath);
					} else {
						fPath = ByteArrayUtil.needFile(picPath);
					}
				}
				break;
			case TAKE_PHOTO:
				double fileSize = FileSizeUtil.getFileOrFilesSize(picFile.getAbsolutePath(), 1);
				if (fileSize < 30 * 1024) {
					fPath = picFile;
				} else {
					fPath = ByteArrayUtil.needFile(picFile.getAbsolutePath());
				}
				break;
			default:
				break;
			}
			// Only a file that exists is added to files and gets a thumbnail.
			if (fPath != null && fPath.exists()) {
				files.add(fPath);
				imageContainerLayout.addView(getItemImageView(fPath.getAbsolutePath()));
			}
		} else {
			// A cancelled or failed capture deletes the empty file that capturePicture created
			// beforehand.
			if (requestCode == TAKE_PHOTO && picFile != null){
				picFile.delete();
			}
		}
	}

	/**
	 * Uploads the chosen files one at a time off the main thread; each returned attachment goes
	 * into both attachments and tokens, and the handler is told the outcome.
	 */
	private class UploadImageThread extends Thread {

		/**
		 * This is a copy of the activity's files list taken at send, so thumbnails removed or
		 * files cleared during the upload do not change what this loop iterates over.
		 */
		private List<File> files;

		public UploadImageThread(List<File> files) {
			this.files = files;
		}

		@SuppressLint("NewApi")
		public void run() {
			super.run();
			for (int i = 0; i < files.size(); i++) {
				// A file whose name is not yet in tokens is uploaded with the appid and jwttoken
				// as form fields.
				if (!tokens.containsKey(files.get(i).getName())) {
					Map<String, File> fileMap = new ArrayMap<String, File>();
					fileMap.put(files.get(i).getName(), files.get(i));
					Map<String, String> map = new ArrayMap<String, String>();
					map.put("appid", SDKPreference.getUserInfo(activity).getAppId());
					map.put("jwttoken", SDKPreference.getUser(activity).getJwtToken());
					try {
						
						String values = HttpUpload
								.post(NewSDKInterface
										.uploadAttachment(
												activity),
										fileMap, map);
						// An empty reply ends the loop at once.
						if (values.length() >= 1) {
							try {
								JSONObject object = new JSONObject(values);
								if (object != null) {
									// An "error" value of 0 means success; its "datas" array holds
									// the attachments built from the reply.
									int resultCode = EntityBuilder.safeInt(
											object, "error");
									if (resultCode == 0) {
										JSONArray jsonArray = object.getJSONArray("datas");
										if (jsonArray != null) {
											for (int j = 0; j < jsonArray
													.length(); j++) {
												JSONObject obj = jsonArray
														.getJSONObject(j);
												Attachment attachment = KFSDKEntityBuilder.buildAttachment(obj);
												attachments.add(attachment);
												// Any earlier entry for the same name is replaced,
												// so tokens keeps the latest token for each name.
												if (tokens.containsKey(attachment.getName()))
													tokens.remove(attachment.getName());
												tokens.put(
														attachment.getName(),
														attachment);
											}
											// 3: all files uploaded, send the reply
											if (i == (files.size() - 1))
												handler.sendEmptyMessage(3);
										}
									} else {
										// 5: upload rejected by the server
										Message message = new Message(); 
										message.what = 5; 
										message.obj = values;
										handler.sendMessage(message);
										break;
									}
								}
							} catch (JSONException e) {
							}
						} else {
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
						// 0: the upload failed on the network, so the reply is not sent
						handler.sendEmptyMessage(0);
						break;
					}
				} else {
					// A file uploaded earlier reuses its stored attachment; if it is the last
					// file, the reply is sent right away.
					attachments.add(tokens.get(files.get(i).getName()));
					if (i == (files.size() - 1))
						handler.sendEmptyMessage(3);
				}
			}
		}
	}

	/**
	 * Creates an empty jpg with a random UUID name in the root of external storage, saves it in
	 * picFile, and asks the camera to write the photo there.
	 */
	public void capturePicture() {
		picFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UUID.randomUUID() + ".jpg");
		try {
			if (!picFile.exists()){
				picFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT is where the camera writes the full-size image; onActivityResult then
		// reads picFile instead of the returned data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
		startActivityForResult(intent, TAKE_PHOTO);
	}

	/**
	 * Opens a picker limited to images; the result arrives under CHOICE_FROM_FILE.
	 */
	public void chooseFile() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, CHOICE_FROM_FILE);
	}

	/**
	 * Created in a field initializer, so its messages run on the main thread, where the upload
	 * thread's results can safely touch views and call dealContent.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			// Every message first rebinds the image button that onClick unhooked when the upload
			// started.
			imgChiceImg.setOnClickListener(FeedBackDetailsActivity.this);
			switch (msg.what) {
			case 2:
				Utils.showMessageToast(activity, getString(ResourceIDFinder.getResStringID("upload_success")));
				break;
			case 3:
				dealContent();
				break;
			// Shows the "message" field of the upload reply that the server rejected.
			case 5:
				try {
					JSONObject jb = new JSONObject((String) msg.obj);
					new MessageBox(activity).setTitle("温馨提示").setMessage(jb.getString("message"))
					.setButton1("确定", null).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 0:
				Utils.showMessageToast(activity, "网络未连接，请检查网络");
				break;
			default:
				break;
			}
		}
	};
}
