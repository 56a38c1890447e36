/*
 * Renders each Comment as a list row showing author, date, text, an optional grid of attachment
 * thumbnails, and a sending/failed indicator. For a row with attachments, getView builds a new
 * ImageAdapter over that comment's attachment list and attaches click and long-click listeners to
 * the same list. Thumbnails load through the KF5ImageLoader passed to the constructor. A tap opens
 * ImageActivity on the image attachments, and a long press offers a download through NetCloud,
 * whose result reaches the shared loadListener. ResourceIDFinder.init runs in the constructor,
 * before any getView looks up layouts or ids by name.
 */
package com.cyvelix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavia.cyvelix.ImageActivity;
import com.kf5.support.imageloader.core.KF5ImageLoader;
import com.cyvelix.api.DataLoadListener;
import com.cyvelix.internet.NetCloud;
import com.cyvelix.model.Attachment;
import com.cyvelix.model.Comment;
import com.cyvelix.model.GlobalVariable;
import com.cyvelix.model.MessageStatu;
import com.cyvelix.model.MessageStatus;
import com.cyvelix.utils.FileUtiles;
import com.cyvelix.utils.ResourceIDFinder;
import com.cyvelix.utils.Utils;
import com.cyvelix.view.MessageBox;
import com.cyvelix.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class FeedBackDetailAdapter extends BaseAdapter {

    private Context context;
    private List<Comment> list;
    private KF5ImageLoader imageLoader;

    /**
     * The list is kept by reference rather than copied, so rows reflect the caller's later edits
     * once the adapter is told the data changed.
     */
    public FeedBackDetailAdapter(Context context, List<Comment> list, KF5ImageLoader imageLoader) {
        this.context = context;
        this.list = list;
        this.imageLoader = imageLoader;
        //初始化资源文件
        ResourceIDFinder.init(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Comment getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Views are looked up only when a row is first inflated; a recycled row reuses its holder,
        // and only the data binding below runs again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourceIDFinder.getResLayoutID("feed_back_detail_item"), null, false);
            holder.tvContent = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("feed_back_detail_content"));
            holder.tvDate = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("feed_back_detail_date"));
            holder.tvName = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("feed_back_detail_name"));
            holder.gridView = (NoScrollGridView) convertView.findViewById(ResourceIDFinder.getResIdID("feed_back_detai_grid_view"));
            holder.progressBar = (ProgressBar) convertView.findViewById(ResourceIDFinder.getResIdID("progressBar"));
            holder.failedImageView = (ImageView) convertView.findViewById(ResourceIDFinder.getResIdID("feed_back_detail_failed_image"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Comment comment = getItem(i);
        holder.tvContent.setText(comment.getContent());
        holder.tvDate.setText(comment.getCreated_at());
        holder.tvName.setText(comment.getAuthor_name());
        // A null or empty attachment list hides the grid. Setting GONE explicitly matters because
        // a recycled row may still show the previous comment's grid.
        if (comment.getList() != null && comment.getList().size() > 0) {
            ImageAdapter adapter = new ImageAdapter(comment.getList(), context);
            holder.gridView.setVisibility(View.VISIBLE);
            holder.gridView.setAdapter(adapter);
            holder.gridView.setOnItemClickListener(new ItemCilckListener(comment.getList()));
            holder.gridView.setOnItemLongClickListener(new ItemLongClickListener(comment.getList()));
        } else {
            holder.gridView.setVisibility(View.GONE);
        }
        // Exactly one indicator, or none, is shown per row. INVISIBLE keeps both indicators'
        // layout space, so the row does not shift as the status changes.
        MessageStatu statu = comment.getMessageStatu();
        switch (statu) {
            case SUCCESS:
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.failedImageView.setVisibility(View.INVISIBLE);
                break;
            case SENDING:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.failedImageView.setVisibility(View.INVISIBLE);
                break;
            case FAILED:
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.failedImageView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        return convertView;
    }

    private class ImageAdapter extends BaseAdapter {
        private List<Attachment> attachments;
        private Context context;

        public ImageAdapter(List<Attachment> list, Context context) {
            this.attachments = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public Attachment getItem(int i) {
            return attachments.get(i);
        }

        @Override
        public long getItemId(int i) {
            return attachments.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(ResourceIDFinder.getResLayoutID("grid_view_item"), null, false);
                holder.imageView = (ImageView) convertView.findViewById(ResourceIDFinder.getResIdID("image_view"));
                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                // Each thumbnail is a square a third of the remaining width. For a 1080-pixel
                // display this is (1080 - 48) / 3 = 344 pixels per side.
                layoutParams.width = (Utils.getDisplayWidth(context) - 48) / 3;
                layoutParams.height = (Utils.getDisplayWidth(context) - 48) / 3;
                holder.imageView.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Attachment attachment = attachments.get(i);
            // The type is read from the last dot-separated part of the name. For "a.b.png" that
            // is "png", and a name with no dot is its own last part, which is not an image type.
            String[] string = attachment.getName().split("\\.");
            if (Utils.isImage(string[string.length - 1])) {
                if (attachment.getContent_url().startsWith("http")) {
                    imageLoader.displayImage(attachment.getContent_url(), holder.imageView);
                } else {
                    imageLoader.displayImage("file://" + attachment.getContent_url(), holder.imageView);
                }
            } else {
                //如果不是图片，则取图片的类型图片
                imageLoader.displayImage("drawable://" + ResourceIDFinder.getResDrawableID("document_img"), holder.imageView);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
        }


    }

    /**
     * Receives the same attachment list the grid displays, so a grid position indexes directly
     * into it.
     */
    private class ItemCilckListener implements AdapterView.OnItemClickListener {
        private List<Attachment> list;

        public ItemCilckListener(List<Attachment> list) {
            this.list = list;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            String[] type = list.get(i).getName().split("\\.");
            // A tap on a non-image attachment does nothing. Only images are passed to the viewer.
            if (!Utils.isImage(type[type.length - 1])) {
                return;
            }
            // Collects only the image URLs, so the viewer's index refers to this filtered list.
            // For [a.png, b.doc, c.jpg] with c.jpg tapped at position 2, imageList is [a, c] and
            // image_index is 1. indexOf returns the first match, so duplicate URLs resolve to the
            // earliest one.
            List<String> imageList = new ArrayList<>();
            for (int j = 0; j < list.size(); j++) {
                Attachment attachment = list.get(j);
                String[] names = attachment.getName().split("\\.");
                if (Utils.isImage(names[names.length - 1])) {
                    imageList.add(attachment.getContent_url());

                }
            }
            Intent intent = new Intent(context, ImageActivity.class);
            intent.putExtra("image_index", imageList.indexOf(list.get(i).getContent_url()));
            // The cast holds because imageList was created as an ArrayList.
            intent.putStringArrayListExtra("image_urls", (ArrayList<String>) imageList);
            context.startActivity(intent);

        }
    }

    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private List<Attachment> attachments;

        public ItemLongClickListener(List<Attachment> list) {
            this.attachments = list;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Attachment attachment = attachments.get(position);
            // Whether the file was already downloaded is judged only by the attachment name passed
            // to FileUtiles.
            if (FileUtiles.isFileExist(attachments.get(position).getName())) {
                Toast.makeText(context, ResourceIDFinder.getResStringID("downed"), Toast.LENGTH_SHORT).show();
            } else {
                context.getResources().getString(ResourceIDFinder.getResStringID("down_attach"), attachment.getName());
                MessageBox messageBox = new MessageBox(context);
                // The first button closes the dialog with no action. The download starts only from
                // the confirm button, which dismisses the dialog before showing the "downing"
                // toast and sending the request.
                messageBox.setTitle("温馨提示").setMessage("是否下载当前文件？").setButton1("取消", null).setButton2("确定", new MessageBox.onClickListener() {
                    @Override
                    public void onClick(MessageBox msgbox) {
                        msgbox.dismiss();
                        Toast.makeText(context, context.getResources().getString(ResourceIDFinder.getResStringID("downing")), Toast.LENGTH_SHORT).show();
                        NetCloud.sendGetFileRequest(context, attachment.getContent_url(), attachment.getName(), loadListener);
                    }
                }).show();
            }

            // Returning true consumes the long press, so the grid does not also deliver an item
            // click for the same touch.
            return true;
        }
    }

    /**
     * A single listener shared by every download started from any row. It does not know which
     * attachment finished.
     */
    private DataLoadListener loadListener = new DataLoadListener() {
        @Override
        public void onLoadData(MessageStatus status) {
            // Only an error status of 0 produces feedback; any other status is ignored silently.
            // The success text is formatted with GlobalVariable.SAVE as its argument.
            if (status.getErrorStatus() == 0) {
                Toast.makeText(context, context.getResources().getString(ResourceIDFinder.getResStringID("downing_ok"), GlobalVariable.SAVE), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Holds the row's views after the first inflation, so findViewById runs once per created row
     * rather than once per bind.
     */
    private class ViewHolder {
        TextView tvName;
        TextView tvContent;
        TextView tvDate;
        NoScrollGridView gridView;
        ProgressBar progressBar;
        ImageView failedImageView;
    }
}
