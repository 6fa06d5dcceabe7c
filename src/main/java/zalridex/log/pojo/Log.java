/*
 * Stores LogRecords as Base64-encoded JSON files in an app files subdirectory and passes them to
 * the Uploader. The date is fixed in yyyyMMdd form at creation; Logger compares it to number
 * records per day. saveLog runs on the disk executor and names each file from the record's num, so
 * repeated saves of one record overwrite the same file. A file is uploaded when asked, or when the
 * directory grows past 300 KB. FileCleaner then deletes each uploaded file and uploads the next
 * remaining one until none are left.
 */
package zalridex.log.pojo;

import android.util.Base64;

import com.google.gson.Gson;

import zalridex.base.Callback;
import zalridex.base.helper.AppExecutors;
import zalridex.log.Logger;
import zalridex.log.Uploader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {
    private static final String PREFIX = "be-";
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private String date;
    public static final String LOG_DIR_NAME = "ella_lls";

    private Uploader mUploader;

    public static Log create(Uploader uploader) {
        Log log = new Log();
        log.mUploader = uploader;
        log.date = sSimpleDateFormat.format(new Date());
        return log;
    }

    public String getDate() {
        return date;
    }

    public void upload(LogRecord record) {
        saveLog(record, true);
    }

    /**
     * upload is false for the periodic snapshots from LogRecord.check, so those files wait for an
     * explicit upload or the size limit.
     */
    void saveLog(final LogRecord record, final boolean upload) {
        AppExecutors.diskIO(new Runnable() {
            @Override
            public void run() {
                File dir = new File(Logger.getContext().getFilesDir(), LOG_DIR_NAME);
                if (!dir.exists() && !dir.mkdir()) {
                    return;
                }

                // The name depends only on num, so each record maps to one file that later saves
                // overwrite. FileWriter without append truncates the old contents.
                File log = new File(dir, PREFIX + record.getNum());
                try {
                    if (log.exists() || log.createNewFile()) {
                        // Brackets make the decoded content a JSON array holding one record.
                        String data = "[" + new Gson().toJson(record) + "]";
                        FileWriter fileWriter = new FileWriter(log);
                        // Base64.DEFAULT adds line breaks in the output. getBytes uses the
                        // platform default charset.
                        fileWriter.write(Base64.encodeToString(data.getBytes(), Base64.DEFAULT));
                        fileWriter.close();

                        // The limit is 300 × 1024 = 307200 bytes, measured after this write, so
                        // the current file counts toward it.
                        if (upload || getTotalSize() > 300 * 1024) {
                            if (mUploader != null) {
                                mUploader.upload(log, new FileCleaner());
                            }
                        }
                    } else {
                        android.util.Log.e("xlog", "can not create log file:" + log.getPath());
                        // delete all files
                        for (File f : dir.listFiles()) {
                            f.delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Counts only regular files. If the directory is missing, listFiles returns null and the total
     * is 0.
     */
    private static long getTotalSize() {
        File[] files = new File(Logger.getContext().getFilesDir(), LOG_DIR_NAME).listFiles();
        if (files == null) {
            return 0;
        }
        long total = 0;
        for (File file : files) {
            if (file.isFile()) {
                total += file.length();
            }
        }

        return total;
    }

    /**
     * Deletes the file just uploaded, then uploads the first remaining file whose name starts with
     * the prefix, with itself as callback. This empties the directory one file at a time. A file
     * whose upload never calls back stays on disk until a later callback reaches it.
     */
    private class FileCleaner implements Callback<File> {
        @Override
        public void callback(File file) {
            file.delete();

            File[] files = new File(Logger.getContext().getFilesDir(), LOG_DIR_NAME).listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    String fileName = f.getName();
                    if (f.isFile() && fileName != null && fileName.startsWith(PREFIX)) {
                        mUploader.upload(f, this);
                        break;
                    }
                }
            }
        }
    }
}
