/*
 * Declares the three remote alert operations: loading a page of push alerts, marking one alert
 * read, and marking all read. Each reports the raw response string through its own callback type.
 */
package com.syretec.dnapp.activity.alert;

public interface AlertDataSource
{
  void loadPushList(ListCallback callback);

  interface ListCallback
  {
    void onSuccess(String response);

    void onError();
  }

  void markRead(String id, MarkReadCallback callback);

  interface MarkReadCallback
  {
    void onSuccess(String response);
  }

  void markAllRead(ReadAllCallback callback);

  interface ReadAllCallback
  {
    void onSuccess(String response);

    void onError();
  }
}
