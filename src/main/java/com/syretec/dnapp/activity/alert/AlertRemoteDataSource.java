/*
 * Implements the alert data source over HTTP with OkGo. Every request sends the session's token
 * and userID as headers and is tagged with this instance. The class also owns the alerts list that
 * the presenter fills, and that list's size is the paging cursor for loadPushList. Each success
 * hands the unparsed body string to the caller's callback. markAllRead and loadPushList also
 * forward failures, while markRead reports success only.
 */
package com.syretec.dnapp.activity.alert;

import com.syretec.dnapp.bean.AlertInfoBean;
import com.syretec.dnapp.base.AppConstants;
import com.syretec.dnapp.utils.UserSessionStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class AlertRemoteDataSource implements AlertDataSource
{
  /**
   * Its size sets the start parameter, so entries added or removed elsewhere shift which page
   * loads next.
   */
  public ArrayList<AlertInfoBean.PushList> alerts = new ArrayList<>();

  @Override
  public void markAllRead(final ReadAllCallback callback)
  {
    PostRequest postRequest = OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postPushAllMessage");
    postRequest.headers("token", UserSessionStore.getToken());
    postRequest.headers("userID", UserSessionStore.getUserId());
    // Tagging by this instance groups all three request kinds under one tag for OkGo's cancelTag.
    postRequest.tag(this);
    postRequest.execute(new StringCallback()
    {
      @Override
      public void onSuccess(String s, Call call, Response response)
      {
        handleSuccess(s, call, response);
      }

      public void handleSuccess(String s, Call call, Response response)
      {
        // A null callback means the reply is dropped.
        if (callback != null)
        {
          callback.onSuccess(s);
        }
      }

      @Override
      public void onError(Call call, Response response, Exception e)
      {
        // Runs the StringCallback default handling first, then notifies the caller.
        super.onError(call, response, e);
        if (callback != null)
        {
          callback.onError();
        }
      }
    });
  }

  // pages continue from the number of alerts already loaded
  @Override
  public void loadPushList(final ListCallback callback)
  {
    GetRequest getRequest = OkGo.get(AppConstants.BASE_URL + "/2/xddDN/getMyPushList");
    getRequest.headers("userID", UserSessionStore.getUserId());
    getRequest.headers("token", UserSessionStore.getToken());
    getRequest.tag(this);
    // For example, with 40 alerts held the request asks for start 40 and count 20, which are items
    // 40 to 59.
    getRequest.params("start", alerts.size());
    getRequest.params("count", 20);
    getRequest.execute(new StringCallback()
    {
      @Override
      public void onSuccess(String s, Call call, Response response)
      {
        handleSuccess(s, call, response);
      }

      public void handleSuccess(String s, Call call, Response response)
      {
        if (callback != null)
        {
          callback.onSuccess(s);
        }
      }

      @Override
      public void onError(Call call, Response response, Exception e)
      {
        super.onError(call, response, e);
        if (callback != null)
        {
          callback.onError();
        }
      }
    });
  }

  @Override
  public void markRead(String id, final MarkReadCallback callback)
  {
    PostRequest postRequest = OkGo.post(AppConstants.BASE_URL + "/2/xddDN/postPushMessage");
    postRequest.headers("token", UserSessionStore.getToken());
    postRequest.headers("userID", UserSessionStore.getUserId());
    // Only the alert id identifies the message; the mark-all request carries no parameters.
    postRequest.params("id", id);
    postRequest.tag(this);
    postRequest.execute(new StringCallback()
    {
      @Override
      public void onSuccess(String s, Call call, Response response)
      {
        handleSuccess(s, call, response);
      }

      public void handleSuccess(String s, Call call, Response response)
      {
        if (callback != null)
        {
          callback.onSuccess(s);
        }
      }
    });
  }
}
