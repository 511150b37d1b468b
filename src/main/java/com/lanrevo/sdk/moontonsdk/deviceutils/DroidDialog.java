/*
 * Shows a full-width dialog, built from the layout_dialog resource, that displays text, such as a
 * file loaded with Builder.readFile. The Builder collects content and cancel options. Its show
 * method constructs a DroidDialog, whose constructor inflates the layout, wires the delete and
 * close views and shows the dialog at once. Two static fields hold the latest dialog and the
 * latest read path. The delete action truncates the file at that path after a YES/NO confirmation.
 */
package com.lanrevo.sdk.moontonsdk.deviceutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrevo.sdk.moontonsdk.R;
import com.lanrevo.sdk.tools.ActivityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DroidDialog {

    public Dialog dialog = null;

    /**
     * Last dialog built by any instance; cleared by the close view and by dismiss().
     */
    public static Dialog mStaticCurrentDialog = null ;

    /**
     * Path from the most recent readFile call on any Builder; the delete action uses this path,
     * not one stored per dialog.
     */
    public static String mStaticLogFilePath = "" ;

    public DroidDialog(Builder builder) {
        dialog = new Dialog(builder.context);
        mStaticCurrentDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(builder.context).inflate(R.layout.layout_dialog, null);
        dialog.setContentView(contentView);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the window's current attributes before overriding size and gravity, so its other
        // settings are kept.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        TextView deleteFile = contentView.findViewById(R.id.deletefile);
        deleteFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The confirmation is built on the current activity, not the dialog's own
                    // context; an error while building or showing it is caught and printed.
                    new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
                            .setTitle("DELETE")
                            .setMessage("Are u sure to delete the log file?")
                            .setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {

                                            // Truncate the log file instead of removing it
                                            File file = new File(mStaticLogFilePath);

                                            try {
                                                if(!file.exists()){
                                                    file.createNewFile();
                                                }

                                                // FileWriter opens in overwrite mode, so writing an
                                                // empty string leaves the file in place but
                                                // zero-length.
                                                FileWriter fileWriter = new FileWriter(file);
                                                fileWriter.write("");
                                                fileWriter.flush();
                                                fileWriter.close();
                                            }
                                            catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton("NO",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {

                                        }
                                    }).create().show();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

        TextView closeLogView = contentView.findViewById(R.id.closelogview);
        closeLogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mStaticCurrentDialog = null;
            }
        });
        RelativeLayout topLayout = contentView.findViewById(R.id.topLayout);
        topLayout.setBackgroundColor(Color.rgb(230, 230, 230));

        RelativeLayout bottomLayout = contentView.findViewById(R.id.bottomLayout);
        bottomLayout.setBackgroundColor(Color.rgb(230, 230, 230));

        TextView txtContent = contentView.findViewById(R.id.txtContent);
        // Null or empty content hides the text view entirely instead of leaving a blank area.
        if (TextUtils.isEmpty(builder.content))
            txtContent.setVisibility(View.GONE);
        else {
            txtContent.setVisibility(View.VISIBLE);
            txtContent.setText(builder.content);
        }

        dialog.setCancelable(builder.isCancelable);
        dialog.setCanceledOnTouchOutside(builder.isCancelableTouchOutside);

        // Shown from the constructor, so constructing a DroidDialog is enough to display it.
        dialog.show();
    }


    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        mStaticCurrentDialog = null;
    }

    public static class Builder {
        /**
         * Default text when neither content nor readFile is called; by default the back key
         * cancels but touches outside do not.
         */
        private String content = "Content Description";
        private boolean isCancelable = true;
        private boolean isCancelableTouchOutside = false;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public DroidDialog show() {
            return new DroidDialog(Builder.this);
        }


        public Builder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * Reads the file line by line, ends every line with a newline and stores the text as the
         * content; on an IOException the exception message becomes the content.
         */
        public Builder readFile(String pathStr) {
            // Recorded before reading, so the delete action targets this path even when the read
            // fails.
            mStaticLogFilePath = pathStr;
            File file = new File(pathStr);
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder();
            int lineNum = 0;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    lineNum ++;
                    sb.append(line);
                    sb.append('\n');
                }
                reader.close();

                // Pad short logs so the dialog keeps a minimum height
                if (lineNum <= 30) {
                    // Adds 31 - lineNum newlines: a 10-line file gets 21 extra, a 30-line file
                    // gets one, and longer files get none.
                    for (int addLineNum = lineNum; addLineNum <= 30; addLineNum++) {
                        sb.append('\n');
                    }
                }

                content = sb.toString();
            } catch (IOException e) {
                content = e.getMessage();
            }
            return this;
        }

        public Builder cancelable(boolean cancelable, boolean cancelableTouchOutside) {
            this.isCancelable = cancelable;
            this.isCancelableTouchOutside = cancelableTouchOutside;
            return this;
        }

    }
}
