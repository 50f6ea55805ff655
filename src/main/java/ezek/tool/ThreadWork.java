package ezek.tool;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a ThreadAdapter's run() on a new thread, then posts its afterRun() to the main looper.
 * afterRun() is posted even when run() throws, so callers can always close their dialogs.
 */
public class ThreadWork {

  private final ThreadAdapter adapter;

  public ThreadWork(ThreadAdapter adapter) {
    this.adapter = adapter;
  }

  /**
   * 開始執行背景工作
   */
  public void excute() {
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          adapter.run();
        } finally {
          handler.post(new Runnable() {
            @Override
            public void run() {
              adapter.afterRun();
            }
          });
        }
      }
    }).start();
  }
}
