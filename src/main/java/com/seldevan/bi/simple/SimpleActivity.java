/*
 * Demo screen that sets up the BusinessIntelligence collector in onCreate and wires four buttons
 * to record a sample event, read or clear stored records through DBManager, and start an upload.
 * Upload callbacks report their progress as toasts, posted through a shared Handler.
 */
package com.seldevan.bi.simple;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.seldevan.bi.BusinessIntelligence;
import com.seldevan.bi.R;
import com.seldevan.bi.db.DBManager;

public class SimpleActivity extends Activity implements View.OnClickListener {
    Button collect, delete, get, upload;
    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the activity.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_activity);
        // Runs before the listeners are attached, so setup is done before any click can reach the
        // collection manager or upload.
        initCollect();
        collect = findViewById(R.id.collect);
        delete = findViewById(R.id.delete);
        get = findViewById(R.id.get);
        upload = findViewById(R.id.upload);
        get.setOnClickListener(this);
        delete.setOnClickListener(this);
        collect.setOnClickListener(this);
        upload.setOnClickListener(this);
    }


    void initCollect() {
        // The server URL comes from the system property bi.url, falling back to the literal
        // default. The storage path is the external storage directory's absolute path.
        BusinessIntelligence.init(this,
                "BI",
                "测试APP",
                "测试渠道",
                "中文",
                "5.1.1",
                "Android",
                "G9200",
                "2656*1369",
                "1.0",
                "1231242132",
                Environment.getExternalStorageDirectory()
                        .getAbsolutePath(),
                System.getProperty("bi.url", "http://203.0.113.10:9240/example-global-api/service"),
                false);
    }

    /**
     * Posting through the handler lets upload callbacks show toasts on the handler's thread,
     * whichever thread the callback arrives on.
     */
    void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SimpleActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any exception thrown by one of the four actions is caught and printed, so the click does
        // not propagate it.
        try {
            switch (v.getId()) {
                case R.id.collect:
                    BusinessIntelligence.getCollectionManager()
                            .onCollection(this, "4.1.1.2.1.2", "4G", "1.2.3.1.1"
                                    , "首页", "15500000000");
                    break;
                case R.id.get:
                    // The returned collection, if any, is discarded; this button has no visible
                    // effect.
                    DBManager.getCollection(this);

                    break;
                case R.id.delete:
                    DBManager.clearCollection(this);
                    break;
                case R.id.upload:
                    BusinessIntelligence.upload(SimpleActivity.this, new BusinessIntelligence.IUploadListener() {
                        @Override
                        public void onUploadSuccess() {
                            showToast("onUploadSuccess");
                        }

                        @Override
                        public void onUploadFail(Exception e) {
                            showToast("onUploadFail:" + e.toString());
                        }

                        @Override
                        public void onBeginUpload() {
                            showToast("onBeginUpload");
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
