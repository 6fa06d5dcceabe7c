/*
 * Sets Logger up once when the application starts. It passes a Bundle of fixed device fields, a
 * fixed user and client id, and an uploader that Base64-decodes each file it is handed, prints it
 * and reports the file back.
 */
package zalridex.example;

import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import zalridex.base.IdRetriever;
import zalridex.log.Logger;

import java.io.IOException;
import java.nio.file.Files;

/**
 * How an app sets the library up: once, when it starts.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Bundle bundle = new Bundle();
        bundle.putString("channel", "store");
        bundle.putString("version", "1.0");
        bundle.putString("device", "Pixel");
        bundle.putString("sn", "SN-1");
        IdRetriever ids = new IdRetriever() {
            @Override
            public String getUid() {
                return "user-1";
            }

            @Override
            public String getCid() {
                return "client-1";
            }
        };
        // The last two arguments are no pause action and a namer that returns null for every
        // object.
        Logger.setup(this, bundle, ids, (file, cb) -> {
            try {
                byte[] data = Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT);
                System.out.println(file.getName() + ": " + new String(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The callback comes after the try/catch, so the file is still reported when reading
            // it throws an IOException.
            cb.callback(file);
        }, null, object -> null);
    }
}
