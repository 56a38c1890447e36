/*
 * Lists the document forums of one help-center category, or of all categories when no "id" extra
 * is passed, with the same keyword search as the top-level help screen. onCreate resolves the
 * shared layout by name and creates the request queue. It then wires the views, and initData binds
 * the adapter and queues the forum request. sendRequest refills the shared listItem from the JSON
 * array under the given key. The isSearch flag, set by a search, sends row taps either to the
 * child forum page or to the document detail page.
 */
package com.valvavia.cyvelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kf5.support.async.http.volley.KF5RequestQueue;
import com.kf5.support.async.http.volley.KF5Response;
import com.kf5.support.async.http.volley.VolleyError;
import com.kf5.support.async.http.volley.toolbox.KF5JsonObjectRequest;
import com.kf5.support.async.http.volley.toolbox.KF5Volley;
import com.cyvelix.adapter.HelpCenterAdapter;
import com.cyvelix.internet.NewSDKInterface;
import com.cyvelix.model.HelpCenterItem;
import com.cyvelix.model.service.KFSDKEntityBuilder;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.SDKPreference;
import com.cyvelix.utils.Utils;
import com.cyvelix.view.MessageBox;
import com.cyvelix.view.ProgressDialogView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 帮助中心文档分类页面
 */
public class HelpCenterTypeActivity extends Activity implements View.OnClickListener{
	private ListView listview;
	private TextView tvConnectUs;
	private ImageView imgBack;
	private LinearLayout reminderLayout;
	private RelativeLayout searchContentLayout;
	private ImageView imgDeleteContent;
	private EditText etSearchContent;
	private HelpCenterAdapter adapter;
	private TextView tvTitle;
	/**
	 * Handed to the adapter in initData; sendRequest clears and refills this same list before
	 * notifyDataSetChanged.
	 */
	private List<HelpCenterItem> listItem = new ArrayList<HelpCenterItem>();
	private ProgressDialogView dialog;
	private KF5RequestQueue mRequestQueue;
	/**
	 * Same layout as HelpCenterActivity, so both screens look up the same view IDs.
	 */
	private static final String layoutName = "activity_help_center";
	/**
	 * Set by searchContent and never cleared here; it decides where a row tap leads.
	 */
	private boolean isSearch=false;// 判断是否是搜索到的列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = this;
		ResourceIDFinder.init(activity);
		int layoutID = ResourceIDFinder.getResLayoutID(layoutName);
		// When this is 0, only a toast appears and no queue, views or request are set up.
		if (layoutID > 0) {
			setContentView(layoutID);
			mRequestQueue = KF5Volley.newRequestQueue(activity); 
			initWidgets();
			// On this screen the first request is sent from initData, not from initWidgets.
			initData();
			// 设置输入的时候不顶起软键盘
			this.getWindow().setSoftInputMode(
	              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			Utils.showMessageToast(activity, "名为：" + layoutName + "的布局文件不存在!\n亲检查您的代码");
		}

	}
	
	/**
	 * Assigned in onCreate and used as the Context throughout.
	 */
	private Activity activity;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRequestQueue != null) {
			// Cancels requests tagged with this activity, then stops the queue.
			mRequestQueue.cancelAll(this);
			mRequestQueue.stop();
		}
	}
	
	/**
	 * Resolves each view by name in order. A missing ID shows a toast and returns early, leaving
	 * later fields null and the title unset.
	 */
	private void initWidgets() {
		String idName = "search_content_edittext";
		int etSearchContentID = ResourceIDFinder.getResIdID(idName);
		if(etSearchContentID==0){
			Utils.showIDToast(activity, layoutName, idName, "EditText");
			return;
		}
		etSearchContent=(EditText)(findViewById(etSearchContentID));
		etSearchContent.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only Enter, on its key-down, searches. Blank input is cleared and a prompt toast is
				// shown instead of sending a request.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){//"回车"
					if(TextUtils.equals(etSearchContent.getText().toString().trim(), null)||TextUtils.equals(etSearchContent.getText().toString().trim(), "")){
						etSearchContent.setText("");
						Utils.showMessageToast(activity, "请输入搜索内容...");
					}else{
						//隐藏软键盘
						Utils.hideSoftInput(activity, etSearchContent);
						searchContent();
					}
				}
				// Returning false leaves the key event to the EditText's own handling.
				return false;
			}
		});
		
		idName = "help_center_listview";
		int listViewID = ResourceIDFinder.getResIdID(idName);
		if (listViewID == 0) {
			Utils.showIDToast(activity, layoutName, idName, "ListView");
			return;
		}
		listview = (ListView) findViewById(listViewID);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// Any scroll state change hides the soft keyboard.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//滑动隐藏软键盘
				Utils.hideSoftInput(activity, etSearchContent);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
		
		idName = "help_center_connect_us";
		int tvConnectUsID = ResourceIDFinder.getResIdID(idName);
		if(tvConnectUsID==0){
			Utils.showIDToast(activity, layoutName, idName, "TextView");
			return;
		}
				
		tvConnectUs = (TextView) findViewById(tvConnectUsID);
		// The listener is added only if the view was found.
		if (tvConnectUs != null){
			tvConnectUs.setOnClickListener(this);
		}
		
		
		idName = "return_img";
		int imgBackID = ResourceIDFinder.getResIdID(idName);
		if (imgBackID == 0) {
			Utils.showIDToast(activity, layoutName, idName, "ImageView");
			return;
		}
		imgBack = (ImageView) findViewById(imgBackID);
		imgBack.setOnClickListener(this);
		
		idName = "serch_reminder_layout";
		int reminderLayoutID = ResourceIDFinder.getResIdID(idName);
		if(reminderLayoutID==0){
			Utils.showIDToast(activity, layoutName, idName, "LinearLayout");
			return;
		}
		reminderLayout = (LinearLayout)
				findViewById(reminderLayoutID);
		// A tap opens the search input; see onClick.
		reminderLayout.setOnClickListener(this);
		
		idName = "search_layout_content";
		int searchContentLayoutID = ResourceIDFinder.getResIdID(idName);
		if(searchContentLayoutID==0){
			Utils.showIDToast(activity, layoutName, idName, "RelativeLayout");
			return;
		}
		searchContentLayout = (RelativeLayout) (
				findViewById(searchContentLayoutID));
		idName = "img_delete_content";
		int imgDeleteContentID = ResourceIDFinder.getResIdID(idName);
		if (imgDeleteContentID == 0) {
			Utils.showIDToast(activity, layoutName, idName, "ImageView");
			return;
		}
		imgDeleteContent = (ImageView) findViewById(imgDeleteContentID);
		imgDeleteContent.setOnClickListener(this);
		idName = "title";
		int tvTitleId = ResourceIDFinder.getResIdID(idName);
		if(tvTitleId==0){
			Utils.showIDToast(activity, layoutName, idName, "TextView");
			return;
		}
		tvTitle = (TextView)findViewById(tvTitleId);
		// The "title" extra comes from the row tapped in HelpCenterActivity. The default label is
		// used only when the extra is null; an empty string is shown as an empty title.
		if(!TextUtils.equals(getIntent().getStringExtra("title"), null)){
			tvTitle.setText(getIntent().getStringExtra("title"));
		}else{
			tvTitle.setText("文档分类");
		}
	}

	/**
	 * 描述：搜索文档中的所含特定字的文档
	 */
	private void searchContent() {
		// Collapses back to the search bar before the request is sent.
		reminderLayout.setVisibility(View.VISIBLE);
		searchContentLayout.setVisibility(View.GONE);
		String content = etSearchContent.getText().toString().trim();
		// Encodes the trimmed text, so "a b" becomes "a+b". It then appends appid and jwttoken
		// after an &, and the results are read from the "posts" array.
		sendRequest(NewSDKInterface.getSearchDocument(URLEncoder.encode(content),activity)+"&"+
				"appid"+"="+SDKPreference.getUserInfo(activity).getAppId()+"&"+"jwttoken"+"="+SDKPreference.getUser(activity).getJwtToken(), "posts");
		etSearchContent.setText("");
		// Later row taps open document details instead of child forums.
		isSearch=true;
	}

	/**
	 * Reuses one lazily created dialog. The text is set only when it is shown, not while it is
	 * already showing.
	 */
	public void showDialog(String value){
		if(dialog==null){
			dialog = new ProgressDialogView(activity);
		}
		if(!dialog.isShowing()){
			dialog.show();
			dialog.setText(value);	
		}
	}

	/**
	 * Safe to call before any dialog exists; it then just returns.
	 */
	public void closeDialog(){
		if(dialog==null){
			return;
		}
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		
	}
	
	/**
	 * 类说明：ListView的条目点击事件
	 */
	private class ItemClick implements android.widget.AdapterView.OnItemClickListener {
		public ItemClick() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			HelpCenterItem item = adapter.getItem(position);
			intent.putExtra("id", item.getKey());
			intent.putExtra("title", item.getValue());
			// Forum rows open their child list; search rows, which are posts, open the detail
			// page.
			if(!isSearch){
				intent.setClass(activity,HelpCenterTypeChildActivity.class);
			}else{
				intent.setClass(activity,HelpCenterTypeDetailsActivity.class);
			}
			startActivity(intent);
		}
	}


	/**
	 * 描述：初始化ListView中的数据
	 */
	private void initData() {
		// Binds the shared list before the forum request, so the response fills an adapter that is
		// already attached.
		adapter = new HelpCenterAdapter(listItem, activity);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new ItemClick());
		// With an "id" extra, the forums of that category are fetched, with & before appid.
		// Otherwise the full forum list is fetched with appid appended directly. Both are read
		// from the "forums" array.
		if(!TextUtils.equals(getIntent().getStringExtra("id"), null)){
			sendRequest(NewSDKInterface.getOrderForumsById(getIntent().getStringExtra("id"),activity)+"&"+
					"appid"+"="+SDKPreference.getUserInfo(activity).getAppId()+"&"+"jwttoken"+"="+SDKPreference.getUser(activity).getJwtToken(), "forums");
		}else{
			sendRequest(NewSDKInterface.getOrderForumsList(activity)+
					"appid"+"="+SDKPreference.getUserInfo(activity).getAppId()+"&"+"jwttoken"+"="+SDKPreference.getUser(activity).getJwtToken(), "forums");
		}
	}
	
	/**
	 * Shows the dialog, sends a GET with an empty body and, on success, turns each element of the
	 * array under key into an item, with its key from "id" and its value from "title".
	 */
	private void sendRequest(String url, final String key) {
		showDialog("正在加载...");
		KF5JsonObjectRequest getRequest = new KF5JsonObjectRequest(
				KF5JsonObjectRequest.Method.GET, url, "",
				new KF5Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						closeDialog();
						if (response != null) {
							//加载失败时"error"
								try {
									if(!response.has("error")){
										// getJSONArray throws JSONException when the key is
										// missing. The catch below ignores it, so the previous
										// rows stay.
										JSONArray ja = response.getJSONArray(key);
										// Cleared only after a valid array has been read, which
										// keeps old rows when parsing fails.
										listItem.clear();
										for (int i = 0; i < ja.length(); i++) {
											JSONObject jbj = ja.getJSONObject(i);
											HelpCenterItem item = new HelpCenterItem();
											item.setKey(KFSDKEntityBuilder.safeGet(jbj, "id"));
											item.setValue(KFSDKEntityBuilder.safeGet(jbj, "title"));
											listItem.add(item);
										}
										adapter.notifyDataSetChanged();
									}else{
										// A missing "message" throws, and the silent catch means
										// no box is shown.
										String message = response.getString("message");
										new MessageBox(activity).setTitle("温馨提示").setMessage(message+"").setButton1("确定", null).show();
										
									}
								} catch (JSONException e) {
									//JSON解析出错时则不做任何反应
								}							
							
						}
					}
				}, new KF5Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On network failure the dialog is hidden and the list is left as it was.
						closeDialog();
					}
				});
		// The tag lets onDestroy cancel pending requests.
		getRequest.setTag(this);
		mRequestQueue.add(getRequest);
	}

	@Override
	public void onClick(View v) {
		// Matches the clicked view by identity against the stored fields.
		if (v == imgBack) {
			finish();
		} else if (v == tvConnectUs) {
			Intent intent = new Intent(activity, LookFeedBackActivity.class);
			startActivity(intent);
		}else if (v == reminderLayout) {
			// Shows the input box, focuses it and opens the keyboard.
			reminderLayout.setVisibility(View.GONE);
			searchContentLayout.setVisibility(View.VISIBLE);
			etSearchContent.requestFocus();
			// 显示软键盘
			Utils.showSoftInput(activity, etSearchContent);
		}else if (v == imgDeleteContent) {
			// Clears the text but keeps the input box open.
			etSearchContent.setText("");
		}
	}
}
