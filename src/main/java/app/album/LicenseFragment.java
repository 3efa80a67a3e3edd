/*
 * Shows a license text asset split into a title and a body, and lets the user save the bundled
 * Eigen.zip asset to a document they choose. The save button requests a new document with request
 * code 66. onActivityResult then starts a SaveAssetTask with the returned Uri, which copies the
 * asset off the main thread behind a cancelable progress dialog. If the copy fails or is
 * cancelled, the task deletes the created document.
 */
package app.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.movie.core.CancelTaskListener;
import app.movie.core.ProgressDialogFactory;
import jp.co.draratro.imagingedgemobile.movie.R;
import logging.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class LicenseFragment extends androidx.fragment.app.Fragment {
    /**
     * AsyncTask steps: onPreExecute shows the dialog, doInBackground copies, and then either
     * onPostExecute or onCancelled runs to dismiss the dialog and report the outcome.
     */
    public final class SaveAssetTask extends AsyncTask<Void, Boolean, Boolean> {

        public final ProgressDialogFactory.DialogCallback cancelListener =
                new ProgressDialogFactory.DialogCallback() {
                    @Override
                    public final void onYesClicked() {
                        // cancel(true) stops the copy loop at its next isCancelled check;
                        // AsyncTask then runs onCancelled instead of onPostExecute.
                        cancel(true);
                    }
                };
        public AlertDialog progressDialog;
        public final Uri uri;

        public SaveAssetTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The two raw resource ids select the toast text for each outcome. A failed copy also
            // removes the partly written document.
            if (result) {
                Activity activity = LicenseFragment.this.getActivity();
                Toast.makeText(activity, 2131820599, Toast.LENGTH_LONG).show();
            } else {
                Activity activity = LicenseFragment.this.getActivity();
                Toast.makeText(activity, 2131820585, Toast.LENGTH_LONG).show();
                this.deleteTargetDocument();
            }
        }

        @Override
        public final void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A cancelled copy may have left a partial document, so it is deleted.
            deleteTargetDocument();
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            Activity activity = LicenseFragment.this.getActivity();
            LayoutInflater li = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(2131492922, null);
            ((TextView)view.findViewById(R.id.progress_text)).setText(2131820589);
            progressDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, new CancelTaskListener(cancelListener))
                    .create();
            progressDialog.show();
        }

        /**
         * Removes the document at uri; a failed delete or a missing file is only logged.
         */
        public final void deleteTargetDocument() {
            try {
                if (!DocumentsContract.deleteDocument(getContext().getContentResolver(), uri))
                    Logger.log("delete error");
            } catch (FileNotFoundException e) {
                Logger.log("downloadDialog : " + e.toString());
            }
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean result = true;

            Context context = getContext();
            // Flags 1 and 2 are the read and write URI grant flags.
            context.grantUriPermission("jp.co.draratro.imagingedgemobile.movie.view.fragment", uri, 1);
            getContext().grantUriPermission("jp.co.draratro.imagingedgemobile.movie.view.fragment", uri, 2);

            // Both streams close when the block ends; mode "w" opens the target for writing from
            // the start.
            try (final InputStream inputStream = getResources().getAssets().open("Eigen.zip");
                 final OutputStream outputStream = getContext().getContentResolver().openOutputStream(uri, "w")) {

                int bufLength = 4096;
                byte[] buf = new byte[bufLength];

                // Copies in 4096-byte chunks until read returns -1 or the task is cancelled: a
                // 10000-byte asset goes as 4096, 4096 and 1808.
                while (true) {
                    int length = inputStream.read(buf);
                    if (length <= 0 || isCancelled()) {
                        break;
                    }
                    outputStream.write(buf, 0, length);
                }

            } catch (IOException iOException) {
                Logger.log("file download : " + iOException.toString());
                // A false result makes onPostExecute show the failure toast and delete the target.
                result = false;
            }

            return result;
        }
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; 66 matches the request sent by the save button.
        if (requestCode == 66 && resultCode == -1 && data != null && data.getData() != null) {
            Uri uri = data.getData();
            SaveAssetTask task = new SaveAssetTask(uri);
            task.execute(new Void[0]);
        }
    }

    /**
     * Reads the asset named by text_name line by line, rejoining the lines with newlines. Without
     * that argument, the bare layout is returned.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(2131492934, container, false);
        String textName = getArguments().getString("text_name");
        if (textName == null) {
            return view;
        }
        StringBuilder sBuilder = new StringBuilder();
        try (InputStream inputStream = getContext().getAssets().open(textName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {

            while (true) {
                String text = reader.readLine();
                if (text == null) {
                    break;
                }
                sBuilder.append(text);
                sBuilder.append("\n");
            }

        } catch (IOException e) {
            Logger.log("IOException detected.");
        }

        TextView tView = view.findViewById(R.id.license_title);
        String licenseText = sBuilder.toString();
        // 19 is the length of the marker, so the title runs through "Eigen". A marker at index 100
        // puts characters 0 to 118 in the title and the rest in the body; a missing marker splits
        // the text at 18.
        int startPos = licenseText.indexOf("-----------\n\n\nEigen") + 19;
        tView.setText(licenseText.substring(0, startPos));
        tView = view.findViewById(R.id.license_body);
        tView.setText(licenseText.substring(startPos));

        TextView close = view.findViewById(R.id.font_cancel_dialog);
        close.setOnClickListener(new CloseClickListener(this));

        // Asks where to save the bundled Eigen source; the result comes back as request 66.
        view.findViewById(R.id.save_eigen_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save dialog proposes a zip document named Eigen.zip.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, "Eigen.zip");
                startActivityForResult(intent, 66);
            }
        });

        return view;
    }
}
