/*
 * Thread that starts itself on construction and runs the handler's playback queue.
 */
package pexit.pex;

class AudioPlayThread extends Thread {
  private final AudioMessageHandler handler;
  
  public AudioPlayThread(AudioMessageHandler handler) {
    this.handler = handler;
    start();
  }

  public void run() {
    AudioMessageHandler.playFromThread(handler);
  }
}
