/*
 * Screen callbacks the alert presenter uses to render alerts, end paging and switch between
 * loading, list, empty and error states.
 */
package com.syretec.dnapp.activity.alert;

import com.syretec.dnapp.bean.AlertInfoBean;

import java.util.ArrayList;

public interface AlertView
{
  void showAlerts(ArrayList<AlertInfoBean.PushList> alerts);

  void setNoMoreData(boolean noMoreData);

  void hideLoading();

  void showList();

  void showEmpty();

  void showLoadError();
}
