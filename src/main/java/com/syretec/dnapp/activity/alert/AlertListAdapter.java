/*
 * Binds a list of alerts into a RecyclerView, with one row per alert plus a footer row while the
 * hosting AlertListActivity's isLoading flag is set. Each row's text, cover and background depend
 * on the alert's pushType and state. Tapping a row may open a related screen, marks the alert read
 * locally and repaints it white, then asks the presenter to mark it read on the server. The
 * adapter reads its list and the activity flag on every count and bind, so it reflects changes
 * made to them before the next refresh.
 */
package com.syretec.dnapp.activity.alert;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syretec.dnapp.R;
import com.syretec.dnapp.activity.AlertListActivity;
import com.syretec.dnapp.activity.CourseDetailsActivity;
import com.syretec.dnapp.activity.FansActivity;
import com.syretec.dnapp.bean.AlertInfoBean;
import com.syretec.dnapp.utils.AppUtils;

import java.util.ArrayList;

public class AlertListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * The activity supplies the isLoading flag that decides the footer row and is used to start
   * screens; the presenter receives the mark-read requests.
   */
  public AlertListAdapter(ArrayList<AlertInfoBean.PushList> alerts, AlertListActivity activity, AlertPresenter presenter)
  {
    super();
    this.alerts = alerts;
    this.activity = activity;
    this.presenter = presenter;
  }

  AlertPresenter presenter;
  ArrayList<AlertInfoBean.PushList> alerts;
  AlertListActivity activity;

  // view type 1 is an alert row, 2 is the footer
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    switch (viewType)
    {
      case 1:
      {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_alert, parent, false);
        return new AlertViewHolder(view);
      }
      case 2:
      {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
        return new FooterViewHolder(view);
      }
    }

    // Reached only for a view type other than 1 or 2, and getItemViewType returns only those two.
    return new AlertViewHolder(null);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
  {
    if (holder instanceof AlertViewHolder)
    {
      final AlertViewHolder viewHolder = (AlertViewHolder) holder;
      viewHolder.rootLayout.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {


          // A focus alert opens the fans screen with type fans, and a comments alert opens course
          // details for its videoId. Any other type opens nothing but is still marked read below.
          if (alerts.get(position).pushType.equals("focus"))
          {
            Intent intent = new Intent(AppUtils.getContext(), FansActivity.class);
            intent.putExtra("type", "fans");
            activity.startActivity(intent);
          } else if (alerts.get(position).pushType.equals("comments"))
          {
            Intent intent = new Intent(AppUtils.getContext(), CourseDetailsActivity.class);
            intent.putExtra("_id", alerts.get(position).videoId);
            activity.startActivity(intent);
          }

          // Changing the bean before the server call keeps a later rebind from painting the row
          // grey again, since the background is chosen from state.
          alerts.get(position).state="yes";
          viewHolder.rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));

          // The presenter then counts the alerts still unread, so the local change above must come
          // first for this alert to count as read.
          presenter.markRead(alerts.get(position).id);

        }
      });

      // unread alerts get a grey background
      if (alerts.get(position).state.equals("no"))
      {
        viewHolder.rootLayout.setBackgroundColor(Color.parseColor("#ffefeff4"));
      } else {
        viewHolder.rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
      }

      // Only focus and comments have a text and a cover; any other type clears what a recycled
      // holder showed before.
      if (alerts.get(position).pushType.equals("focus"))
      {
        viewHolder.infoText.setText(alerts.get(position).name + "关注了你，快去看看ta是谁吧");
      } else if (alerts.get(position).pushType.equals("comments"))
      {
        viewHolder.infoText.setText(alerts.get(position).name + "评论了你的视频");
      } else {
        viewHolder.infoText.setText("");
      }

      if (alerts.get(position).pushType.equals("focus"))
      {
        viewHolder.coverView.setVisibility(View.GONE);
      } else if (alerts.get(position).pushType.equals("comments"))
      {
        viewHolder.coverView.setVisibility(View.VISIBLE);
        // Cover and avatar are cropped to fill their views and cached on disk by Glide under
        // DiskCacheStrategy.ALL.
        Glide.with(AppUtils.getContext()).load(alerts.get(position).videoImage).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.coverView);
      } else {
        viewHolder.coverView.setVisibility(View.GONE);
      }
      Glide.with(AppUtils.getContext()).load(alerts.get(position).headPortrait).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.avatarView);
    }
    else if (holder instanceof FooterViewHolder)
    {

    }

  }

  // one extra row for the footer while the activity flag is set
  @Override
  public int getItemCount()
  {
    if (activity.isLoading)
    {
      return alerts.size() + 1;
    } else {
      return alerts.size();
    }

  }

  @Override
  public int getItemViewType(int position)
  {
    // The footer sits just past the last alert: with 20 alerts held and loading set there are 21
    // rows, and position 20 is the footer. With the flag cleared no position reaches
    // alerts.size().
    if (activity.isLoading && position == alerts.size())
    {
      return 2;
    } else {
      return 1;
    }
  }

  /**
   * Finds the row's child views once, so binding does not search the layout each time.
   */
  class AlertViewHolder extends RecyclerView.ViewHolder
  {
    LinearLayout rootLayout;
    TextView infoText;
    ImageView avatarView;
    ImageView coverView;

    public AlertViewHolder(View view)
    {
      super(view);
      rootLayout = (LinearLayout) view.findViewById(R.id.ll_all);
      avatarView = (ImageView) view.findViewById(R.id.iv_header);
      coverView = (ImageView) view.findViewById(R.id.iv_cover);
      infoText = (TextView) view.findViewById(R.id.tv_info);
    }
  }

  /**
   * Holds the footer layout; nothing is bound into it.
   */
  class FooterViewHolder extends RecyclerView.ViewHolder
  {
    public FooterViewHolder(View view)
    {
      super(view);

    }
  }
}
