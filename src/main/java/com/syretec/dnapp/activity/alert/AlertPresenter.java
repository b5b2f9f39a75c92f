/*
 * Mediates between an AlertView and an AlertRemoteDataSource that it creates itself, parsing each
 * server reply and driving the view. Its only state is the data source's public alerts list.
 * loadAlerts appends each page to that list, markAllRead sets every entry to read, and clearAlerts
 * empties it, and each then passes the list to showAlerts. markRead leaves the list untouched;
 * after a successful reply it stores whether any unread alert remains and posts an AlertEvent on
 * the default EventBus.
 */
package com.syretec.dnapp.activity.alert;

import com.syretec.dnapp.bean.AlertInfoBean;
import com.syretec.dnapp.bean.StateBean;
import com.syretec.dnapp.event.AlertEvent;
import com.syretec.dnapp.utils.JsonUtils;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.PreferenceHelper;
import com.syretec.dnapp.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class AlertPresenter
{
  public AlertPresenter(AlertView view)
  {
    this.view = view;
    model = new AlertRemoteDataSource();
  }

  AlertView view;
  AlertRemoteDataSource model;

  public void markAllRead()
  {
    model.markAllRead(new AlertDataSource.ReadAllCallback()
    {
      @Override
      public void onSuccess(String s)
      {
        try
        {
          StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
          // Only a success flag changes local state. With any other flag, or if parsing throws,
          // the list and view stay as they were.
          if (stateBean.flag.equals("success"))
          {
            for (int i = 0; i < model.alerts.size(); i++)
            {
              model.alerts.get(i).state = "yes";
            }

            view.showAlerts(model.alerts);
          }
        } catch (Exception e)
        {

        }
      }

      @Override
      public void onError()
      {
        ToastUtils.showToast("网络异常");
      }
    });
  }

  public void loadAlerts()
  {
    model.loadPushList(new AlertDataSource.ListCallback()
    {
      @Override
      public void onSuccess(String s)
      {
        LogUtils.log("getMyPushList-----" + s);
        try
        {
          AlertInfoBean infoBean = JsonUtils.fromJson(s, AlertInfoBean.class);
          if (infoBean.flag.equals("success"))
          {
            model.alerts.addAll(infoBean.pushList);
            // setNoMoreData fires when the held count equals allCount. For example, allCount 45 is
            // reached after pages of 20, 20 and 5.
            if (model.alerts.size() == infoBean.allCount)
            {
              view.setNoMoreData(true);
            }
            view.showAlerts(model.alerts);
          } else {
            ToastUtils.showToast("网络异常");
          }
        }
        catch (Exception e)
        {
          ToastUtils.showToast("数据异常");
        }

        // Runs after a success, a failure flag or a parse error alike, so every reply ends the
        // loading state and shows the list or the empty state by what is held.
        if (model.alerts.size() > 0)
        {
          view.showList();
        } else {
          view.showEmpty();
        }

        view.hideLoading();
      }

      @Override
      public void onError()
      {
        ToastUtils.showToast("网络异常");
        view.hideLoading();
        view.showLoadError();
      }
    });
  }

  public void clearAlerts()
  {
    // Emptying the list also resets the next page's start parameter to 0, since the data source
    // pages from alerts.size().
    model.alerts.clear();
    view.showAlerts(model.alerts);
  }


  public void markRead(String id)
  {
    model.markRead(id, new AlertDataSource.MarkReadCallback()
    {
      @Override
      public void onSuccess(String s)
      {
        try
        {
          StateBean stateBean = JsonUtils.fromJson(s, StateBean.class);
          if (stateBean.flag.equals("success"))
          {
            // remember whether any unread alert is left
            boolean hasNew = false;
            // The tapped alert counts as read here only because the list adapter set its state to
            // yes before calling markRead.
            for (int i = 0; i < model.alerts.size(); i++)
            {
              if (model.alerts.get(i).state.equals("no"))
              {
                hasNew = true;
              }
            }
            PreferenceHelper.putBoolean("alert", hasNew);
            EventBus.getDefault().post(new AlertEvent());
          }

        } catch (Exception e)
        {

        }
      }
    });
  }
}
