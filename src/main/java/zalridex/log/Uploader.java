/*
 * Sends one saved log file; Log passes a callback that drains the remaining files.
 */
package zalridex.log;

import zalridex.base.Callback;

import java.io.File;

public interface Uploader {
    void upload(File file, Callback<File> cb);
}
