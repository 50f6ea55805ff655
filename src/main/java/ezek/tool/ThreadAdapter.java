package ezek.tool;

/**
 * Work handed to ThreadWork: run() goes on a background thread, afterRun() on the main thread
 * once run() has returned.
 */
public interface ThreadAdapter {

  /**
   * 背景執行緒上執行的工作
   */
  void run();

  /**
   * run() 結束後於主執行緒上執行
   */
  void afterRun();
}
