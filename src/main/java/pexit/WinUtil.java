package pexit;

import java.awt.Frame;

/** an optional interface implemented by a plugin to override
  * some os dependant utility functions
  */
public interface WinUtil {
  /** flash a frame
    */public void flashInTaskBar(Frame f);
}

;//EOF
